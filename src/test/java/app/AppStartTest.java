/*
 * Smoke test: it creates the audio service, starts an activity chosen at run time and waits for
 * background loading. It then dumps the visible view tree to stdout and, for MusicActivity, checks
 * that the list and the mini player are shown.
 */
package app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.audio.MusicActivity;
import app.audio.playing.AudioService;
import app.radio.lanlevan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as the host does: the application, the service it starts, then the launcher
 * activity (MusicActivity, or the class named by -Dstart.activity), and prints what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    /**
     * Prints one line per shown view, indented two spaces per level: the class name, the resource
     * entry name or '-', and the quoted text of a TextView. A hidden view is skipped along with
     * its subtree.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        // Views without an id (NO_ID is -1) print '-', since getResourceEntryName needs a real
        // resource id.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startsTheLauncherActivity() throws Exception {
        Robolectric.buildService(AudioService.class).create();
        String name = System.getProperty("start.activity", MusicActivity.class.getName());
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the decor view is attached and isShown can return true.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name)).setup().get();
        // Waits for the background loads and drains the main looper, so their results reach the UI
        // before printing.
        awaitBackground();
        print(activity.getWindow().getDecorView(), "");
        if (activity instanceof MusicActivity) {
            assertTrue(activity.findViewById(R.id.recycler_view).isShown());
            assertTrue(activity.findViewById(R.id.mini_player_title).isShown());
        }
    }
}
