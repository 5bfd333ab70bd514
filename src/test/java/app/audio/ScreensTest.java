/*
 * Robolectric UI tests of MusicActivity: its drawer, library list, player, mini player and
 * playlist dialogs. setUp makes every media source report a fixed length, builds AudioService
 * through Robolectric, starts the activity and waits for background loading, so each test begins
 * with the Jamendo songs loaded and a service it can call. The helpers lay a RecyclerView out at a
 * fixed size so that view holders exist for position lookups. They find dialog fragments by tag
 * after pending transactions run and idle the main looper after clicks, so posted UI updates land
 * before the assertions.
 */
package app.audio;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.AppTest;
import app.MediaStoreProvider;
import app.ToolsApplication;
import app.audio.playing.AudioService;
import app.audio.playing.PlayerFragment;
import app.audio.playing.PlayingAdapter;
import app.audio.playlist.AddTrackToPlaylistDialog;
import app.audio.playlist.ClearSmartPlaylistDialog;
import app.audio.playlist.NewPlaylistDialog;
import app.audio.playlist.data.Playlist;
import app.audio.song.Song;
import app.event.PermissionGrantedEvent;
import app.jamendo.RemoveDownloadedMusicDialog;
import app.jamendo.SongClickDialog;
import app.radio.lanlevan.R;
import app.setting.SettingsActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static app.ToolsApplication.appPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MusicActivity (J4) and its remote ad config (J7), the library (J5), the players (J17, J18) and
 * the playlist dialogs (J19), started as the launcher starts them, with the service the app starts
 * created by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {
    private AudioService service;
    private MusicActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every data source reports 240000 ms and no preparation delay, so preparing and playing
        // succeed for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240000, 0));
        // The service is built directly through Robolectric, not through an intent. Tests call it
        // and read its player.
        service = Robolectric.buildService(AudioService.class).create().get();
        activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        awaitBackground();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position) {
        idle();
        // Without a measure and layout pass, no view holders are bound and
        // findViewHolderForAdapterPosition returns null. A height of 5000 px leaves room for the
        // rows the tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View libraryRow(int position) {
        return row(activity.findViewById(R.id.recycler_view), position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private DialogFragment dialog(String tag) {
        // Dialog fragments shown by a commit are attached only after pending transactions run, so
        // the tag lookup needs this first.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private MaterialDialog materialDialog(String tag) {
        return (MaterialDialog) dialog(tag).getDialog();
    }

    private void rowMenu(int position, int item) {
        libraryRow(position).findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is invoked directly with the wanted item, as a tap on it would do.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shownResource(ImageView view) {
        // Reads the resource id the drawable was created from, so it can be compared with the
        // expected icon.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Lets the drawer's slide run to its end, as the frames drawn meanwhile would.
     */
    private static void settle(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Advancing the clock alone does not finish the drawer's slide, so computeScroll applies
        // the final offset before the looper is idled.
        drawer.computeScroll();
        idle();
    }

    private void playJamendo(int index) {
        // Plays through the service directly, not through the UI, then idles so the views'
        // listeners update.
        service.playTrack(ToolsApplication.jamendoSongs, index);
        idle();
    }

    @Test
    public void drawerHeaderPanelAndBackInOrder() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // The toolbar home item opens the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(navigation));
        // Playing a song updates the drawer header to that song's title.
        playJamendo(0);
        TextView header = navigation.getHeaderView(0).findViewById(R.id.title);
        assertEquals("Glass Garden", header.getText().toString());
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(navigation));

        navigation.getMenu().performIdentifierAction(R.id.action_setting, 0);
        // The settings screen starts after a short delay, so the clock is moved on 200 ms before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back closes nested UI in order: the queue list, then the player, then the opened library
        // entry, and finally the activity.
        click(R.id.mini_player_container);
        assertTrue(activity.findViewById(R.id.player_container).isShown());
        click(R.id.show_list_button);
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        assertEquals(1, flipper.getDisplayedChild());
        activity.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(activity.findViewById(R.id.player_container).isShown());
        activity.onBackPressed();
        assertFalse(activity.findViewById(R.id.player_container).isShown());
        libraryRow(1).performClick();
        activity.onBackPressed();
        // Opening entry 1 and going back returns to the entry list, whose first row reads Songs.
        assertEquals("Songs", ((TextView) libraryRow(0)).getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteAdConfigFetchEndsCaughtAndChangesNothing() throws Exception {
        // Polls up to 100 × 50 ms, that is 5 s, for the remote fetch to start.
        for (int i = 0; i < 100 && !MusicActivity.loading; i++) {
            Thread.sleep(50);
        }
        assertTrue(MusicActivity.loading);
        idle();
        // The fetch is caught and leaves cloudId empty and fullAdDelay at its default of 50000.
        assertEquals("", appPref.cloudId);
        assertEquals(50000, appPref.fullAdDelay);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void libraryEntriesOpenTheirSongsAndATapPlaysOrOffersTheJamendoSong() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Posting the grant event starts the local reload now that the provider is registered.
        EventBus.getDefault().post(new PermissionGrantedEvent());
        awaitBackground();
        // Entry 0 is the local list, and its row 1 is the second local song, which a tap plays.
        libraryRow(0).performClick();
        assertEquals("Evening Tide", ((TextView) libraryRow(1).findViewById(R.id.title)).getText().toString());
        libraryRow(1).performClick();
        idle();
        assertSame(ToolsApplication.songs.get(1), appPref.getCurrentTrack());
        assertTrue(service.isPlaying());

        activity.onBackPressed();
        libraryRow(1).performClick();
        // Entry 1 is the Jamendo list. Tapping row 3 offers that song in the song-click dialog and
        // records position 3.
        libraryRow(3).performClick();
        assertEquals(3, ((SongClickDialog) dialog("song_click")).position);
        assertEquals(ToolsApplication.jamendoSongs.get(3).name, materialDialog("song_click").getTitleView().getText().toString());
        materialDialog("song_click").dismiss();

        Playlist mine = new Playlist();
        mine.name = "Mine";
        appPref.playlists.add(mine);
        // The row menu passes Jamendo song 0 to the add-to-playlist dialog. Row 0 of that dialog
        // opens the naming dialog, so row 1 is the playlist Mine.
        rowMenu(0, R.id.action_add_to_playlist);
        assertEquals(Arrays.asList(ToolsApplication.jamendoSongs.get(0)), AddTrackToPlaylistDialog.songs);
        assertNotNull(dialog("ADD_PLAYLIST"));
        row(materialDialog("ADD_PLAYLIST").getRecyclerView(), 1).performClick();
        idle();
        activity.onBackPressed();
        // Entry 5 opens the first user playlist. Removing its only song leaves both the playlist
        // and the list empty.
        libraryRow(5).performClick();
        assertEquals("Glass Garden", ((TextView) libraryRow(0).findViewById(R.id.title)).getText().toString());
        rowMenu(0, R.id.action_remove_from_playlist);
        assertTrue(mine.songs.isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void longPressSelectsSeveralSongsForTheMultiSelectMenu() {
        libraryRow(1).performClick();
        int count = ToolsApplication.jamendoSongs.size();
        // A long press starts selection with row 0, and a tap then adds row 2 while row 1 stays
        // unselected.
        assertTrue(libraryRow(0).performLongClick());
        libraryRow(2).performClick();
        assertTrue(libraryRow(2).isActivated());
        assertFalse(libraryRow(1).isActivated());
        click(R.id.action_remove_from_playlist);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Removing the selection drops exactly the two selected songs, so Night Bus moves to the
        // top and no row stays activated.
        assertEquals(count - 2, list.getAdapter().getItemCount());
        assertEquals("Night Bus", ((TextView) libraryRow(0).findViewById(R.id.title)).getText().toString());
        assertFalse(libraryRow(0).isActivated());
    }

    @Test
    public void favoritesAndRecentClearAndDownloadsOfferRemove() {
        playJamendo(1);
        appPref.favPlaylist.add(ToolsApplication.jamendoSongs.get(1));
        appPref.downloadingQueue.add(ToolsApplication.jamendoSongs.get(4));
        // Entry 2 is favourites, which holds only the song just added.
        libraryRow(2).performClick();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        ClearSmartPlaylistDialog.playlist = null; // as in a new process that restored the dialog
        // Clearing must still empty favourites with the static playlist nulled, so the dialog has
        // to find its playlist another way.
        materialDialog("CLEAR_PLAYLIST").getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(appPref.favPlaylist.songs.isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        activity.onBackPressed();
        // Entry 3 is recent songs with the newest first, so playing song 2 puts it on top.
        libraryRow(3).performClick();
        assertEquals(ToolsApplication.jamendoSongs.get(1).name,
                ((TextView) libraryRow(0).findViewById(R.id.title)).getText().toString());
        playJamendo(2);
        assertEquals(ToolsApplication.jamendoSongs.get(2).name,
                ((TextView) libraryRow(0).findViewById(R.id.title)).getText().toString());

        activity.onBackPressed();
        // Entry 4 is downloads. Removing from there opens the remove-download dialog for that
        // song.
        libraryRow(4).performClick();
        rowMenu(0, R.id.action_remove_from_playlist);
        assertSame(ToolsApplication.jamendoSongs.get(4), RemoveDownloadedMusicDialog.song);
        assertNotNull(dialog("REMOVE_DOWNLOAD"));
    }

    @Test
    public void playerFollowsTheSongAndItsButtonsWork() {
        click(R.id.mini_player_container);
        playJamendo(1);
        Song song = ToolsApplication.jamendoSongs.get(1);
        assertEquals(song.name, text(R.id.title));
        assertEquals(song.tags, text(R.id.username));
        // The total length is shown as minutes and seconds.
        assertEquals("03:42", text(R.id.total_duration));
        assertTrue(activity.findViewById(R.id.download_button).isShown());

        click(R.id.download_button);
        // The download button opens the song-click dialog for the current queue index.
        assertEquals(1, ((SongClickDialog) dialog("song_click")).position);
        click(R.id.button_cycle_mode);
        // One tap on cycle mode switches to repeat-one.
        assertEquals(R.drawable.repeat_once, shownResource(activity.findViewById(R.id.button_cycle_mode)));
        click(R.id.button_play_pause);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play_player, shownResource(activity.findViewById(R.id.button_play_pause)));
        click(R.id.button_next);
        // Next and previous move currentTrackIndex by one within the Jamendo queue.
        assertEquals(2, appPref.currentTrackIndex);
        click(R.id.button_previous);
        assertEquals(1, appPref.currentTrackIndex);
        click(R.id.add_to_favorites_button);
        assertEquals(AudioService.ACTION_FAV_TRACK, lastStartedService().getAction());
        click(R.id.button_share);
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.add_to_playlist_button);
        assertEquals(Arrays.asList(song), AddTrackToPlaylistDialog.songs);

        click(R.id.show_list_button_menu);
        RecyclerView queue = activity.findViewById(R.id.playing_queue);
        assertEquals(song.name, ((TextView) row(queue, 1).findViewById(R.id.title)).getText().toString());
        // Moving queue item 1 to 3 carries the current song with it, so currentTrackIndex follows
        // to 3.
        WrapperAdapterUtils.findWrappedAdapter(queue.getAdapter(), PlayingAdapter.class).onMoveItem(1, 3);
        assertSame(song, appPref.playingQueue.get(3));
        assertEquals(3, appPref.currentTrackIndex);
    }

    @Test
    public void aDestroyedServiceReleasesItsPlayerAndThePlayerPageStillOpensAndSeeks() {
        playJamendo(1);
        service.onDestroy();
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(service, "mMediaPlayer");
        // Destroying the service must release its player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());

        click(R.id.mini_player_container);
        assertEquals(R.drawable.ic_play_player, shownResource(activity.findViewById(R.id.button_play_pause)));
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // The seek is handled on the fragment's own looper, which must be advanced separately.
        // With the player released, the current time stays 00:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Object player = activity.getSupportFragmentManager().findFragmentByTag("player");
        shadowOf((Looper) ReflectionHelpers.getField(player, "mLooper")).idleFor(Duration.ofMillis(200));
        idle();
        assertEquals("00:00", text(R.id.current_duration));
    }

    @Test
    public void moveItemRefusesPositionsOutsideTheList() {
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("player");
        ArrayList<Song> list = new ArrayList<>(ToolsApplication.jamendoSongs.subList(0, 3));
        ArrayList<Song> before = new ArrayList<>(list);
        // moveItem rejects a null list and any index outside 0 to size − 1, and leaves the list
        // unchanged. For three items, 3 is out of range.
        assertFalse(player.moveItem(null, 0, 1));
        assertFalse(player.moveItem(list, -1, 1));
        assertFalse(player.moveItem(list, 0, 3));
        assertFalse(player.moveItem(list, 3, 0));
        assertEquals(before, list);
        // A valid move takes the item out and puts it back at the target: moving index 2 to 0
        // shifts the other two right.
        assertTrue(player.moveItem(list, 2, 0));
        assertEquals(Arrays.asList(before.get(2), before.get(0), before.get(1)), list);
    }

    @Test
    public void miniPlayerFollowsTheSongAndItsButtonsWork() {
        playJamendo(0);
        assertEquals("Glass Garden", text(R.id.mini_player_title));
        // The button shows the pause icon while playing and the play icon after a tap.
        assertEquals(R.drawable.ic_pause, shownResource(activity.findViewById(R.id.mini_player_play_pause)));
        click(R.id.mini_player_play_pause);
        assertEquals(R.drawable.ic_play_big, shownResource(activity.findViewById(R.id.mini_player_play_pause)));
        click(R.id.mini_player_next);
        assertEquals("Night Bus", text(R.id.mini_player_title));
        click(R.id.mini_player_previous);
        assertEquals("Glass Garden", text(R.id.mini_player_title));
        // Next and previous resume playback even after a pause.
        assertTrue(service.isPlaying());
    }

    @Test
    public void newPlaylistTakesTheSongsAndRefusesBlankOrTakenNames() {
        playJamendo(0);
        click(R.id.mini_player_container);
        click(R.id.add_to_playlist_button);
        // Row 0 of the add-to-playlist dialog opens the naming dialog, which then creates Road
        // with the current song.
        row(materialDialog("addToPlaylist").getRecyclerView(), 0).performClick();
        idle();
        MaterialDialog naming = materialDialog("ADD_TO_PLAYLIST");
        naming.getInputEditText().setText("Road");
        naming.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("Road", appPref.playlists.get(0).getName());
        assertTrue(appPref.playlists.get(0).contains(ToolsApplication.jamendoSongs.get(0)));

        // A taken name and a blank name are both refused with an error toast, so only one playlist
        // remains.
        for (String name : new String[]{"Road", "   "}) {
            NewPlaylistDialog.create().show(activity.getSupportFragmentManager(), "NEW");
            MaterialDialog again = materialDialog("NEW");
            again.getInputEditText().setText(name);
            again.getActionButton(DialogAction.POSITIVE).performClick();
            idle();
        }
        assertEquals(1, appPref.playlists.size());
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
