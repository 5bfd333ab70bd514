package app;

import android.content.Intent;
import android.os.HandlerThread;

import app.audio.MusicActivity;
import app.audio.playing.AudioService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs every test in one process, where a device starts a new one for each start of
 * the app: after each test the static state that the app keeps for its process is set back.
 */
public abstract class AppTest {

    /**
     * Waits until the app's background loads (local songs, then Jamendo songs) have run.
     */
    protected static void awaitBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ToolsApplication.runInBackground(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The last service intent that the app started since the last call, null for none.
     */
    protected static Intent lastStartedService() {
        Intent last = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    /**
     * The next start of the app: a new process that runs ToolsApplication.onCreate again.
     */
    protected static void restartApp() throws Exception {
        resetProcess();
        ((ToolsApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    @After
    public void tearDown() throws Exception {
        resetProcess();
    }

    private static void resetProcess() throws Exception {
        Field thread = ToolsApplication.class.getDeclaredField("sBgThread");
        thread.setAccessible(true);
        HandlerThread old = (HandlerThread) thread.get(null);
        old.quit();
        old.join();
        thread.set(null, new HandlerThread("app_background"));
        ToolsApplication.songLoaded = false;
        ToolsApplication.jamendoLoaded = false;
        ToolsApplication.songs = new ArrayList<>();
        ToolsApplication.jamendoSongs = new ArrayList<>();
        ToolsApplication.songMap.clear();
        AudioService.sInstance = null;
        MusicActivity.loading = false;
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }
}
