package co.uk.meldatec.wakeonlan;

import static co.uk.meldatec.wakeonlan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        freshDatabase();
    }

    @Test
    public void startShowsGroupsAndDevicesInListAndDrawer() throws Exception {
        long office = addGroup("Office");
        addDevice("Desktop", "00:11:22:33:44:55", 9, "", (int) office);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.container).findViewById(R.id.list);
        // Group header, the hint row, the device
        assertEquals(Arrays.asList("Office", "Tap a device to wake it, tap its circle to edit it", "Desktop"),
                rowTexts(list.getAdapter(), list));
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        assertEquals(Arrays.asList("", "Devices", "Groups", "Office", "", "Import/Export", "Settings", "Help & Feedback"),
                rowTexts(drawer.getAdapter(), drawer));
        assertTrue(activity.getSupportActionBar().getTitle().toString().equals("Devices"));
    }
}
