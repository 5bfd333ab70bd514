/*
 * Robolectric tests of how the music library starts, loads and keeps its data. Most tests change
 * the shared static appPref or the ToolsApplication lists, then call AppTest helpers: restartApp
 * reloads the preferences from disk and awaitBackground waits for the loading threads. Local songs
 * come from MediaStoreProvider only once a test registers it, so a test can choose whether a load
 * finds any local rows. The other tests run single units directly: PrefUtil persistence, Song
 * identity, HistoryPlaylist ordering and capping, JamendoLoader categories and GZipUtils.
 */
package app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import app.audio.MusicActivity;
import app.audio.playing.AudioService;
import app.audio.playlist.data.HistoryPlaylist;
import app.audio.playlist.data.Playlist;
import app.audio.song.Song;
import app.setting.AppPref;
import app.setting.AppTheme;
import app.util.PrefUtil;

import com.lanlevan.music.GZipUtils;
import com.lanlevan.music.JamendoLoader;
import com.lanlevan.music.data.JamendoTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static app.ToolsApplication.appPref;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1 start, J2 storage permission, J3 preferences, J6 Jamendo loading, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppTest {

    /**
     * Turns a mixed list into display names so that order can be compared as strings. Any element
     * that is not a Song is cast to JamendoTrack, so another type throws ClassCastException, and a
     * null element throws NullPointerException when its name is read.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item instanceof Song ? ((Song) item).name : ((JamendoTrack) item).name);
        }
        return names;
    }

    /**
     * Builds a bare Song whose id and name are the same string, so names() reads the id back.
     * Songs compare by idStr, so two calls with the same id give equal songs even though they are
     * separate instances.
     */
    private static Song song(String idStr) {
        Song song = new Song();
        song.idStr = idStr;
        song.name = idStr;
        return song;
    }

    @Test
    public void startLoadsPreferencesLocalAndJamendoSongs() throws Exception {
        // Lets the background loads of the first start finish before anything is set up, so the
        // restart below is the only load whose results the assertions see.
        awaitBackground();
        // The fake MediaStore is registered before the restart so that the next local query
        // returns its two rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The queued download is saved to the preference file so that the fresh AppPref read at
        // restart carries it. The last assertions expect it to have moved to downloadingQueue with
        // process 100 and the source queue to be empty.
        appPref.downloadQueue.add(song("jamendo_77"));
        PrefUtil.savePref(appPref);

        restartApp();
        awaitBackground();

        assertEquals(Arrays.asList("Morning Walk", "Evening Tide"), names(ToolsApplication.songs));
        // A local idStr is "local_" plus the MediaStore _ID, so the provider's row id 11 gives
        // local_11. Rows keep the provider's order.
        assertEquals("local_11", ToolsApplication.songs.get(0).idStr);
        assertEquals(Arrays.asList("Glass Garden", "Night Bus", "Harbour Morning", "Paper Kites", "Slow Orbit"),
                names(ToolsApplication.jamendoSongs.subList(0, 5)));
        // The full list holds more than the five ALL tracks, including some that the ROCK and
        // WINTER categories return too.
        assertTrue(names(ToolsApplication.jamendoSongs).containsAll(Arrays.asList("Rock Tune One", "Jazz Tune Two", "Loud Valley")));
        Song jamendo = ToolsApplication.jamendoSongs.get(0);
        assertTrue(jamendo.isJamendo());
        assertEquals(176000, jamendo.duration);
        // songMap indexes local and Jamendo songs by idStr and holds the same instance as the
        // list.
        assertSame(jamendo, ToolsApplication.songMap.get(jamendo.idStr));
        assertTrue(ToolsApplication.songMap.containsKey("local_12"));
        assertEquals("jamendo_77", appPref.downloadingQueue.get(0).idStr);
        assertEquals(100, appPref.downloadingQueue.get(0).process);
        assertTrue(appPref.downloadQueue.isEmpty());
        // getNextStartedService pops the first recorded service start, so the start must launch
        // AudioService before anything else.
        assertEquals(AudioService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void grantedStoragePermissionReloadsLocalSongsOnly() throws Exception {
        // No provider is registered yet, so the first local load finds nothing while the Jamendo
        // list still loads.
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        awaitBackground();
        // The list reference is kept to show that granting the permission does not rebuild the
        // Jamendo list: the same object must still be there afterwards.
        List<Song> jamendoSongs = ToolsApplication.jamendoSongs;
        assertTrue(ToolsApplication.songs.isEmpty());

        // The provider is registered only now, so a non-empty local result can come only from the
        // reload that the grant triggers.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission is granted through the shadow as well as reported in the result, so any
        // permission check made during the reload passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the main-looper work posted by the callback, then waits for the background load
        // that work starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        awaitBackground();

        assertEquals(2, ToolsApplication.songs.size());
        assertSame(jamendoSongs, ToolsApplication.jamendoSongs);
    }

    @Test
    public void preferencesSavedOnDestroyAreReadAtTheNextStart() throws Exception {
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class).setup();
        awaitBackground();
        // One song instance goes into the queue, both smart playlists and a named playlist, so
        // that each persisted collection is checked after the restart.
        Song song = ToolsApplication.jamendoSongs.get(2);
        appPref.playingQueue.add(song);
        appPref.currentTrackIndex = 0;
        appPref.favPlaylist.add(song);
        appPref.recentPlaylist.add(song);
        Playlist playlist = new Playlist();
        playlist.name = "Mine";
        playlist.add(song);
        appPref.playlists.add(playlist);
        appPref.primaryColor = 0xff123456;
        appPref.selectedTheme = AppTheme.Night;
        appPref.cycleMode = AppPref.CYCLE_SHUFFLE;
        AppPref before = appPref;
        // Tearing the activity down writes the preferences. No savePref call is made here, so only
        // the destroy path can produce the file that restartApp reads.
        controller.pause().stop().destroy();

        restartApp();

        // restartApp must have replaced the static appPref with a newly loaded object. From here
        // on, songs are compared by equal id, not by identity.
        assertNotSame(before, appPref);
        assertEquals(song, appPref.getCurrentTrack());
        assertEquals(song.name, appPref.getCurrentTrack().name);
        assertTrue(appPref.favPlaylist.contains(song));
        assertTrue(appPref.recentPlaylist.contains(song));
        assertEquals("Mine", appPref.playlists.get(0).getName());
        assertTrue(appPref.playlists.get(0).contains(song));
        assertEquals(0xff123456, appPref.primaryColor);
        assertEquals(AppTheme.Night, appPref.selectedTheme);
        assertEquals(AppPref.CYCLE_SHUFFLE, appPref.cycleMode);
    }

    @Test
    public void missingOrDamagedPreferencesGiveDefaults() throws Exception {
        // The file that PrefUtil reads sits in the app's files directory, named after AppPref's
        // class name. The check confirms that a fresh test starts without one.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), AppPref.class.getName());
        assertFalse(file.exists());
        // With no file, loadPref still returns an AppPref that holds the defaults.
        assertEquals(AppPref.CYCLE_NORMAL, ((AppPref) PrefUtil.loadPref(AppPref.class)).cycleMode);

        // Bytes that are not a serialized object also fall back to defaults, and loadPref does not
        // throw.
        Files.write(file.toPath(), "not a saved object".getBytes(StandardCharsets.UTF_8));
        AppPref loaded = (AppPref) PrefUtil.loadPref(AppPref.class);
        assertTrue(loaded.playlists.isEmpty());
        assertEquals(AppTheme.Day, loaded.selectedTheme);
    }

    @Test
    public void loadJamendoGivesPlaylistTracksThenRawTracksOrSearch() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Each category returns its playlist tracks first and then its raw tracks where it has
        // any.
        assertEquals(Arrays.asList("Loud Valley", "Iron Bridge", "Rock Tune One", "Rock Tune Two"),
                names(JamendoLoader.loadJamendo(context, JamendoLoader.ROCK)));
        // ALL gives exactly the five tracks that open jamendoSongs in the start test.
        assertEquals(Arrays.asList("Glass Garden", "Night Bus", "Harbour Morning", "Paper Kites", "Slow Orbit"),
                names(JamendoLoader.loadJamendo(context, JamendoLoader.ALL)));
        // No raw data: the playlist, then every local track whose name or artist holds "winter"
        // (the playlist stands under three categories), and an empty online part.
        List<String> winter = names(JamendoLoader.loadJamendo(context, JamendoLoader.WINTER));
        assertEquals(Arrays.asList("Winter Lights", "First Snow"), winter.subList(0, 2));
        // Eight entries from two names are the two playlist tracks plus two hits under each of the
        // three categories: 2 + 2 × 3 = 8.
        assertEquals(8, winter.size());
        // Any other name would mean the local search matched a track that does not hold "winter".
        for (String name : winter) {
            assertTrue(name, name.equals("Winter Lights") || name.equals("First Snow"));
        }
        // Neither playlist nor raw data nor local hits: only the (empty) online part.
        assertTrue(JamendoLoader.loadJamendo(context, JamendoLoader.TRAP).isEmpty());
    }

    @Test
    public void songsAreEqualByIdAndLocalIdsNeverClashWithJamendoIds() {
        // Song.getIdStr builds the local id form, so a local song with numeric id 5 must differ
        // from jamendo_5.
        Song local = song(Song.getIdStr(5));
        Song jamendo = song("jamendo_5");
        assertNotEquals(local, jamendo);
        assertFalse(local.isJamendo());
        assertTrue(jamendo.isJamendo());
        // The copy differs only in name, so equals and hashCode depend on idStr alone. That is why
        // indexOf finds the original Jamendo song at index 1.
        Song copy = song("jamendo_5");
        copy.name = "other";
        assertEquals(jamendo, copy);
        assertEquals(jamendo.hashCode(), copy.hashCode());
        List<Song> list = new ArrayList<>(Arrays.asList(local, jamendo));
        assertEquals(1, list.indexOf(copy));
        // A new Jamendo song with no download recorded reports that it is not downloaded.
        assertFalse(jamendo.downloaded());
    }

    @Test
    public void historyKeepsNewestFirstMovesReplaysAndIsCapped() {
        HistoryPlaylist history = new HistoryPlaylist();
        history.add(song("a"));
        history.add(song("b"));
        // Re-adding a song moves it to the front and does not duplicate it: adding a, b, a gives
        // a, b.
        history.add(song("a"));
        assertEquals(Arrays.asList("a", "b"), names(history.songs));
        // Adding QueueSizeMax + 5 more songs overflows the cap. The oldest entries, a among them,
        // drop off the end.
        for (int i = 0; i < AppPref.QueueSizeMax + 5; i++) {
            history.add(song("s" + i));
        }
        assertEquals(AppPref.QueueSizeMax, history.songs.size());
        // The loop's last i is QueueSizeMax + 4, so that song is newest and sits at index 0.
        assertEquals("s" + (AppPref.QueueSizeMax + 4), history.songs.get(0).name);
        assertFalse(history.contains(song("a")));

        Playlist playlist = new Playlist();
        // Adding a list to a plain Playlist skips the duplicate x but keeps first-seen order,
        // unlike the history's move to the front.
        playlist.add(Arrays.asList(song("x"), song("y"), song("x")));
        assertEquals(Arrays.asList("x", "y"), names(playlist.songs));
    }

    @Test
    public void currentAndDownloadingTrackAreNullOutOfRange() {
        // An empty queue gives null, not an exception.
        assertNull(appPref.getCurrentTrack());
        appPref.playingQueue.add(song("a"));
        // Index 1 in a one-song queue is past the end, so the result is null again.
        appPref.currentTrackIndex = 1;
        assertNull(appPref.getCurrentTrack());
        appPref.currentTrackIndex = 0;
        assertEquals("a", appPref.getCurrentTrack().idStr);

        Song queued = song("q");
        appPref.downloadingQueue.add(queued);
        // getDownloadingTrack matches by id and returns the queued instance itself, not the probe
        // passed in.
        assertNull(appPref.getDownloadingTrack(song("other")));
        assertSame(queued, appPref.getDownloadingTrack(song("q")));
    }

    @Test
    public void gzipRoundTripsBytesFilesAndPathsAndRefusesOtherData() throws Exception {
        byte[] data = "some text to pack, some text to pack".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, GZipUtils.decompress(GZipUtils.compress(data)));

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // Compressing a file replaces it: the original is gone and a sibling with GZipUtils.EXT
        // appended exists.
        GZipUtils.compress(file);
        File packed = new File(file.getPath() + GZipUtils.EXT);
        assertFalse(file.exists());
        assertTrue(packed.exists());
        // The false flag keeps the archive after it is decompressed. The output is written to the
        // archive path without the extension, the original name.
        GZipUtils.decompress(packed.getPath(), false);
        assertTrue(packed.exists());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        try {
            // Plain bytes have no gzip header, so decompress must throw ZipException.
            GZipUtils.decompress(data);
            fail("plain bytes are not gzip");
        } catch (java.util.zip.ZipException expected) {
        }
        try {
            // A path without the extension has no output name, so decompressing it must throw. The
            // check that follows confirms the failed call left the file's bytes as they were.
            GZipUtils.decompress(file.getPath(), false);
            fail("a path without .gz has no output name");
        } catch (Exception expected) {
        }
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        try {
            // A stream whose first read fails must make compress throw.
            GZipUtils.compress(new java.io.InputStream() {
                public int read() throws java.io.IOException {
                    throw new java.io.IOException("read failed");
                }
            }, new java.io.ByteArrayOutputStream());
            fail("a failed read is no archive");
        } catch (Exception expected) {
        }
    }
}
