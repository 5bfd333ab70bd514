/*
 * Drives the playback service under Robolectric and checks what it exposes: the queue, cycle mode
 * and favourites kept in appPref, the EventBus events it posts, its notification and home-screen
 * widget, and its reaction to media buttons, noisy audio, focus loss and ringing. It also covers
 * the sleep timer and equalizer reached from the activity's drawer. setUp gives every media source
 * a DURATION-ms track, creates the service and registers the test on the default bus. Most tests
 * call play or send, which make the service call and then idle the main looper so posted work runs
 * before the assertions. Tests that need playback to progress use idleFor, which moves the clock
 * by a track's length or an error offset.
 */
package app.audio.playing;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.AppTest;
import app.audio.MusicActivity;
import app.audio.event.CycleModeEvent;
import app.audio.song.Song;
import app.event.FavUpdateEvent;
import app.radio.lanlevan.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static app.ToolsApplication.appPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback service (J8-J15), the sleep timer and the equalizer (J16), started as the app starts it; Robolectric's MediaPlayer plays
 * whatever it is given for DURATION ms (the host's part).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTest {
    /**
     * Length in ms of every simulated track, 240000 (four minutes); the seek, completion and
     * songs() expectations are all derived from it.
     */
    private static final int DURATION = 240000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every object the default EventBus delivers to onEvent, in arrival order, so tests can
     * inspect the latest or second-latest event.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Built and created once per test in setUp; tests call its methods directly instead of binding
     * to it.
     */
    private AudioService service;

    /**
     * The parameter type is Object, so with EventBus's default event inheritance this subscriber
     * receives every event posted to the default bus.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Zero preparation delay means each track finishes preparing as soon as the looper idles,
        // and completion fires after exactly DURATION ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Registered after the service is created, so events posted during creation are not
        // recorded.
        EventBus.getDefault().register(this);
        lastStartedService();
    }

    /**
     * Builds count distinct songs where song i has id Song.getIdStr(i), name "Song i", tags
     * "Artist i" and its own path; tests match notification and widget text against these names.
     */
    private static ArrayList<Song> songs(int count) {
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Song song = new Song();
            song.idStr = Song.getIdStr(i);
            song.name = "Song " + i;
            song.tags = "Artist " + i;
            song.url = "/music/" + i + ".mp3";
            song.duration = DURATION;
            songs.add(song);
        }
        return songs;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers the action as onStartCommand would receive it from a start request, with start id
     * 1, then idles so the handler's posted work finishes.
     */
    private void send(String action) {
        service.onStartCommand(new Intent(action).setClass(context, AudioService.class), 0, 1);
        idle();
    }

    private void play(List<Song> list, int index) {
        service.playTrack(list, index);
        idle();
    }

    /**
     * Inflates the RemoteViews of the last foreground notification into a real View so its texts
     * and images can be read.
     */
    private View notificationView() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(context, null);
    }

    /**
     * Returns the drawable resource id the ImageView was given, which is how the tests tell a
     * pause icon or a favourite state apart.
     */
    private static int shownResource(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playTrackPlaysAWindowOfTheListFromTheSong() {
        ArrayList<Song> list = songs(250);
        // With 250 songs and index 180, the queue is a 100-song window starting at song 150, so
        // the chosen song sits at queue index 180 - 150 = 30.
        play(list, 180);
        assertEquals(100, appPref.playingQueue.size());
        assertEquals(list.get(150), appPref.playingQueue.get(0));
        assertEquals(30, appPref.currentTrackIndex);
        assertEquals(list.get(180), appPref.getCurrentTrack());
        assertTrue(service.isPlaying());
        assertEquals(list.get(180), appPref.recentPlaylist.songs.get(0));

        // Near the start of the list the window cannot begin before song 0, so index 5 stays 5.
        play(list, 5);
        assertEquals(list.get(0), appPref.playingQueue.get(0));
        assertEquals(5, appPref.currentTrackIndex);

        // An index of -1 is accepted: the whole three-song list is queued and playback still
        // starts.
        play(songs(3), -1);
        assertEquals(3, appPref.playingQueue.size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playPauseNextPreviousAndCycleMode() {
        play(songs(3), 2);
        send(AudioService.ACTION_TOGGLE_PLAYBACK);
        assertFalse(service.isPlaying());
        send(AudioService.ACTION_TOGGLE_PLAYBACK);
        assertTrue(service.isPlaying());

        // From the last of three songs, next wraps to index 0, and previous from index 0 wraps
        // back to 2.
        send(AudioService.ACTION_NEXT_TRACK);
        assertEquals(0, appPref.currentTrackIndex);
        send(AudioService.ACTION_PREVIOUS_TRACK);
        assertEquals(2, appPref.currentTrackIndex);
        assertTrue(service.isPlaying());

        // Each SwitchCycleMode call must both store the new mode and post it as the latest
        // CycleModeEvent; the sequence 1, 2, 0 checks that the third switch comes back to the
        // start.
        for (int mode : new int[]{1, 2, 0}) {
            service.performAction(Action.SwitchCycleMode);
            assertEquals(mode, appPref.cycleMode);
            assertEquals(mode, ((CycleModeEvent) events.get(events.size() - 1)).cycleMode);
        }
    }

    @Test
    public void completionFollowsTheCycleMode() {
        play(songs(3), 2);
        // Idling for one track length lets the last song complete; in normal mode playback wraps
        // to the first song and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(0, appPref.currentTrackIndex);
        assertTrue(service.isPlaying());

        // Repeat replays the same song, so the index stays 0 after a second full track length.
        appPref.cycleMode = AppPrefModes.REPEAT;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(0, appPref.currentTrackIndex);
        assertTrue(service.isPlaying());

        appPref.cycleMode = AppPrefModes.SHUFFLE;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        // Shuffle may pick any song, so only the range of the queue is checked.
        assertTrue(appPref.currentTrackIndex >= 0 && appPref.currentTrackIndex < 3);
        assertTrue(service.isPlaying());
    }

    @Test
    public void errorsSkipUntilEveryQueuedTrackFailed() {
        // Every track reports an error 1 ms into playback, so each idleFor(10) below lets exactly
        // one error fire.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            info.scheduleErrorAtOffset(1, 1, 0);
            return info;
        });
        // In repeat mode an error does not move on: the index stays 0 and playback stops.
        appPref.cycleMode = AppPrefModes.REPEAT;
        play(songs(3), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(0, appPref.currentTrackIndex);
        assertFalse(service.isPlaying());

        appPref.cycleMode = AppPrefModes.NORMAL;
        play(songs(3), 0);
        // In normal mode each error skips to the next song; after three errors all three songs are
        // in currentErrorTrackSet, the index is left on the last one, and the service has stopped
        // without staying in loading.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(2, appPref.currentTrackIndex);
        assertEquals(3, service.currentErrorTrackSet.size());
        assertFalse(service.isPlaying());
        assertFalse(service.isLoading());
    }

    @Test
    public void favouriteToggleUpdatesPlaylistEventAndNotification() {
        ArrayList<Song> list = songs(2);
        play(list, 1);
        // Before the song is a favourite, the notification's fav button shows fav_noti.
        assertEquals(R.drawable.fav_noti, shownResource(notificationView(), R.id.fav));

        send(AudioService.ACTION_FAV_TRACK);
        assertTrue(appPref.favPlaylist.contains(list.get(1)));
        // The FavUpdateEvent is the second-latest event because another event is posted after it
        // during the same toggle.
        assertTrue(events.get(events.size() - 2) instanceof FavUpdateEvent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The updated notification is re-posted through NotificationManager under id 999 rather
        // than as a new foreground notification, so it is read from there.
        View view = shadowOf(manager).getNotification(999).contentView.apply(context, null);
        assertNotEquals(R.drawable.fav_noti, shownResource(view, R.id.fav));

        // A second toggle removes the song from the favourites again.
        send(AudioService.ACTION_FAV_TRACK);
        assertFalse(appPref.favPlaylist.contains(list.get(1)));
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsDriveTheService() {
        play(songs(2), 1);
        View view = notificationView();
        assertEquals("Song 1", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Artist 1", ((TextView) view.findViewById(R.id.artist)).getText().toString());
        assertEquals(R.drawable.ic_pause, shownResource(view, R.id.play_pause));
        assertEquals(R.drawable.ic_fallback_cover, shownResource(view, R.id.cover));

        // Clicking a notification button fires its pending intent, which must start the service
        // with the matching action.
        view.findViewById(R.id.next).performClick();
        Intent next = lastStartedService();
        assertEquals(AudioService.ACTION_NEXT_TRACK, next.getAction());

        // Closing the notification pauses, leaves the foreground state and removes notification
        // 999 altogether.
        send(AudioService.ACTION_CLOSE_NOTIFICATION);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(999));
    }

    @Test
    public void seekGoesToThousandthsOfTheTrack() {
        play(songs(1), 0);
        // Progress is given in thousandths of the track: 250 of 240000 ms is 60000 ms, a quarter
        // of DURATION.
        service.seekToProgress(250);
        idle();
        assertEquals(DURATION / 4, service.getPosition());
    }

    @Test
    public void mediaButtonsSendTheServiceItsActionsAndADoublePressSkips() {
        // Advances Robolectric's clock before the first press; press timing matters for the
        // headset-hook checks.
        SystemClock.sleep(1000);
        // Each key's expected action pairs by index with keys below: the first hook press toggles,
        // the second hook press straight after it skips to the next track.
        String[] expected = {AudioService.ACTION_NEXT_TRACK, AudioService.ACTION_PREVIOUS_TRACK,
                AudioService.ACTION_TOGGLE_PLAYBACK, AudioService.ACTION_NEXT_TRACK, AudioService.ACTION_TOGGLE_PLAYBACK};
        int[] keys = {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE};
        for (int i = 0; i < keys.length; i++) {
            // The fifth press comes 700 ms after the fourth and is expected to toggle, not skip.
            if (i == 4) SystemClock.sleep(700);
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
            context.sendBroadcast(button);
            idle();
            Intent started = lastStartedService();
            assertEquals(expected[i], started.getAction());
        }
    }

    @Test
    public void becomingNoisyRingingAndAudioFocusLossPause() {
        play(songs(1), 0);
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(service.isPlaying());

        play(songs(1), 0);
        // Simulates the system taking audio focus away by calling the listener the service gave in
        // its last focus request.
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(service.isPlaying());

        // A 5000 ms preparation delay keeps the next track in the loading state long enough for
        // the ringing call to arrive before it is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 5000));
        service.playTrack();
        idle();
        assertTrue(service.isLoading());
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // 6000 ms passes the preparation delay, so the check shows the call stopped both loading
        // and playback rather than the track merely still preparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertFalse(service.isLoading());
        assertFalse(service.isPlaying());
    }

    /**
     * The home screen's part: it hands a provider's views to each of its placed widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Shadows the provider-wide updateAppWidget and forwards it to the per-id overload for
         * each widget placed for that provider, so getViewFor in the widget test sees the views
         * the app pushes.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = WidgetHost.class)
    public void widgetShowsTheSongAndItsButtonsDriveTheService() {
        int widget = shadowOf(AppWidgetManager.getInstance(context))
                .createWidget(MusicWidget.class, R.layout.notification_expanded);
        play(songs(2), 0);
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget);
        assertEquals("Song 0", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.ic_pause, shownResource(view, R.id.play_pause));
        // The close button shared with the notification layout must be hidden on the widget.
        assertEquals(View.GONE, view.findViewById(R.id.close).getVisibility());

        view.findViewById(R.id.play_pause).performClick();
        Intent toggle = lastStartedService();
        assertEquals(AudioService.ACTION_TOGGLE_PLAYBACK, toggle.getAction());
    }

    /**
     * Selects a drawer menu item as a tap would, then idles 200 ms so the item's posted work, such
     * as showing a dialog, runs.
     */
    private static void drawerItem(MusicActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Opens the sleep-timer dialog from the drawer and returns the dialog held by the fragment
     * tagged SET_SLEEP_TIMER.
     */
    private static MaterialDialog sleepTimerDialog(MusicActivity activity) {
        drawerItem(activity, R.id.action_sleep_timer);
        return (MaterialDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SET_SLEEP_TIMER")).getDialog();
    }

    @Test
    public void sleepTimerSetsAnAlarmThatClosesPlaybackAndCanBeCancelled() {
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        MaterialDialog dialog = sleepTimerDialog(activity);
        // The dialog offers 30 minutes by default; entering 10 must schedule the alarm 10 x 60000
        // = 600000 ms after the current elapsed time.
        assertEquals("30", dialog.getInputEditText().getText().toString());
        dialog.getInputEditText().setText("10");
        long now = SystemClock.elapsedRealtime();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(now + 600000, alarm.getTriggerAtMs());
        // The trigger time is also kept in appPref, and the alarm's pending intent targets
        // AudioService with the close action, so the timer ends playback the same way the
        // notification's close button does.
        assertEquals(alarm.getTriggerAtMs(), appPref.nextSleepTimerElapsedRealTime);
        Intent close = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AudioService.ACTION_CLOSE_NOTIFICATION, close.getAction());
        assertEquals(AudioService.class.getName(), close.getComponent().getClassName());
        // Commits the pending fragment transactions before the dialog is opened a second time.
        activity.getSupportFragmentManager().executePendingTransactions();

        dialog = sleepTimerDialog(activity);
        // The neutral button cancels the timer: no alarm remains and the stored trigger time
        // becomes -1.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(-1, appPref.nextSleepTimerElapsedRealTime);
    }

    @Test
    public void equalizerOpensTheSystemPanelForTheMusicSessionOrSaysThereIsNone() {
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        drawerItem(activity, R.id.action_equalizer);
        // With nothing installed to handle the effect panel intent, the equalizer item only shows
        // the no_equalizer toast.
        assertEquals(context.getString(R.string.no_equalizer), ShadowToast.getTextOfLatestToast());

        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo equalizer = new ResolveInfo();
        equalizer.activityInfo = new ActivityInfo();
        equalizer.activityInfo.packageName = "com.example.equalizer";
        equalizer.activityInfo.name = "Equalizer";
        // Registers an activity that resolves the standard audio-effect panel intent, so the
        // second tap must start it for result with the service's audio session id.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(panel, equalizer);
        drawerItem(activity, R.id.action_equalizer);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
        assertEquals(service.getAudioSessionId(), started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }

    /**
     * AppPref's cycle modes.
     */
    private static final class AppPrefModes {
        /**
         * Named aliases for AppPref's cycle-mode constants, used when a test sets
         * appPref.cycleMode directly.
         */
        static final int NORMAL = app.setting.AppPref.CYCLE_NORMAL;
        static final int REPEAT = app.setting.AppPref.CYCLE_REPEAT;
        static final int SHUFFLE = app.setting.AppPref.CYCLE_SHUFFLE;
    }
}
