/*
 * Drives the Jamendo song, download and remove dialogs end to end against a local HttpServer that
 * serves a fixed random file at /song. setUp starts the server, registers okdownload's provider
 * and fake free space, opens MusicActivity, waits for the song lists, and points the second
 * Jamendo song's download URL at the server. Tests show dialogs through the activity's
 * FragmentManager and poll the main looper while the download runs on other threads. The release
 * latch lets a test hold the transfer after one third of the file.
 */
package app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import app.audio.MusicActivity;
import app.audio.playing.AudioService;
import app.audio.song.Song;
import app.jamendo.JamendoUtil;
import app.jamendo.MusicDownloadingDialog;
import app.jamendo.RemoveDownloadedMusicDialog;
import app.jamendo.SongClickDialog;
import app.radio.lanlevan.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.liulishuo.okdownload.StatusUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static app.ToolsApplication.appPref;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J20 song dialog, J21 download dialog, J22 remove dialog; Jamendo's file server is an HTTP server
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {
    /**
     * A fixed seed makes the content repeatable, so the downloaded file can be compared byte for
     * byte.
     */
    private static final byte[] FILE = new byte[300000];
    static {
        new Random(6).nextBytes(FILE);
    }
    private HttpServer server;
    /**
     * The status the server answers with; volatile because server threads read it while a test
     * changes it.
     */
    private volatile int code = 200;
    /** When set, the server sends a third of the file and waits for it before sending the rest. */
    private volatile CountDownLatch release;
    /**
     * The activity's manager, through which every dialog in these tests is shown and found.
     */
    private FragmentManager fm;
    /**
     * The song under test, index 1 of jamendoSongs, whose download URL setUp redirects to the
     * server.
     */
    private Song song;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the real port is read from getAddress when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets one request block on release without stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song", exchange -> {
            // Only a 200 GET gets a body; HEAD requests and error answers pass length -1, which
            // tells sendResponseHeaders that no body follows.
            boolean body = code == 200 && exchange.getRequestMethod().equals("GET");
            if (code == 200) {
                // set here so that HEAD answers carry it too: okdownload asks HEAD for the length
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(FILE.length));
            }
            exchange.sendResponseHeaders(code, body ? FILE.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!body) {
                    return;
                }
                // 100000 of the 300000 bytes go first, so the client reports a percent above 0 and
                // at most 33 while release holds back the rest.
                out.write(FILE, 0, FILE.length / 3);
                out.flush();
                if (release != null) {
                    release.await();
                }
                out.write(FILE, FILE.length / 3, FILE.length - FILE.length / 3);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // The host's part: Android creates the providers the manifest declares as the app's
        // process starts; Robolectric does not.
        Context app = RuntimeEnvironment.getApplication();
        // Reads the authority from the app's manifest, so the provider is registered under the
        // name declared there.
        ProviderInfo info = app.getPackageManager().getProviderInfo(new ComponentName(app, OkDownloadProvider.class), 0);
        Robolectric.setupContentProvider(OkDownloadProvider.class, info.authority);
        // and the device's free space
        ShadowStatFs.registerStats(JamendoUtil.getMusicDownloadDir(), 1000, 1000, 1000);
        // setup() brings the activity to resumed, so dialogs can be committed to its
        // FragmentManager.
        fm = Robolectric.buildActivity(MusicActivity.class).setup().get().getSupportFragmentManager();
        // Must run before jamendoSongs is read: index 1 exists only after the background load.
        awaitBackground();
        song = ToolsApplication.jamendoSongs.get(1);
        song.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/song";
    }

    @After
    public void stopServer() {
        // Frees a handler thread still blocked on the latch, so the executor shutdown can finish;
        // endApp cancels any download left running.
        if (release != null) {
            release.countDown();
        }
        JamendoUtil.endApp();
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
    }

    /**
     * Shows the dialog and returns its MaterialDialog; shown runs executePendingTransactions, so
     * the fragment and its dialog exist at once.
     */
    private MaterialDialog show(DialogFragment dialog, String tag) {
        dialog.show(fm, tag);
        return shown(tag);
    }

    private MaterialDialog shown(String tag) {
        fm.executePendingTransactions();
        return (MaterialDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 seconds), idling the main looper each time so
     * that download callbacks posted there are delivered. It fails if the condition is still
     * false.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String tip(MaterialDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.download_tip)).getText().toString();
    }

    private static int percent(MaterialDialog dialog) {
        return ((NumberProgressBar) dialog.findViewById(R.id.number_progress_bar)).getProgress();
    }

    /**
     * Clicks a dialog button and then runs the main-thread work that the click queued.
     */
    private static void tap(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    /**
     * Robolectric's MediaPlayer can prepare a source only after media info is registered for it:
     * 60000 ms long, with no preparation delay.
     */
    private static ShadowMediaPlayer.MediaInfo media() {
        return new ShadowMediaPlayer.MediaInfo(60000, 0);
    }

    /**
     * Unchecking the licence prompt must block both buttons: no track is set and no download
     * dialog opens. With the prompt left checked, the positive button plays the whole Jamendo list
     * from this song.
     */
    @Test
    public void songDialogWarnsWithoutTheLicenceAndPlaysTheListFromTheSong() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Registered under the streaming url, because the positive button plays without
        // downloading.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.url), media());
        MaterialDialog dialog = show(SongClickDialog.create(ToolsApplication.jamendoSongs, 1), "click");
        assertTrue(dialog.isPromptCheckBoxChecked());
        dialog.findViewById(R.id.md_promptCheckbox).performClick();
        tap(dialog, DialogAction.POSITIVE);
        dialog = show(SongClickDialog.create(ToolsApplication.jamendoSongs, 1), "click");
        dialog.findViewById(R.id.md_promptCheckbox).performClick();
        tap(dialog, DialogAction.NEGATIVE);
        // one warning each for unchecking and for each button
        assertEquals(4, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedCustomToast("You must agree with the cc first!", R.id.message_view));
        assertNull(appPref.getCurrentTrack());
        assertNull(fm.findFragmentByTag("music_downloading"));

        // A new dialog starts with the prompt checked, as asserted above, so this positive tap
        // goes through.
        tap(show(SongClickDialog.create(ToolsApplication.jamendoSongs, 1), "click"), DialogAction.POSITIVE);
        assertEquals(ToolsApplication.jamendoSongs, appPref.playingQueue);
        assertSame(song, appPref.getCurrentTrack());
        assertTrue(service.isPlaying());
    }

    /**
     * The song dialog's negative button starts the download. The server holds the file at one
     * third until release, so the dialog can be seen below 100 before it completes and the file is
     * played.
     */
    @Test
    public void downloadShowsProgressCompletesAndPlaysTheFile() throws Exception {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        String path = JamendoUtil.getDownloadSongPath(song);
        // Registered under the local path, because a downloaded song is played from its file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), media());
        release = new CountDownLatch(1);
        // A song already in the queue shows that the new download goes to the front of
        // downloadingQueue.
        appPref.downloadingQueue.add(ToolsApplication.jamendoSongs.get(0));
        show(SongClickDialog.create(ToolsApplication.jamendoSongs, 1), "click").getActionButton(DialogAction.NEGATIVE).performClick();
        MaterialDialog dialog = shown("music_downloading");
        // Before any progress arrives, the tip shows the connecting state.
        assertEquals("Connecting...", tip(dialog));
        assertSame(song, appPref.downloadingQueue.get(0));
        // Some bytes have arrived but the server is holding the rest, so the next check can see
        // less than 100.
        until(() -> percent(dialog) > 0);
        assertEquals("Downloading...", tip(dialog));
        assertTrue(percent(dialog) < 100);
        release.countDown();
        until(() -> "Complete".equals(tip(dialog)));
        assertEquals(100, percent(dialog));
        // Comparing with the served bytes proves that both parts were written, in order.
        assertArrayEquals(FILE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(song.downloaded());

        // The positive button on a completed download plays the song.
        tap(dialog, DialogAction.POSITIVE);
        assertSame(song, appPref.getCurrentTrack());
        assertTrue(service.isPlaying());
    }

    /**
     * A 404 ends the task with an error, which the listener reports as -2. After the dialog is
     * closed with neutral and the server answers 200 again, reopening it starts a new download
     * from the connecting state.
     */
    @Test
    public void failedDownloadShowsFailedAndRestartsWhenReopened() throws Exception {
        code = 404;
        MaterialDialog dialog = show(MusicDownloadingDialog.create(song), "music_downloading");
        until(() -> song.process == -2);
        assertTrue(tip(dialog).startsWith("Download failed"));
        // Neutral only closes the dialog.
        tap(dialog, DialogAction.NEUTRAL);

        code = 200;
        MaterialDialog again = show(MusicDownloadingDialog.create(song), "music_downloading");
        assertEquals("Connecting...", tip(again));
        until(() -> "Complete".equals(tip(again)));
        assertTrue(song.downloaded());
    }

    /** Starts the download, waits until a part of the file is there and closes the dialog. */
    private DownloadTask startAndClose() throws Exception {
        // Holds the server, so the download is still running after the dialog closes.
        release = new CountDownLatch(1);
        MaterialDialog dialog = show(MusicDownloadingDialog.create(song), "music_downloading");
        until(() -> percent(dialog) > 0);
        tap(dialog, DialogAction.NEUTRAL);
        // Part of the file is already on disk, so a later deletion can be observed.
        assertTrue(new File(JamendoUtil.getDownloadSongPath(song)).exists());
        // The running task, returned so the caller can check that it gets cancelled.
        return JamendoUtil.downloadTaskMap.get(song);
    }

    /**
     * Checks the state after a delete: the task is neither pending nor running, it is absent from
     * the map and from the downloading queue, and no file is left on disk.
     */
    private void assertRemoved(DownloadTask task) {
        assertFalse(StatusUtil.isSameTaskPendingOrRunning(task));
        assertFalse(JamendoUtil.downloadTaskMap.containsKey(song));
        assertFalse(appPref.downloadingQueue.contains(song));
        assertFalse(new File(JamendoUtil.getDownloadSongPath(song)).exists());
    }

    /**
     * Closing the dialog leaves the download running. A new dialog picks up the same task and its
     * current percent, and its negative button stops the download and removes everything.
     */
    @Test
    public void reopenedDialogFollowsTheRunningDownloadAndDeleteStopsIt() throws Exception {
        DownloadTask task = startAndClose();
        MaterialDialog dialog = show(MusicDownloadingDialog.create(song), "music_downloading");
        assertEquals("Downloading...", tip(dialog));
        // The reopened dialog starts from song.process, the value that MusicDownloadListener last
        // stored.
        assertEquals(song.process, percent(dialog));
        assertSame(task, JamendoUtil.downloadTaskMap.get(song));
        assertTrue(StatusUtil.isSameTaskPendingOrRunning(task));

        tap(dialog, DialogAction.NEGATIVE);
        assertRemoved(task);
    }

    /**
     * Removing a song mid-download cancels its task as well as deleting the partial file.
     */
    @Test
    public void removeDialogStopsTheTaskDeletesTheFileAndDropsTheSong() throws Exception {
        DownloadTask task = startAndClose();
        tap(show(RemoveDownloadedMusicDialog.create(song), "remove"), DialogAction.POSITIVE);
        assertRemoved(task);
    }
}
