/*
 * Starts MainActivity under Robolectric with one example device in a fresh database, prints the
 * title, the drawer rows and the device list rows, then draws the whole window into a PNG. The
 * rows are read with TestSupport.rowTexts, which gives the text1 of each row the adapter draws.
 */
package co.uk.meldatec.wakeonlan.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import co.uk.meldatec.wakeonlan.MainActivity;
import co.uk.meldatec.wakeonlan.R;
import co.uk.meldatec.wakeonlan.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, with one example device, prints its first screen and saves it as
 * target/start.png. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        TestSupport.freshDatabase();
        // Uses port 9 and an empty SecureOn value; the group id from addGroup is passed as an int.
        TestSupport.addDevice("Example PC (127.0.0.1)", "00:11:22:33:44:55", 9, "", (int) TestSupport.addGroup("Home"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        System.out.println("Drawer: " + TestSupport.rowTexts(drawer.getAdapter(), drawer));
        // The device list is looked up inside the container, so its id is searched only in the
        // fragment shown there.
        ListView list = (ListView) activity.findViewById(R.id.container).findViewById(R.id.list);
        System.out.println("List: " + TestSupport.rowTexts(list.getAdapter(), list));

        // The decor view holds the whole window, so the image includes the action bar; native
        // graphics mode lets draw() actually paint pixels.
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout, so it matches what setup()
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder has to exist there.
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: target/start.png");
    }
}
