/*
 * Shows every group's name and device count in a two-line list backed by a database cursor. The
 * menu's Add dialog creates a group, and tapping a row opens a dialog that renames or deletes that
 * group. Each dialog callback writes through the DatabaseHelper singleton first and then calls
 * groupsChanged. groupsChanged swaps in a fresh count cursor and sends a local "REFRESH"
 * broadcast, so any registered receivers can reload. The adapter field is the state these steps
 * share: onCreate sets it, and the callbacks read it.
 */
package co.uk.meldatec.wakeonlan;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import co.uk.meldatec.wakeonlan.ui.BaseActivity;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Lists the groups with their device counts; adds, renames and deletes groups.
 */
public class GroupActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Maps the cursor's "name" and "counts" columns to the two text lines; after every database
     * write its cursor is replaced rather than requeried.
     */
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.activity_main_drawer_groups);
        // CursorAdapter needs an "_id" column, and that column supplies the row id that
        // onItemClick receives; flag 0 turns off automatic requery, so only groupsChanged updates
        // the list.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
                DatabaseHelper.getInstance(this).getGroupsWithCounts(),
                new String[]{"name", "counts"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only item has no id, which is why onOptionsItemSelected does not check which item
        // was picked.
        menu.add(R.string.group_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item, whatever its id, opens the add dialog and is reported as handled.
        final EditText nameInput = new EditText(this);
        new MaterialDialog.Builder(this)
                .title(R.string.group_add)
                .customView(nameInput, false)
                .positiveText(R.string.group_add)
                .negativeText(R.string.dialog_create_device_negative)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The text is trimmed but not checked here, so an empty name goes to
                        // insertGroup unchanged.
                        DatabaseHelper.getInstance(GroupActivity.this).insertGroup(nameInput.getText().toString().trim());
                        groupsChanged();
                    }
                }).build().show();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
        // getItem returns the adapter's cursor moved to this position; the name is read now,
        // before any later changeCursor can replace that cursor.
        Cursor group = (Cursor) adapter.getItem(position);
        final EditText nameInput = new EditText(this);
        nameInput.setText(group.getString(group.getColumnIndex("name")));
        new MaterialDialog.Builder(this)
                .title(R.string.group_edit)
                .customView(nameInput, false)
                .positiveText(R.string.dialog_edit_device_positive)
                .negativeText(R.string.dialog_edit_device_negative)
                .neutralText(R.string.dialog_edit_device_neutral)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        ContentValues values = new ContentValues();
                        values.put("name", nameInput.getText().toString().trim());
                        // id is the tapped row's _id, held final by the callback, so the rename
                        // goes to that row even if the list is refreshed while the dialog is open.
                        DatabaseHelper.getInstance(GroupActivity.this).updateGroup(id, values);
                        groupsChanged();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        DatabaseHelper db = DatabaseHelper.getInstance(GroupActivity.this);
                        // Deletion first sets the group's deleting flag and then calls
                        // deleteDeletedGroups; both finish before the list is refreshed.
                        db.setGroupDeleting(id, true);
                        db.deleteDeletedGroups();
                        groupsChanged();
                    }
                }).build().show();
    }

    /**
     * Runs after the database write, so the new cursor shows the change; changeCursor also closes
     * the old cursor.
     */
    private void groupsChanged() {
        adapter.changeCursor(DatabaseHelper.getInstance(this).getGroupsWithCounts());
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REFRESH"));
    }
}
