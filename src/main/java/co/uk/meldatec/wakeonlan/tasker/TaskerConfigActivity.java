/*
 * Lists devices with a MachineListAdapter and returns the user's choice to a Tasker/Locale host as
 * the activity result. A device is picked by tapping a row whose _id is not negative. A group
 * arrives as a local "addgroup" broadcast, which is received only while the screen is resumed.
 * Both paths end in finishWithBlurb, which builds a "kind|id|name" text and finishes with
 * RESULT_OK.
 */
package co.uk.meldatec.wakeonlan.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import co.uk.meldatec.wakeonlan.MachineListAdapter;
import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.ui.BaseActivity;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;

/**
 * The Tasker/Locale plug-in's edit screen: picks the device or group that the plug-in wakes.
 */
public class TaskerConfigActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Extra keys from the Locale plug-in API that the host reads from this activity's result.
     */
    public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    /**
     * A missing "_id" extra becomes -1 and a missing "hostname" becomes the text "null", so an
     * empty intent yields "group|-1|null".
     */
    BroadcastReceiver addGroupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishWithBlurb("group|" + intent.getLongExtra("_id", -1) + "|" + intent.getStringExtra("hostname"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        View rootView = getLayoutInflater().inflate(R.layout.fragment_widget_config, (ViewGroup) findViewById(R.id.container));
        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(new MachineListAdapter(this, DatabaseHelper.getInstance(this).getDeviceList(), true));
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so an "addgroup" broadcast
        // sent while the screen is paused is not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(addGroupReceiver, new IntentFilter("addgroup"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addGroupReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        // Only rows with an _id of 0 or more finish the screen; a tap on a row with a negative _id
        // does nothing.
        if (cursor.getLong(cursor.getColumnIndex("_id")) >= 0) {
            finishWithBlurb("device|" + cursor.getLong(cursor.getColumnIndex("_id")) + "|"
                    + cursor.getString(cursor.getColumnIndex("hostname")));
        }
    }

    /**
     * For device 12 named NAS the blurb is "device|12|NAS"; it is stored both as the top-level
     * blurb extra and inside the bundle extra.
     */
    private void finishWithBlurb(String blurb) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_BLURB, blurb);
        Intent result = new Intent();
        result.putExtra(EXTRA_BLURB, blurb);
        result.putExtra(EXTRA_BUNDLE, bundle);
        setResult(RESULT_OK, result);
        finish();
    }
}
