/*
 * Shows a help screen as a scrolling list of cards, each with a title, body text and an optional
 * action button. The activity hosts the fragment, and the fragment builds a fixed list of help
 * items and hands it to the adapter. The adapter binds each item into a recycled card view. When
 * an item has a non-empty action label, the adapter attaches a click handler that picks an
 * external screen to launch by matching that label's text. The adapter keeps a reference to the
 * hosting activity, and the fragment refreshes that reference once the activity has been created.
 */
package co.uk.meldatec.wakeonlan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Help screen with a toolbar whose up arrow behaves like the back button, and a single container
 * that holds the help list fragment.
 */
public class HelpActivity extends BaseActivity {

    /**
     * Inflates the layout, installs the toolbar as the action bar, then adds the help fragment on
     * first creation only.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The toolbar has to be installed as the support action bar before the next lines, because
        // getSupportActionBar returns nothing usable until it is.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // On recreation, such as after a rotation, the fragment manager restores the existing
        // fragment by itself, so adding a new one here would stack a second copy in the container.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            HelpFragment helpFragment = new HelpFragment();
            fragmentManager.beginTransaction().add(R.id.container, helpFragment).commit();
        }
    }

    /**
     * Returns true when the item was handled here, otherwise whatever the base class decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate reports this id, and it is routed to back so that
            // both leave the help screen the same way.
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                // Every other menu item is left to the base activity.
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Fragment that owns the help list; it chooses a layout for the screen size and orientation,
     * then fills the adapter with fixed content.
     */
    @SuppressWarnings("unused")
    public static class HelpFragment extends Fragment {

        HelpAdapter adapter;

        /**
         * The framework re-creates fragments through this public no-argument constructor when
         * restoring state, so it has to stay.
         */
        public HelpFragment() {}

        /**
         * Builds the view hierarchy fresh on each call, including a new item list and a new
         * adapter, and returns the inflated root without attaching it to the container.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_help, container, false);

            // Setup RecyclerView
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.cardList);

            // The mask keeps only the screen size bits of screenLayout. Example: a large or
            // extra-large screen in landscape gets a two-column staggered grid, while the same
            // screen in portrait, or a normal or small screen in any orientation, gets a
            // one-column list.
            switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                    } else {
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    }
                // This break ends both large-size cases; without it they would fall into default
                // and replace the grid with a linear layout.
                break;
                default:
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }

            // Setup the adapter
            List<HelpItem> helpItems = new ArrayList<>();

            // Items appear in the order they are added. Each actionLabel has to be either empty,
            // which hides the action row, or one of the exact labels tested in the adapter's click
            // handler, otherwise the button shows but does nothing.
            HelpItem helpAppFeedback = new HelpItem();
            helpAppFeedback.title = "Rate this app";
            helpAppFeedback.text = "I'd like to know what you think of my app!\nIf you're having issues or have any " +
                    "suggestions please do send me an email and I'll try my best to help you!";
            // Matched case-insensitively by the click handler to open the app's store page.
            helpAppFeedback.actionLabel = "Rate on Play Store";
            helpItems.add(helpAppFeedback);

            HelpItem helpContact = new HelpItem();
            helpContact.title = "How can I contact the dev?";
            helpContact.text = "If you're having issues, have a suggestion or for anything else you can contact " +
                    "me at contact@developer-site.example";
            // Matched by the click handler to open a mail chooser.
            helpContact.actionLabel = "Email Developer";
            helpItems.add(helpContact);

            HelpItem helpDonate = new HelpItem();
            helpDonate.title = "How can I donate to the dev?";
            helpDonate.text = "If you would like to donate to the developer you can do so by visiting:\n" +
                    "http://www.developer-site.example";
            // Shared with the translation item below; the click handler tells the two apart by
            // whether the title contains "donate".
            helpDonate.actionLabel = "Visit Website";
            helpItems.add(helpDonate);

            HelpItem helpTranslate = new HelpItem();
            helpTranslate.title = "Can I help to translate Wake On Lan?";
            helpTranslate.text = "You sure can!\nYou can help to translate this app by visiting:\n" +
                    "http://translate.developer-site.example/\n\nNote: This screen is currently excluded from translations right now.";
            helpTranslate.actionLabel = "Visit Website";
            helpItems.add(helpTranslate);

            HelpItem helpMachineSearch = new HelpItem();
            helpMachineSearch.title = "Machine search doesn't find my device";
            helpMachineSearch.text = "Firstly, make sure that your device is turned on. The device search will only work for " +
                    "devices that are turned on.\n\nThe search can sometimes miss a device if it doesn't respond to a ping " +
                    "quick enough. If you try searching again by pulling down to refresh the list, it may pick up the device " +
                    "you are looking for.\n\nIf the device search can't find your device you can always add a device manually by " +
                    "doing the following:\nOn the device search tap the \"Enter Manually\" button at the top.\nA dialog will " +
                    "pop up and all you'll need to enter is a nickname for the machine and it's MAC address. Pretty much everything " +
                    "else is optional.";
            // An empty label makes bindItem hide the action row and its divider for this card.
            helpMachineSearch.actionLabel = "";
            helpItems.add(helpMachineSearch);

            HelpItem helpMobileWakeup = new HelpItem();
            helpMobileWakeup.title = "How can I use WOL over Mobile Data?";
            helpMobileWakeup.text = "Wake On Lan can wake up your device over your mobile data (3G/4G). " +
                    "Most of the time it is just a couple of things on your router that need changing. Your router will need " +
                    "to give your PC a static IP address. Your PC can then either be on DHCP or set to use the same static IP " +
                    "address. Then after that, you'll just need to forward any port to your PC. Most people just use port 9 " +
                    "(This app also defaults to port 9 unless you change it).\n\nHere's an example of the router setup:\n" +
                    "1. Router assigns PC static IP of 192.168.1.200\n2. Router forwards port 9 to 192.168.1.200 port 9\n\n" +
                    "This setup has worked for pretty much everyone who has emailed in asking about using WOL remotely.";
            helpMobileWakeup.actionLabel = "";
            helpItems.add(helpMobileWakeup);

            HelpItem helpMobileOnline = new HelpItem();
            helpMobileOnline.title = "How can I get online status over Mobile Data?";
            helpMobileOnline.text = "The online status feature of WOL can be set up to work over your mobile data connection. " +
                    "The online status feature just relies on a port being open and in use by an application on your devices. " +
                    "(e.g. Web, SSH and Mail servers, etc. When working locally WOL usually manages to find something on port 135 " +
                    "on Windows devices. So you should be able to forward port 135 and that should work. You may also need to allow " +
                    "port 135 through the firewall on your PC before it will work.";
            helpMobileOnline.actionLabel = "";
            helpItems.add(helpMobileOnline);

            HelpItem helpEditDevice = new HelpItem();
            helpEditDevice.title = "How can I edit a device?";
            helpEditDevice.text = "To edit a device tap on the circle/square of colour next to your devices in the list. " +
                    "\nThis will display the edit dialog.";
            helpEditDevice.actionLabel = "";
            helpItems.add(helpEditDevice);

            HelpItem helpDeleteDevice = new HelpItem();
            helpDeleteDevice.title = "How do I delete a device?";
            helpDeleteDevice.text = "To delete a device tap on the circle/square of colour next to your devices in the list. " +
                    "\n\nThe edit dialog will pop up and in the bottom left you can tap on remove.";
            helpDeleteDevice.actionLabel = "";
            helpItems.add(helpDeleteDevice);

            HelpItem helpDeviceId = new HelpItem();
            helpDeviceId.title = "What is the Device ID?";
            helpDeviceId.text = "The device ID is used as a unique identifier for each device." +
                    "\n\nThis version of Wake On Lan allows you to set the device ID just in case you want to re-arrange your devices in the list." +
                    "\nIt doesn't matter if you change it or not, Wake On Lan will manage these ID numbers itself.";
            helpDeviceId.actionLabel = "";
            helpItems.add(helpDeviceId);

            HelpItem helpDeviceAddressType = new HelpItem();
            helpDeviceAddressType.title = "What are the different address types for?";
            helpDeviceAddressType.text = "The Hostname/IP/Broadcast Address box should contain the address that the WakeOnLan magic packet will be sent to. " +
                    "On most networks it will look something like '192.168.0.255'.\n\nThe device IP address is different as it is the actual IP address of the device." +
                    " Wake On Lan will only ever use the IP address to ping the device to see if it is online. Note that online status checking is disabled " +
                    "by default but it can be enabled in the settings screen.";
            helpDeviceAddressType.actionLabel = "";
            helpItems.add(helpDeviceAddressType);

            HelpItem helpWakeonlanFolder = new HelpItem();
            helpWakeonlanFolder.title = "What is the WakeOnLan folder?";
            helpWakeonlanFolder.text = "The WakeOnLan folder is where exported data is saved to." +
                    "\n\nIt is also used to store log files from CSV file imports that have errors.";
            helpWakeonlanFolder.actionLabel = "";
            helpItems.add(helpWakeonlanFolder);

            HelpItem helpWakeonlanFolderLocation = new HelpItem();
            helpWakeonlanFolderLocation.title = "Where is the WakeOnLan folder?";
            helpWakeonlanFolderLocation.text = "It is located in the external storage directory on your device." +
                    "\n\nIf this doesn't make much sense, it's generally the first place a file explorer shows to you.";
            // Matched by the click handler to ask the system for a content picker.
            helpWakeonlanFolderLocation.actionLabel = "Open a file explorer";
            helpItems.add(helpWakeonlanFolderLocation);

            HelpItem helpWifiOption = new HelpItem();
            helpWifiOption.title = "What is the WiFi Network option for?";
            helpWifiOption.text = "When creating/editing a device, the 'WiFi Network' option allows you to specify which WiFi Network the device " +
                    "can be reached on. If this is selected Wake On Lan will only check the online status of the device while your phone/tablet " +
                    "is connected to that WiFi network.";
            helpWifiOption.actionLabel = "";
            helpItems.add(helpWifiOption);

            HelpItem helpPluginDefault = new HelpItem();
            helpPluginDefault.title = "What is the Tasker Plugin Default?";
            helpPluginDefault.text = "The Taker Plugin Default setting is a workaround for apps such as Setting Profiles. The setting allows " +
                    "you to define a default action when another app triggers the Tasker plugin inside Wake On Lan but doesn't tell WOL which device/group" +
                    " to wake up.";
            helpPluginDefault.actionLabel = "";
            helpItems.add(helpPluginDefault);

            HelpItem helpWolNotWaking = new HelpItem();
            helpWolNotWaking.title = "WakeOnLan isn't waking up my devices";
            helpWolNotWaking.text = "There can be many reasons why WakeOnLan won't work.\n\n" +
                    "The first thing to check is the settings you entered for the device. There are only 2 required things" +
                    " for WakeOnLan to be able to wake up a device on a LAN." + "\n" +
                    "These are the MAC address and the broadcast IP address. Usually the settings the machine search finds " +
                    "are correct, so try those first.\n\n" +
                    "If you are trying to wake your devices over the internet, you need to make sure that your router is " +
                    "configured correctly. I can't personally help with this as this is something I haven't had time to test with yet.\n\n" +
                    "Another reason may be that your computer/motherboard/network card doesn't support the WOL standard or it could " +
                    "just be that it's not enabled yet.\nThere are various guides around on the internet that can tell you how to " +
                    "enable it on your desktop PC.";
            // Matched by the click handler to open a guide page in a browser.
            helpWolNotWaking.actionLabel = "Show me a guide to enabling WOL";
            helpItems.add(helpWolNotWaking);

            HelpItem helpPortNumberOption = new HelpItem();
            helpPortNumberOption.title = "What is the port number used for?";
            helpPortNumberOption.text = "The port number isn't used unless you are trying to wake up a device over the internet." +
                    "\n\nYou can just ignore it otherwise.";
            helpPortNumberOption.actionLabel = "";
            helpItems.add(helpPortNumberOption);

            HelpItem helpAutomateThingsOption = new HelpItem();
            helpAutomateThingsOption.title = "How can I automate things?";
            helpAutomateThingsOption.text = "WakeOnLan currently supports 2 ways of automating the wakeup of devices." +
                    "\n\nThe first is by using the Tasker plugin. When you add an action to a Task you can now " +
                    "select \"Wake On Lan\" under the plugin section. While configuring the action you can select " +
                    "either a single device or an entire group to wake." +
                    "\n\nThe second way is receiving intent broadcasts to wake devices remotely. This will allow " +
                    "you to use other apps to control Wake On Lan. Myself I use Llama to wake my work PC as I walk into " +
                    "the office. You can also set Tasker up to use this way too. The settings will be the same for any apps " +
                    "that you use.\n\nQuick Tasker Setup:\n1. Create a new action in one of your tasks.\n2. Choose \"System\"" +
                    "\n3. Choose \"Send Intent\"\n\nThe values you will need to enter are:\nAction: " +
                    "co.uk.meldatec.wakeonlan" + ".wakeup" + "\nPackage: " + "co.uk.meldatec.wakeonlan" +
                    "\nClass: " + "co.uk.meldatec.wakeonlan" + ".WakeupBroadcastReceiver\nTarget: " +
                    "Broadcast Receiver" + "\n\nWakeOnLan allows you to specify the following values to " +
                    "identify a device to wake:\nid (Device ID)\nname (Device name)\ngroup_id (Group ID)\ngroup_name (Group Name)" +
                    "\n\nSo as an example, if you want to wake up a device called: Super Duper Device." +
                    "\nIn one of the \"Extra\" text boxes in Tasker you will enter: name:Super Duper Device" +
                    "\n\nIf you're using Llama it's a bit more simple, you can just click \"Add new 'extra' row\" " +
                    "put the name in the box on the left, select string (or int if you're using an ID, doesn't matter too much though) " +
                    "and then \"Super Duper Device\" in the box on the right.\n\nAlso note that the 'id' and 'group_id' values " +
                    "can either be integers or Strings that contain an integer. Wake On Lan will parse the String automagically.";
            helpAutomateThingsOption.actionLabel = "";
            helpItems.add(helpAutomateThingsOption);

            // The adapter is given the current activity here, because some of its click actions
            // start activities through it.
            adapter = new HelpAdapter(getActivity(), helpItems);
            recyclerView.setAdapter(adapter);
            return rootView;
        }

        /**
         * Runs after onCreateView, so the adapter already exists on the normal path. The adapter's
         * activity field is reassigned to the activity the fragment is now attached to. The null
         * check covers the case where onCreateView has not assigned the adapter.
         */
        @Override
        public void onActivityCreated (Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (adapter != null) {
                adapter.activity = getActivity();
            }
        }

        /**
         * Plain holder for one card's content. It is a non-static inner class, so each instance
         * needs an enclosing fragment, and here items are only created inside onCreateView.
         * actionLabel must never be null, because bindItem calls length on it.
         */
        public class HelpItem {
            protected String title;
            protected String text;
            protected String actionLabel;
        }

        /**
         * Adapter that turns the help items into cards and handles their action buttons. It is
         * static, so it holds no hidden fragment reference, only the list and activity passed in.
         */
        public static class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpViewHolder> {

            /**
             * The same list object the fragment built, stored as is; positions passed to bindItem
             * index straight into it.
             */
            private List<HelpItem> items;
            /**
             * Public so the fragment can replace it after reattachment. The file-explorer and
             * guide actions launch through this activity, while the other actions use the card
             * view's context.
             */
            public Activity activity;

            /**
             * Binding is delegated to bindItem so the logic lives in a named public method.
             */
            @Override
            public void onBindViewHolder(HelpViewHolder helpViewHolder, int position) {
                this.bindItem(helpViewHolder, position);
            }

            /**
             * viewType is ignored because every row uses the same card layout.
             */
            @Override
            public HelpViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return inflateViewHolder(viewGroup, viewType);
            }

            /**
             * Looks up the card's child views once when a holder is created, so binding a recycled
             * holder only sets text and visibility.
             */
            public static class HelpViewHolder extends RecyclerView.ViewHolder {
                protected TextView titleView;
                protected TextView textView;
                protected TextView actionTextView;
                protected View actionLayout;
                protected View actionDivider;

                public HelpViewHolder(View itemView) {
                    super(itemView);

                    titleView = (TextView)itemView.findViewById(R.id.help_item_title);
                    textView = (TextView)itemView.findViewById(R.id.help_item_text);
                    actionTextView = (TextView)itemView.findViewById(R.id.help_item_action_text);
                    actionLayout = itemView.findViewById(R.id.help_item_action_layout);
                    actionDivider = itemView.findViewById(R.id.help_item_action_divider);
                }
            }

            /**
             * Keeps both arguments by reference; items must be non-null, since getItemCount and
             * bindItem use it without checks.
             */
            public HelpAdapter(Activity activity, List<HelpItem> helpItems) {
                this.activity = activity;
                this.items = helpItems;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            /**
             * Sets the title and body, then either shows the action row with a click handler or
             * hides it. The holder may be reused from another position, so both branches must set
             * visibility explicitly.
             */
            public void bindItem (final HelpViewHolder helpViewHolder, final int position) {
                final HelpItem helpItem = items.get(position);
                helpViewHolder.titleView.setText(helpItem.title);
                helpViewHolder.textView.setText(helpItem.text);

                // Only an empty string means no action; a label made of spaces would still show
                // the row.
                if (helpItem.actionLabel.length() > 0) {
                    helpViewHolder.actionTextView.setText(helpItem.actionLabel);
                    helpViewHolder.actionLayout.setVisibility(View.VISIBLE);
                    helpViewHolder.actionDivider.setVisibility(View.VISIBLE);

                    // A view keeps one click listener, so each bind replaces the listener left by
                    // the holder's previous item.
                    helpViewHolder.actionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Uses the position captured when this card was bound; the list is
                                // never changed after the adapter is created, so this still points
                                // at the same item.
                                HelpItem thisItem = items.get(position);
                                String actionLabel = thisItem.actionLabel;
                                // The action is chosen by comparing label text, so the strings
                                // here and the labels set in onCreateView have to stay identical
                                // apart from letter case.
                                if (actionLabel.equalsIgnoreCase("Open a file explorer")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    // Requests a content picker for the given MIME-style type. If
                                    // no app handles it, the exception from startActivity is
                                    // caught by the outer catch and only logged.
                                    intent.setType("file/*");
                                    activity.startActivity(intent);
                                } else if (actionLabel.equalsIgnoreCase("Show me a guide to enabling WOL")) {
                                    // Opens the guide page in whatever app handles viewing web
                                    // links.
                                    Uri uriUrl = Uri.parse("http://www.howtogeek.com/70374/how-to-geek-explains-what-is-wake-on-lan-and-how-do-i-enable-it/");
                                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                    activity.startActivity(launchBrowser);
                                } else if (actionLabel.equalsIgnoreCase("Rate on Play Store")) {
                                    // The package name comes from the running context, so the
                                    // store page always matches the installed app rather than a
                                    // fixed id.
                                    final String appPackageName = helpViewHolder.actionLayout.getContext().getPackageName();
                                    Intent ratingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                                    helpViewHolder.actionLayout.getContext().startActivity(ratingIntent);
                                } else if (actionLabel.equalsIgnoreCase("Email Developer")) {
                                    // Builds a send intent typed as a mail message, with the
                                    // recipient, a fixed subject and an empty body filled in as
                                    // extras.
                                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.setType("message/rfc822");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"contact@developer-site.example"});
                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Wake On Lan");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                                    // This branch has its own catch, so it is the only action that
                                    // tells the user when nothing can handle the intent; the
                                    // others only log.
                                    try {
                                        helpViewHolder.actionLayout.getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                                    } catch (ActivityNotFoundException ex) {
                                        Toast.makeText(helpViewHolder.actionLayout.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (actionLabel.equalsIgnoreCase("Visit Website")) {
                                    if(items.get(position).title.toLowerCase().contains("donate")) {
                                        Intent launchUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer-site.example/"));
                                        helpViewHolder.actionLayout.getContext().startActivity(launchUrlIntent);
                                    } else {
                                        Intent launchUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://translate.developer-site.example/"));
                                        helpViewHolder.actionLayout.getContext().startActivity(launchUrlIntent);
                                    }
                                }
                            } catch (Exception ex) {
                                // Any failure in the handler, such as no app to handle an intent,
                                // is logged under the tag "HelpActivity" and does not crash the
                                // screen.
                                Log.e("HelpActivity", "Error", ex);
                            }
                        }
                    });
                } else {
                    // Resets a holder that may last have shown an action card; GONE also removes
                    // the row's space, and a GONE view does not receive clicks, so a leftover
                    // listener cannot fire.
                    helpViewHolder.actionLayout.setVisibility(View.GONE);
                    helpViewHolder.actionDivider.setVisibility(View.GONE);
                }
            }

            /**
             * Inflates one card with attachToRoot false, because the RecyclerView adds the view to
             * itself when it lays out the holder.
             */
            public HelpViewHolder inflateViewHolder (ViewGroup viewGroup, final int viewType) {

                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_help_card, viewGroup, false);

                return new HelpViewHolder(view);
            }
        }
    }
}
