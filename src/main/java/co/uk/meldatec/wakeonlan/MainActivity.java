package co.uk.meldatec.wakeonlan;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.ui.BaseActivity;
import co.uk.meldatec.wakeonlan.ui.ScrimInsetsFrameLayout;
import co.uk.meldatec.wakeonlan.utils.AppPreferences;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.PingService;
import co.uk.meldatec.wakeonlan.widget.WidgetPingService;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        ScrimInsetsFrameLayout.OnInsetsListener {
    // Title header
    public Toolbar toolbar;
    // Contains the navigation drawer
    public DrawerLayout drawerLayout;
    // Manages navigation drawer
    public ActionBarDrawerToggle drawerToggle;
    // Holds search view
    public View searchContainer;
    // Clear button for search
    public ImageView searchClear;
    // Edit text for search
    private EditText searchView;
    private Menu menu;
    private NavigationDrawerFragment navigationDrawerFragment;
    private CharSequence title;
    /**
     * Broadcast receiver for creating toasts on background threads.
     */
    BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(MainActivity.this.getApplicationContext(), intent.getStringExtra("text"), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Holds whether or not the menu button animation is running
     * If this is true, clicking the menu button will not close the search
     */
    boolean isAnimating = false;
    /**
     * Holds whether or not the state of the menu button needs to be reset
     */
    boolean menuPending = false;
    /**
     * Timers and timer tasks for auto ping
     */
    Timer pingTimer = new Timer();
    AutoPingTask pingTask = new AutoPingTask();
    /**
     * Gets the broadcast from the widget and either schedules or cancels the auto ping
     */
    BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // runtimer true reschedules with a full delay before the first ping. A missing or
            // false extra stops the timer.
            if (intent.getBooleanExtra("runtimer", false)) {
                MainActivity.this.scheduleAutoPing(false);
            } else {
                MainActivity.this.cancelAutoPing();
            }
        }
    };

    /**
     * Slide offset 0 draws the burger and 1 draws the arrow. Animating to BURGER runs 1 -> 0, and
     * to ARROW runs |0 - 1| = 0 -> 1. Without animation the toggle snaps through the open/closed
     * callbacks.
     */
    private void setDrawerIndicator(final DrawerIndicator indicator, final ActionBarDrawerToggle toggle, boolean animate) {
        if (animate) {
            float from = 0;
            if (indicator == DrawerIndicator.BURGER) {
                from = 1;
            }
            float to = Math.abs(from - 1);
            // Below Honeycomb a call with animate true changes nothing, and isAnimating stays
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ValueAnimator animator = ValueAnimator.ofFloat(from, to);
                animator.setDuration(300);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float slideOffset = (Float) valueAnimator.getAnimatedValue();
                        toggle.onDrawerSlide(null, slideOffset);
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                // Set before start and cleared only in onAnimationEnd. For the 300 ms run, a
                // navigation click falls through to the drawer toggle instead of closing the
                // search.
                isAnimating = true;
                animator.start();
            }
        } else {
            // These go through drawerToggle's overrides, so snapping also invalidates the options
            // menu.
            if (indicator == DrawerIndicator.BURGER) {
                toggle.onDrawerClosed(null);
            } else {
                toggle.onDrawerOpened(null);
            }
        }
    }

    /**
     * Applies the chosen theme on startup
     */
    public void applyTheme() {
        AppPreferences.initDefaults(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Machines are marked offline only on a fresh start, not when the activity is recreated
        // after a rotation.
        if (savedInstanceState == null) {
            DatabaseHelper.getInstance(getApplicationContext()).setAllMachinesOffline();
        }

        // Apply chosen theme
        applyTheme();

        setContentView(R.layout.activity_main);

        // On Lollipop+ make status bar transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // LAYOUT_FULLSCREEN draws content under the transparent status bar. onInsetsChanged
            // pushes the toolbar back down by the inset.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Find and set reference to the toolbar, set it as the actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment main = getFragmentManager().findFragmentById(R.id.container);
                if (main != null && main instanceof MainListFragment) {
                    if (((MainListFragment) main).isSearching() || searchContainer.getVisibility() == View.VISIBLE) {
                        setSearchMode(false);
                    }
                }
            }
        });
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Find and set reference to the drawer layout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Create drawer toggle
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };

        // This replaces the listener set above. ActionBarDrawerToggle built with a toolbar
        // installs its own navigation listener, so this one must come after the toggle is created
        // to take effect.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an animation is running, do not close the search
                // Do not allow back press when the main list is searching
                if (!isAnimating) {
                    Fragment main = getFragmentManager().findFragmentById(R.id.container);
                    if (main != null && main instanceof MainListFragment) {
                        if (((MainListFragment) main).isSearching() || searchContainer.getVisibility() == View.VISIBLE) {
                            setSearchMode(false);
                            return;
                        }
                    }
                }

                // Open or close the drawer
                if (drawerLayout.isDrawerOpen((View) findViewById(R.id.navigation_drawer).getParent())) {
                    // The drawer is the ScrimInsetsFrameLayout parent of the navigation fragment
                    // view, not the fragment view itself.
                    drawerLayout.closeDrawer((View) findViewById(R.id.navigation_drawer).getParent());
                } else {
                    drawerLayout.openDrawer((View) findViewById(R.id.navigation_drawer).getParent());
                }
            }
        });

        // Set the title
        if (savedInstanceState == null) {
            // An empty title makes the first drawer selection differ from the current title, so
            // onDrawerItemSelected loads a fragment.
            title = "";
        } else {
            title = savedInstanceState.getString("mtitle");
        }

        // Get reference to and set up navigation list
        navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        ((ScrimInsetsFrameLayout) findViewById(R.id.navigation_drawer).getParent()).setOnInsetsListener(this);

        // Select first item (by default this will be the main list)
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the fragment manager restores the previous
            // container fragment.
            navigationDrawerFragment.selectItem(1);
        }

        // Set up the main search view that appears under the title bar
        searchContainer = findViewById(R.id.search_container);
        searchView = (EditText) findViewById(R.id.search_view);
        searchClear = (ImageView) findViewById(R.id.search_clear);
        // ARGB string: white at alpha 0xb3 (179/255, about 70%).
        searchView.setHintTextColor(Color.parseColor("#b3ffffff"));
        // The EditText's cursor drawable can't be set in XML, so set it via reflection
        try {
            // mCursorDrawableRes is a private TextView field. If it can't be found or set, the
            // exception is swallowed and the default cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchView, R.drawable.edittext_whitecursor);
        } catch (Exception ignored) {
            // In case the field ever changes
        }
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Set main list query
                Fragment main = getFragmentManager().findFragmentById(R.id.container);
                if (main != null && main instanceof MainListFragment) {
                    ((MainListFragment) main).setSearchQuery(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Set up the clear button on the search view
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setText("");
            }
        });
        // Hide the search view initially
        // This is toggled on and off when search is displayed
        searchContainer.setVisibility(View.GONE);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has
        // occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDrawerItemSelected(int position, long groupId, int numItems) {
        // Creates and loads a main list fragment
        FragmentManager fragmentManager = getFragmentManager();
        // Get the drawer list cursor
        Cursor cursor = DatabaseHelper.getInstance(getApplicationContext()).getDrawerItems();
        // Move to position clicked on in the drawer
        cursor.moveToPosition(position);
        // Get the text for the drawer item
        String text = cursor.getString(cursor.getColumnIndex("text"));

        // Start appropriate action
        if (text.equalsIgnoreCase(getString(R.string.activity_main_drawer_settings))) {
            // These buttons aren't new lists, they're new activities
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        } else if (text.equalsIgnoreCase(getString(R.string.activity_main_drawer_help_feedback))) {
            // Drawer rows are matched by their displayed text against localized strings, ignoring
            // case. A row whose text matches none of them is treated as a group list.
            startActivity(new Intent(MainActivity.this, HelpActivity.class));
        } else if (text.equalsIgnoreCase(getString(R.string.activity_main_drawer_import_export))) {
            startActivity(new Intent(MainActivity.this, ImportActivity.class));
        } else if (text.equalsIgnoreCase(getString(R.string.activity_main_drawer_devices))) {
            // Check if current fragment is action mode, if so end it
            Fragment current = getFragmentManager().findFragmentById(R.id.container);
            if (current instanceof MainListFragment) {
                // Action mode is ended only when moving to a different item; reselecting the
                // current one keeps it.
                if (!text.equalsIgnoreCase(title == null ? "" : title.toString())) {
                    ((MainListFragment) current).finishActionMode();
                }
            }
            // This is a list menu item so create and load a list fragment
            // Only replace the fragment if the title of the clicked item is different
            // to the title of the current item
            if (!text.equalsIgnoreCase(title == null ? "" : title.toString())) {
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fadein_fragment, R.anim.fadeout_fragment)
                        .replace(R.id.container, MainListFragment.newInstance())
                        .commit();
            }
            // The title is updated even when the fragment isn't replaced.
            title = text;
            setTitle(title);
        } else {
            // Check if current fragment is action mode, if so end it
            Fragment current = getFragmentManager().findFragmentById(R.id.container);
            if (current instanceof MainListFragment) {
                if (!text.equalsIgnoreCase(title == null ? "" : title.toString())) {
                    ((MainListFragment) current).finishActionMode();
                }
            }
            // This is a list menu item so create and load a list fragment
            // Only replace the fragment if the title of the clicked item is different
            // to the title of the current item
            if (!text.equalsIgnoreCase(title == null ? "" : title.toString())) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fadein_fragment, R.anim.fadeout_fragment)
                        .replace(R.id.container, MainListFragment.newGroupInstance(groupId))
                        .commit();
            }
            title = text;
            setTitle(title);
        }
        // Change menu options to match new fragment
        invalidateOptionsMenu();
    }

    /**
     * Updates the actionbar title
     */
    public void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        updateTitle();

        Fragment main = getFragmentManager().findFragmentById(R.id.container);
        if (main != null && main instanceof MainListFragment) {
            getMenuInflater().inflate(R.menu.main, menu);
            // Search state lives in the fragment, so after recreation the search bar, query and
            // locked drawer are rebuilt from it here.
            if (((MainListFragment) main).isSearching()) {
                searchContainer.setVisibility(View.VISIBLE);
                searchView.setText(((MainListFragment) main).getSearchQuery());
                // Puts the cursor after the restored query text.
                searchView.setSelection(searchView.length());
                menu.findItem(R.id.action_search).setVisible(false);

                // Lock drawer
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // menuPending is set in onResume, so the indicator snaps without animation to
                // match search state once per resume.
                if (menuPending) {
                    setDrawerIndicator(DrawerIndicator.ARROW, drawerToggle, false);
                }
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                searchContainer.setVisibility(View.GONE);
                menu.findItem(R.id.action_search).setVisible(true);
                if (menuPending) {
                    setDrawerIndicator(DrawerIndicator.BURGER, drawerToggle, false);
                }
            }
        }
        this.menu = menu;
        // Cleared after one pass. The snap's own invalidateOptionsMenu then rebuilds the menu
        // without snapping again.
        menuPending = false;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        switch (item.getItemId()) {
            // setSearchMode dereferences the menu stored by onCreateOptionsMenu, so the menu must
            // be created before search opens.
            case R.id.action_search:
                setSearchMode(true);
                result = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                // Do nothing
                break;
            default:
                // Items the drawer toggle consumes return true without reaching the base class.
                if (drawerToggle.onOptionsItemSelected(item)) {
                    break;
                }
                // Handle other action bar items...
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        // Queue up menu button change
        menuPending = true;

        // menuPending is set before super.onResume and invalidateOptionsMenu, so the next menu
        // build sees it.
        super.onResume();
        // Listen for background threads wanting to pop a toast
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, new IntentFilter("toast"));
        // Listen for requests to start or stop the auto ping timer
        LocalBroadcastManager.getInstance(this).registerReceiver(pingReceiver, new IntentFilter("alarmReceiver"));

        // Set the action bar
        invalidateOptionsMenu();

        // Refresh main list if requested
        if (AppPreferences.hasPref(this, "update_main_list")
                && AppPreferences.getBoolean(MainActivity.this, "update_main_list")) {
            // One-shot request: the flag is cleared after a reload, and a missing preference is
            // treated as false.
            Fragment main = getFragmentManager().findFragmentById(R.id.container);
            if (main != null && main instanceof MainListFragment) {
                ((MainListFragment) main).loadCursor(true);
            }
            AppPreferences.saveBoolean(this, "update_main_list", false);
        }

        // Check if auto refresh is enabled
        // Repeatedly ping all devices in the current group if so
        scheduleAutoPing(true);

        WidgetPingService.cancelAlarm(this);
    }

    /**
     * Restarts the auto-ping timer using the "pref_auto_ping" setting, read as seconds; "0" turns
     * it off. With "30", the period is 30 * 1000 = 30000 ms and the first run comes after 0 ms if
     * immediate, else after 30000 ms. It is synchronized because AutoPingTask calls cancelAutoPing
     * from the Timer's own thread.
     */
    public synchronized void scheduleAutoPing(boolean immediate) {
        // The setting "0" means off
        if (!AppPreferences.getString(this, "pref_auto_ping").equalsIgnoreCase("0")) {
            // A cancelled java.util.Timer can't schedule again, and a TimerTask can be scheduled
            // only once. That is why both are cancelled here and rebuilt below rather than reused.
            try {
                if (pingTimer != null) {
                    pingTimer.cancel();
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error cancelling timer", e);
            }
            // (Re)create the timer and task
            // Any existing timer has been cancelled above
            try {
                pingTimer = new Timer();
                pingTask = new AutoPingTask();
                // A non-numeric setting makes parseInt throw inside this try. The exception is
                // logged and no task is scheduled.
                pingTimer.scheduleAtFixedRate(pingTask,
                        immediate ? 0 : Integer.parseInt(AppPreferences.getString(this, "pref_auto_ping")) * 1000,
                        Integer.parseInt(AppPreferences.getString(this, "pref_auto_ping")) * 1000);
            } catch (Exception e) {
                Log.e("MainActivity", "Error scheduling timer", e);
            }
        } else {
            try {
                if (pingTimer != null) {
                    pingTimer.cancel();
                }
                // Turning auto-ping off drops both references, so cancelAutoPing and the next
                // scheduleAutoPing see no live timer.
                pingTimer = null;
                pingTask = null;
            } catch (Exception e) {
                Log.e("MainActivity", "Error cancelling timer", e);
            }
        }
    }

    /**
     * Clears pingTimer but leaves pingTask. This runs both from the UI thread and from inside the
     * running task, where Timer.cancel lets the current run finish.
     */
    public synchronized void cancelAutoPing() {
        try {
            if (pingTimer != null) {
                pingTimer.cancel();
            }
            pingTimer = null;
        } catch (Exception e) {
            Log.e("MainActivity", "Error cancelling timer", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pingReceiver);
        // Stops the timer so no ping runs while the activity is paused; onResume starts it again
        // with an immediate run.
        cancelAutoPing();

        // The widget's update alarm is stopped in onResume while this activity's timer runs, and
        // is scheduled again here once the activity leaves the foreground.
        WidgetPingService.scheduleUpdate(this);
    }

    @Override
    public void onBackPressed() {
        // Get reference to navigation drawer and close it if it's open
        NavigationDrawerFragment navDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        Fragment main = getFragmentManager().findFragmentById(R.id.container);
        if (main != null && main instanceof MainListFragment) {
            // An open search is closed first and consumes the back press, before any drawer
            // handling.
            if (((MainListFragment) main).isSearching() || searchContainer.getVisibility() == View.VISIBLE) {
                setSearchMode(false);
                return;
            }
        }
        if (navDrawer.isDrawerOpen()) {
            navDrawer.closeDrawer();
        }
        // If drawer isn't open, close the app
        else {
            // Get reference to current fragment
            Fragment current = getFragmentManager().findFragmentById(R.id.container);
            // Check if we're currently in a group view
            if (current != null && current instanceof MainListFragment && ((MainListFragment) current).getGroupId() != -2) {
                // We are so go back to the base dashboard view
                navigationDrawerFragment.selectItem(1);
                // A list whose group id is not -2 returns to drawer item 1 instead of finishing
                // the activity.
                invalidateOptionsMenu();
            } else {
                // We're on the dashboard view, perform default action and quit
                super.onBackPressed();
            }
        }
    }

    public void setSearchMode(boolean open) {
        if (open) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            menu.findItem(R.id.action_search).setVisible(false);
            // Show the search view
            searchContainer.setVisibility(View.VISIBLE);
            setDrawerIndicator(DrawerIndicator.ARROW, drawerToggle, true);

            // The 310 ms delay lets the 300 ms indicator animation finish before the keyboard
            // appears.
            searchView.requestFocus();
            // Set timer before manually focusing on the search view and opening the keyboard
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Simulate a touch on the edittext so it gets focus and opens the keyboard
                    searchView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    // A synthetic down/up pair at (0,0) acts as a tap on the EditText, which gives
                    // it focus and opens the keyboard.
                    searchView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 310);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // The search bar is hidden and cleared 200 ms later, while the 300 ms indicator
            // animation runs back to the burger. Clearing the text also resets the list query
            // through the TextWatcher.
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.setText("");
                    searchContainer.setVisibility(View.GONE);
                    menu.findItem(R.id.action_search).setVisible(true);
                }
            }, 200);
            setDrawerIndicator(DrawerIndicator.BURGER, drawerToggle, true);

            // Close softkeyboard
            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }, 300);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored as the title in onCreate; a missing key leaves it null, which the drawer
        // comparisons treat as "".
        outState.putString("mtitle", title.toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onInsetsChanged(Rect insets) {
        // Setting margins on the toolbar to put it below the status bar
        ViewGroup.MarginLayoutParams topMarginLayoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        topMarginLayoutParams.topMargin = insets.top;
        // The caller's Rect is raised by the toolbar height and then set back, so insets.top ends
        // unchanged.
        int insetTop = insets.top;
        insets.top += toolbar.getHeight();
        toolbar.setLayoutParams(topMarginLayoutParams);
        insets.top = insetTop;
    }

    private enum DrawerIndicator {
        BURGER, ARROW
    }

    /**
     * Runs on the Timer's background thread, not the UI thread.
     */
    private class AutoPingTask extends TimerTask {
        @Override
        public void run() {
            Log.i("AutoPing", "-------------------------------");
            Log.i("AutoPing", "Auto-Ping Started");
            Log.i("AutoPing", "-------------------------------");

            Fragment main = MainActivity.this.getFragmentManager().findFragmentById(R.id.container);
            // Pings only when the container holds a MainListFragment. Before starting the service
            // the task cancels its own timer, so it fires once per scheduling. Later pings come
            // only through another scheduleAutoPing call, such as onResume or an "alarmReceiver"
            // broadcast with runtimer true.
            if (main != null && main instanceof MainListFragment) {
                // Stop current timer
                MainActivity.this.cancelAutoPing();

                Intent i = new Intent(MainActivity.this, PingService.class);
                // PingService gets the group id of the list being shown, so only that list's
                // devices are pinged.
                i.putExtra("group", ((MainListFragment) main).getGroupId());
                // Start the service, ask it to ping all devices in our current group
                MainActivity.this.startService(i);
            }
        }
    }
}
