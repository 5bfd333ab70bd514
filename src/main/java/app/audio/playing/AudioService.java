/*
 * Runs background audio playback for a play queue shared through ToolsApplication.appPref, sending
 * each song either to an Android MediaPlayer or to an ExoPlayer HLS player as playByExoPlayer
 * decides. Requests come in as start intents from the notification buttons, through performAction,
 * or through playTrack(list, index), and every track change ends in playTrack, which plays the
 * song at currentTrackIndex. Player callbacks for prepare, completion and error move that index by
 * cycle mode and call playTrack again. updatePlayingState pushes each change to the ongoing
 * notification, home-screen widgets, audio focus and an EventBus event. Per-player initialized and
 * loading flags decide which calls a player accepts, and the static sInstance lets other classes
 * reach the live service between onCreate and onDestroy.
 */
package app.audio.playing;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import app.ToolsApplication;
import app.audio.MusicActivity;
import app.audio.event.CycleModeEvent;
import app.audio.event.PlayingRadioEvent;
import app.audio.song.Song;
import app.event.FavUpdateEvent;
import app.jamendo.JamendoUtil;
import app.radio.lanlevan.R;
import app.setting.AppPref;
import app.util.CommonToast;
import app.util.HttpTool;
import app.util.IconUtil;
import app.util.LogUtil;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Implements the MediaPlayer listeners itself so getNewMediaPlayer can register this one object
 * for completion, error, buffering and prepare callbacks; the ExoPlayer side uses an anonymous
 * listener that feeds the same onCompletion and skip logic.
 */
public final class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SharedPreferences.OnSharedPreferenceChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {
    public static final String ACTION_CLOSE_NOTIFICATION = "app.radio.action.CLOSE_NOTIFICATION";
    public static final String ACTION_FAV_TRACK = "app.radio.action.FAV_TRACK";
    public static final String ACTION_INIT = "app.radio.action.INIT";
    public static final String ACTION_MUSIC_PLAY_STATE_CHANGE = "app.radio.play.state.change";
    public static final String ACTION_NEXT_TRACK = "app.radio.action.NEXT_TRACK";
    public static final String ACTION_PLAY_LIST = "app.radio.action.PLAY_LIST";
    public static final String ACTION_PLAY_SINGLE = "app.radio.action.PLAY_SINGLE";
    public static final String ACTION_PREVIOUS_TRACK = "app.radio.action.PREVIOUS_TRACK";
    public static final String ACTION_TOGGLE_PLAYBACK = "app.radio.action.TOGGLE_PLAYBACK";
    public static final String NOTIFICATION_CANCEL_ACTION = "app.radio.NOTIFICATION_CANCEL_ACTION";
    private static final String NOTIFICATION_CHANNEL_ID = "app.radio.lanlevan";
    private static final int NOTIFICATION_ID = 999;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service is alive;
     * playTrack(list, index) does nothing when it is null.
     */
    public static AudioService sInstance;
    private static final Object[] sWait = new Object[0];
    /**
     * Playback position in milliseconds, saved by pause just before ExoPlayer.stop drops the
     * loaded source; pauseToPlay rebuilds the source and seeks back to it.
     */
    private long currentPosition;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer exoPlayer;
    /**
     * Lets only one cover download run at a time in loadImage; it is cleared from the image
     * loader's callbacks, hence volatile.
     */
    private volatile boolean loadingImage;
    private AudioManager mAudioManager;
    private boolean mDuckedLoss;
    private MediaPlayer mMediaPlayer;
    /**
     * Each player has an initialized and a loading flag: loading is true while preparation is
     * under way, initialized once a source is ready. pause, pauseToPlay and seekToProgress only
     * touch a player whose flags show it initialized and not loading.
     */
    private boolean mMediaPlayerIsInitialized = false;
    private boolean exoPlayerIsInitialized = false;
    private boolean mMediaPlayerIsLoading = false;
    private boolean exoPlayerIsLoading = false;
    private NotificationManager mNotificationManager;
    public Receiver mReceiver;
    TelephonyManager mTelephonyManager;
    /**
     * Holds idStr values, so a track that fails twice counts once; init and initByPref replace it
     * with an empty set whenever the queue is set.
     */
    public Set<String> currentErrorTrackSet = new HashSet<>();
    /**
     * Set to true each time createNotification builds a notification, and set to false by the
     * close button or by the user dismissing it (NOTIFICATION_CANCEL_ACTION); loadImage re-posts
     * the notification with a new cover only while it is true.
     */
    private volatile boolean notificationShowing;
    /**
     * Registered for screen-on broadcasts by registerApplicationReceiver and unregistered first
     * thing in onDestroy.
     */
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Reacts only while the playback notification is showing.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && AudioService.this.notificationShowing) {
                updateLockScreen();
            }
        }

        private void updateLockScreen() {
            boolean showLockScreen = ToolsApplication.appPref.showLockScreen;
        }
    };
    /**
     * Created during field initialization of the service, which Android builds on the main thread,
     * so work posted here from image loader callbacks runs on the main thread.
     */
    private Handler handler = new Handler();

    public AudioService() {
    }

    /**
     * Returns the song's stored URL unchanged; playTrack and pauseToPlay call it on a worker
     * thread.
     */
    private String getM3uUrl(final Song song) {
        LogUtil.log("get track:"+song.id);
        return song.url;
    }

    /**
     * playWhenReady is set before any source exists, so every later prepare starts sound as soon
     * as enough is buffered, with no separate start call.
     */
    private SimpleExoPlayer getNewExoPlayer() {
        SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(this).build();
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.addListener(new Player.EventListener() {
            public void onIsPlayingChanged(boolean isPlaying) {
                updatePlayingState(1);
            }

            public void onLoadingChanged(boolean isLoading) {
                updatePlayingState(1);
            }

            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            }

            // Flags are cleared and the stopped state is drawn before the skip below, so the
            // notification reflects the failure even if another track is started right away.
            public void onPlayerError(ExoPlaybackException error) {
                error.printStackTrace();
                resetExoPlayState();
                AudioService.this.currentErrorTrackSet.add(ToolsApplication.appPref.getCurrentTrack().idStr);
                // The error rule skips forward unless cycle mode is repeat. It stops once the
                // number of distinct failed ids reaches the queue size, so a queue where every
                // track fails ends up stopped instead of cycling through it forever.
                if (ToolsApplication.appPref.cycleMode != AppPref.CYCLE_REPEAT
                        && AudioService.this.currentErrorTrackSet.size() != ToolsApplication.appPref.playingQueue.size())
                    shiftToNextOrPrevious(1);
                updatePlayingState(1);
            }

            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The ended state is routed into onCompletion with a null player. ExoPlayer then
                // advances the queue under the same cycle-mode rules as MediaPlayer.
                if (playbackState == Player.STATE_ENDED)
                    onCompletion(null);
            }

            public void onPositionDiscontinuity(int reason) {
            }

            public void onRepeatModeChanged(int repeatMode) {
            }

            public void onSeekProcessed() {
            }

            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
            }

            // Track changes refresh the notification and widgets like the other state changes.
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                updatePlayingState(1);
            }

        });
        return exoPlayer;
    }

    /**
     * STREAM_MUSIC matches the stream used when audio focus is requested in updatePlayingState.
     */
    private MediaPlayer getNewMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        return mediaPlayer;
    }

    /**
     * At startup widgets are redrawn only when MusicWidget.sEnabled is true after checkEnabled has
     * run.
     */
    private void initWidgets() {
        MusicWidget.checkEnabled(this, AppWidgetManager.getInstance(this));
        if (MusicWidget.sEnabled)
            updateWidgets();
    }

    /**
     * Returns a cover at once only when ToolsApplication.imageCache has it; otherwise it starts
     * one asynchronous 192×192 load and returns null, so callers first draw the fallback cover.
     * When the load finishes, the bitmap is cached, the notification is re-posted on the main
     * thread if it is showing, and widgets are refreshed, so the cover appears afterwards without
     * another call.
     */
    private Bitmap loadImage(Song song) {

        if (song == null)
            return null;
        // The same string is used as the cache key and as the load URI: the favicon for Jamendo
        // songs, AppImageDownloader.PREFIX_AUDIO plus the stream URL for the rest.
        String imageUri = song.favicon;
        if(song.isJamendo()) {
            imageUri = song.favicon;
        } else {
            imageUri = AppImageDownloader.PREFIX_AUDIO + song.url;
        }
        Bitmap bitmap = ToolsApplication.imageCache.get(imageUri);
        if (bitmap != null) {
            return  bitmap;
        }
        // While a load is running, this call returns null instead of starting a second request.
        if (loadingImage)
            return null;
        loadingImage = true;
        ImageSize imageSize = new ImageSize(192, 192);
        ImageLoader.getInstance().loadImage(imageUri, imageSize, new ImageLoadingListener() {



            @Override
            public void onLoadingCancelled(String s, View view) {
                loadingImage = false;
            }

            @Override
            public void onLoadingComplete(final String imageUri, View view, final Bitmap bitmap) {
                // Cached under the URI the loader reports, which is the key loadImage looks up.
                ToolsApplication.imageCache.put(imageUri, bitmap);
                if (notificationShowing)
                    handler.post(new Runnable() {
                        public void run() {
                            mNotificationManager.notify(NOTIFICATION_ID, createNotification(ToolsApplication.appPref.getCurrentTrack(), bitmap));
                        }
                    });
                updateWidgets();
                loadingImage = false;
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failreason) {
                loadingImage = false;
            }

            @Override
            public void onLoadingStarted(String s, View view) {
            }
        });

        return null;
    }

    /**
     * For ExoPlayer it saves the position and stops, which discards the source, while MediaPlayer
     * is paused in place. In both cases updatePlayingState(0) re-posts the notification with the
     * play icon without calling startForeground.
     */
    private void pause() {
        LogUtil.log("pause");
        // Does nothing when there is no current track, when it has no URL, or when the chosen
        // player is still loading or not ready.
        if (ToolsApplication.appPref.getCurrentTrack() != null && ToolsApplication.appPref.getCurrentTrack().url != null) {

            if (playByExoPlayer(ToolsApplication.appPref.getCurrentTrack())) {
                if (exoPlayerIsInitialized && !exoPlayerIsLoading) {
                    currentPosition = exoPlayer.getCurrentPosition();
                    exoPlayer.stop();
                    updatePlayingState(0);
                }
            } else {
                if (mMediaPlayerIsInitialized && !mMediaPlayerIsLoading) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        updatePlayingState(0);
                    }
                }
            }
        }
    }

    /**
     * Resumes after pause. For ExoPlayer it fetches the stream URL again on a worker thread, then
     * on the main thread prepares it anew and seeks to the position pause saved. For MediaPlayer
     * it restarts the paused player in place.
     */
    private void pauseToPlay() {
        LogUtil.log("pause to play");
        if (ToolsApplication.appPref.getCurrentTrack() != null && ToolsApplication.appPref.getCurrentTrack().url != null) {
            if (playByExoPlayer(ToolsApplication.appPref.getCurrentTrack())) {
                if (exoPlayerIsInitialized && !exoPlayerIsLoading) {
                    exoPlayer.setPlayWhenReady(true);
                    new Thread(() -> {
                        try {
                            String m3uUrl = getM3uUrl(ToolsApplication.appPref.getCurrentTrack());
                            Handler handler = new Handler(Looper.getMainLooper());
                            // The player is touched only on the main looper; the worker thread
                            // does only the URL lookup.
                            handler.post(() -> {
                                playTrackByExoPlayer(m3uUrl);
                                exoPlayer.seekTo(currentPosition);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            } else {
                if (mMediaPlayerIsInitialized && !mMediaPlayerIsLoading && !mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                    updatePlayingState(1);
                }
            }
        }
    }

    /**
     * Decides which player a song goes to. Every method that checks the per-player flags calls it
     * first with the same song, so all of them look at the same player. It reads song.url, so the
     * song must have a URL.
     */
    private static boolean playByExoPlayer(Song song) {


        if (song.url.contains("jamendo")) {
            return false;
        }
        if (song.url.startsWith("http")) {
        }
        return false;
    }

    /**
     * Marks the player uninitialized first so calls made during the switch are ignored.
     * ExoPlayer.prepare returns immediately, so the loading flag is raised only around that call
     * and initialized becomes true before buffering ends. On any exception the state is reset, an
     * error toast shows, and CheckInternetPlayNextTask skips ahead only when the network answers.
     */
    private void playTrackByExoPlayer(final String m3uUrl) {
        exoPlayerIsInitialized = false;
        try {
            LogUtil.log("play url by exo:" + m3uUrl);
            // The HTTP data source factory is built on first use and reused for every later
            // stream.
            if (dataSourceFactory == null)
                dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "RadioMusicPlayer"));
            HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(m3uUrl));
            exoPlayerIsLoading = true;
            exoPlayer.prepare(hlsMediaSource);
            exoPlayerIsInitialized = true;
            exoPlayerIsLoading = false;
            updatePlayingState(1);
            Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mMediaPlayer.getAudioSessionId());
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            sendBroadcast(intent);
        } catch (Exception e) {
            resetExoPlayState();
            CommonToast.error("ERROR");
            new CheckInternetPlayNextTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Starts asynchronous preparation; sound begins only in onPrepared. reset() first returns the
     * MediaPlayer to its idle state, which setDataSource requires whatever state the previous
     * track left it in. If setDataSource or prepareAsync throws, the flags are cleared, an error
     * toast shows, and the next track is tried only when a ping succeeds.
     */
    private void playTrackByMediaPlayer(final String url) {
        mMediaPlayerIsInitialized = false;
        try {
            LogUtil.log("play url by media player:" + url);
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
            // Raised after prepareAsync so that updatePlayingState(1) below draws the waiting icon
            // and takes foreground while buffering; onPrepared or onError clears it.
            mMediaPlayerIsLoading = true;
            updatePlayingState(1);
            // Lets equalizer apps listening for this broadcast attach to the new track's audio
            // session.
            Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mMediaPlayer.getAudioSessionId());
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            sendBroadcast(intent);

        } catch (Exception e) {
            resetMediaPlayState();
            CommonToast.error("ERROR");
            new CheckInternetPlayNextTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * pos 1 moves forward and pos -1 backward, both wrapping around the queue, and shuffle mode
     * picks a random index for either direction. Repeat mode still steps, unlike onCompletion. Any
     * other pos leaves the index alone and just restarts the current track. Example: in a queue of
     * 5, index 4 with pos 1 gives 0, and index 0 with pos -1 gives 4.
     */
    private void shiftToNextOrPrevious(int pos) {
        if (pos == 1) {
            if (ToolsApplication.appPref.cycleMode == AppPref.CYCLE_SHUFFLE) {
                Random random = new Random();
                try {
                    // nextInt throws for an empty queue (bound 0), which the catch turns into
                    // index 0; playTrack then returns early because the queue is empty.
                    ToolsApplication.appPref.currentTrackIndex = random.nextInt(
                            ToolsApplication.appPref.playingQueue.size());
                } catch (Exception e) {
                    ToolsApplication.appPref.currentTrackIndex = 0;
                }
            } else {
                ToolsApplication.appPref.currentTrackIndex = ToolsApplication.appPref.currentTrackIndex + 1;
                if (ToolsApplication.appPref.currentTrackIndex >= ToolsApplication.appPref.playingQueue.size()) {
                    ToolsApplication.appPref.currentTrackIndex = 0;
                }
            }
        } else if (pos == -1) {
            if (ToolsApplication.appPref.cycleMode == AppPref.CYCLE_SHUFFLE) {
                Random random = new Random();
                try {
                    ToolsApplication.appPref.currentTrackIndex = random.nextInt(
                            ToolsApplication.appPref.playingQueue.size());
                } catch (Exception e) {
                    ToolsApplication.appPref.currentTrackIndex = 0;
                }
            } else {
                ToolsApplication.appPref.currentTrackIndex = ToolsApplication.appPref.currentTrackIndex - 1;
                if (ToolsApplication.appPref.currentTrackIndex < 0) {
                    ToolsApplication.appPref.currentTrackIndex = ToolsApplication.appPref.playingQueue.size() - 1;
                }
            }
        }
        // Called in every case, even when the index did not change.
        playTrack();
    }


    /**
     * 1 means playing or loading: the notification is posted through startForeground and music
     * audio focus is requested. 0 means stopped or paused: the notification is only re-posted. In
     * every case, other values included, listeners get a PlayingRadioEvent and widgets are
     * redrawn.
     */
    private void updatePlayingState(int playing) {


        if (playing == 1) {
            updateNotification();
            // This service is the focus listener, so onAudioFocusChange pauses playback when focus
            // is lost.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        } else if (playing == 0) {
            Notification notification = createNotification(ToolsApplication.appPref.getCurrentTrack());
            if (notification != null)
                mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
        EventBus.getDefault().post(new PlayingRadioEvent(ToolsApplication.appPref.getCurrentTrack()));
        updateWidgets();
    }

    /**
     * Any exception from the widget update is swallowed, so a widget failure never reaches the
     * playback code.
     */
    private void updateWidgets() {
        try{
            MusicWidget.updateWidget(this, AppWidgetManager.getInstance(this),
                    ToolsApplication.appPref.getCurrentTrack(), isLoading(), isPlaying());
        } catch (Exception e){
        }

    }

    /**
     * Builds with whatever cover loadImage has at hand, starting a cover load when it has none.
     */
    @SuppressLint("NewApi")
    public Notification createNotification(Song song) {
        return createNotification(song, loadImage(song));
    }

    /**
     * Used when a call comes in while a track is still preparing. The flags are cleared and the
     * stopped notification is posted before the players are touched. reset() returns the
     * MediaPlayer to idle and drops a pending preparation. Failures from the players are only
     * printed.
     */
    public void forceResetPlayState() {
        mMediaPlayerIsInitialized = false;
        exoPlayerIsInitialized = false;
        mMediaPlayerIsLoading = false;
        exoPlayerIsLoading = false;
        updatePlayingState(0);
        try {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.reset();
            if (exoPlayer.isPlaying())
                exoPlayer.stop(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cover of the current track, or null until it is in the cache.
     */
    public Bitmap getBitmap() {
        return loadImage(ToolsApplication.appPref.getCurrentTrack());
    }

    /**
     * Always the MediaPlayer's audio session id.
     */
    public int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }

    /**
     * Position in milliseconds of whichever player the current song uses, or 0 when there is no
     * song, no URL, or the player is not ready.
     */
    public int getPosition() {
        Song song = ToolsApplication.appPref.getCurrentTrack();

        if (song != null && song.url != null) {

            if (playByExoPlayer(song)) {
                if (exoPlayerIsInitialized && !exoPlayerIsLoading) {
                    return (int) exoPlayer.getCurrentPosition();
                }
                return 0;
            }
            if (mMediaPlayerIsInitialized) {
                return mMediaPlayer.getCurrentPosition();
            }
        }
        return 0;
    }

    /**
     * Replaces the shared queue with list's elements and selects pos, falling back to 0 when pos
     * is outside the list. A null or empty list leaves the queue, index and error set as they
     * were. It does not start playback; playTrack(list, index) follows it with
     * performAction(PlayList).
     */
    public void init(List<Song> list, int pos) {
        if (list != null && !list.isEmpty()) {
            ToolsApplication.appPref.playingQueue.clear();
            ToolsApplication.appPref.playingQueue.addAll(list);
            ToolsApplication.appPref.currentTrackIndex = pos;
            if (ToolsApplication.appPref.currentTrackIndex < 0
                    || ToolsApplication.appPref.currentTrackIndex >= ToolsApplication.appPref.playingQueue.size()) {
                ToolsApplication.appPref.currentTrackIndex = 0;
            }

            currentErrorTrackSet = new HashSet<>();
        }
    }

    /**
     * Runs at service creation: it starts a fresh error set and, when a queue was saved, resets a
     * stored index that no longer fits it to 0.
     */
    public void initByPref() {
        currentErrorTrackSet = new HashSet<>();
        if (ToolsApplication.appPref.playingQueue == null
                || ToolsApplication.appPref.playingQueue.isEmpty()) {
            return;
        }
        if (ToolsApplication.appPref.currentTrackIndex < 0
                || ToolsApplication.appPref.currentTrackIndex >= ToolsApplication.appPref.playingQueue.size()) {
            ToolsApplication.appPref.currentTrackIndex = 0;
        }
    }

    /**
     * Reflects the MediaPlayer loading flag; createNotification and the widgets use it to show the
     * waiting icon.
     */
    public boolean isLoading() {
        return mMediaPlayerIsLoading ;
    }

    /**
     * True when either player is producing sound; a player that is still preparing counts as not
     * playing.
     */
    public boolean isPlaying() {
        return (mMediaPlayer != null && mMediaPlayer.isPlaying())
                || (exoPlayer != null && exoPlayer.isPlaying());
    }

    /**
     * Binding is not supported; clients use start intents, performAction or sInstance.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Any loss of focus, permanent or transient, pauses playback. Ducking and regaining focus
     * leave playback as it is, so nothing resumes on its own after a pause.
     */
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                mDuckedLoss = false;
                pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                if (mDuckedLoss)
                    mDuckedLoss = false;
                break;

            default:
                break;
        }
    }

    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    /**
     * How the next track is picked depends on cycle mode. Shuffle picks at random, and the same
     * index can come up again. Normal advances and wraps to 0 after the last track. Repeat leaves
     * the index unchanged, so the same track plays again.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        // mediaPlayer is not read, which lets the ExoPlayer listener call this with null when its
        // stream ends.
        if (ToolsApplication.appPref.cycleMode == AppPref.CYCLE_SHUFFLE) {
            Random random = new Random();
            try {
                ToolsApplication.appPref.currentTrackIndex = random.nextInt(ToolsApplication.appPref.playingQueue.size());
            } catch (Exception e) {
                ToolsApplication.appPref.currentTrackIndex = 0;
            }

        } else {
            if (ToolsApplication.appPref.cycleMode == AppPref.CYCLE_NORMAL) {
                ToolsApplication.appPref.currentTrackIndex = ToolsApplication.appPref.currentTrackIndex + 1;
                // After the last track the increment gives size and wraps to 0; with 3 tracks,
                // index 2 goes to 0.
                if (ToolsApplication.appPref.currentTrackIndex == ToolsApplication.appPref.playingQueue.size()) {
                ToolsApplication.appPref.currentTrackIndex = 0;
                }
            }
        }
        playTrack();
    }

    /**
     * The saved queue index is checked before any player exists, and both players are built before
     * the receivers are registered, because their broadcasts call pause.
     */
    public void onCreate() {
        super.onCreate();
        initByPref();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        mMediaPlayer = getNewMediaPlayer();
        exoPlayer = getNewExoPlayer();

        mReceiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter();
        // Headphone unplug and phone-call state changes both reach Receiver, which pauses
        // playback.
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);
        sInstance = this;
        initWidgets();
        registerApplicationReceiver();

        // From Android 8.0 notifications need a channel; low importance keeps the ongoing player
        // notification from making a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        "Radio Player", NotificationManager.IMPORTANCE_LOW);

                // Configure the notification channel.
                channel.setLightColor(Color.BLUE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removing mReceiver is wrapped because unregisterReceiver throws IllegalArgumentException for
     * a receiver that is not registered. Both players are released only after the receivers are
     * gone.
     */
    public void onDestroy() {
        unregisterReceiver(screenOnReceiver);
        sInstance = null;
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Pairs with the registerMediaButton call made on each start command.
        MediaButtonReceiver.unregisterMediaButton(this);
        mMediaPlayer.release();
        exoPlayer.release();
        super.onDestroy();
    }

    /**
     * Called by MediaPlayer and, with a null player, by playTrack when no stream URL was found.
     * Returning true tells MediaPlayer the error is handled, so it does not also call
     * onCompletion, which would advance the queue a second time.
     */
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        resetMediaPlayState();
        this.currentErrorTrackSet.add(ToolsApplication.appPref.getCurrentTrack().idStr);
        // This is the same skip rule as the ExoPlayer error path: repeat mode stays on the failed
        // track, and skipping stops once every queued track has failed.
        if (ToolsApplication.appPref.cycleMode != AppPref.CYCLE_REPEAT
                && this.currentErrorTrackSet.size() != ToolsApplication.appPref.playingQueue.size()) {
            shiftToNextOrPrevious(1);
        }
        return true;
    }

    /**
     * prepareAsync has finished: the player is marked ready, sound starts, and
     * updatePlayingState(1) moves the service into the foreground with the pause icon.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        mMediaPlayerIsInitialized = true;
        mMediaPlayerIsLoading = false;
        mMediaPlayer.start();
        updatePlayingState(1);
        ToolsApplication.appPref.recentPlaylist.add(ToolsApplication.appPref.getCurrentTrack());
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Entry point for notification buttons and other start intents. START_NOT_STICKY means the
     * system does not recreate the service with a null intent after killing it, and a null intent
     * does nothing here anyway. Media buttons are registered again on every non-null intent,
     * whatever its action.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_PLAY_SINGLE.equals(action)) {
                playTrack();
            } else if (ACTION_PLAY_LIST.equals(action)) {
                playTrack();
            } else if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
                playPause();
            } else if (ACTION_NEXT_TRACK.equals(action)) {
                shiftToNextOrPrevious(1);
            } else if (ACTION_PREVIOUS_TRACK.equals(action)) {
                shiftToNextOrPrevious(-1);
            } else if (ACTION_CLOSE_NOTIFICATION.equals(action)) {
                pause();
                stopForeground(true);
                mNotificationManager.cancel(NOTIFICATION_ID);
                notificationShowing = false;
            } else if (NOTIFICATION_CANCEL_ACTION.equals(action)) {
                notificationShowing = false;
            } else if (ACTION_FAV_TRACK.equals(action)) {

                // Toggles the current song in favPlaylist, using the list's equality checks, and
                // posts FavUpdateEvent. The notification is then re-posted so its heart icon
                // changes; that runs even when there is no current song.
                Song song = ToolsApplication.appPref.getCurrentTrack();
                if(song != null) {
                    if (ToolsApplication.appPref.favPlaylist.contains(song)) {
                        ToolsApplication.appPref.favPlaylist.remove(song);
                    } else {
                        ToolsApplication.appPref.favPlaylist.add(song);
                    }
                    EventBus.getDefault().post(new FavUpdateEvent());
                }

                updatePlayingState(0);

            }
            MediaButtonReceiver.registerMediaButton(this);
        }
        return START_NOT_STICKY;
    }

    /**
     * The in-process counterpart of onStartCommand. Any exception from the chosen action is
     * printed and swallowed. ShiftToTrack plays whatever currentTrackIndex holds, so the index
     * must be set first, for example with init(int).
     */
    public void performAction(Action action) {
        try {
            switch (action) {
                case PlaySingle:
                case PlayList:
                    playTrack();
                    break;
                case PlayPause:
                    playPause();
                    break;
                case NextTrack:
                    shiftToNextOrPrevious(1);
                    break;
                case PreviousTrack:
                    shiftToNextOrPrevious(-1);
                    break;
                case ShiftToTrack:
                    playTrack();
                    break;
                case SwitchCycleMode:
                    switchCycleMode();
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns while the chosen player is loading, so repeated taps during buffering cannot start a
     * second load. With a ready source it switches between pause and pauseToPlay according to
     * isPlaying; otherwise it starts the current track from scratch with playTrack.
     */
    public void playPause() {
        Song song = ToolsApplication.appPref.getCurrentTrack();
        LogUtil.log("play pause");
        if (song == null || song.url == null) {
            return;
        }
        if (playByExoPlayer(song)) {
            if (exoPlayerIsLoading) {
                return;
            }
            if (exoPlayerIsInitialized) {
                LogUtil.log("exo play pause:"+isPlaying());
                if (isPlaying()) {
                    pause();
                } else {
                    pauseToPlay();
                }
            } else {
                playTrack();
            }
        } else {
            if (mMediaPlayerIsLoading) {
                return;
            }
            if (mMediaPlayerIsInitialized) {
                LogUtil.log("media play pause:"+isPlaying());
                if (isPlaying()) {
                    pause();
                } else {
                    pauseToPlay();
                }
            } else {
                playTrack();
            }
        }
    }

    /**
     * Plays the track at currentTrackIndex, stopping whatever is sounding first. An index at or
     * past the end is reset to 0, while a negative index must already have been clamped by init,
     * init(int) or initByPref. ExoPlayer songs resolve their stream URL on a worker thread and
     * return to the main looper to prepare it; MediaPlayer songs prepare from a downloaded file or
     * the song URL.
     */
    public void playTrack() {
        if (mMediaPlayer == null) {
            return;
        }

        if (ToolsApplication.appPref.playingQueue == null
                || ToolsApplication.appPref.playingQueue.isEmpty()) {
            return;
        }
        // Cleared before the switch so pause, seek and position calls ignore the old track while
        // the new one loads.
        mMediaPlayerIsInitialized = false;
        if (isPlaying()) {
            playerStop();
        }
        if (ToolsApplication.appPref.currentTrackIndex >= ToolsApplication.appPref.playingQueue.size()) {
            ToolsApplication.appPref.currentTrackIndex = 0;
        }

        final Song song = ToolsApplication.appPref.playingQueue.get(ToolsApplication.appPref.currentTrackIndex);
        // Recorded as soon as playback is requested, before it is known whether the stream works.
        ToolsApplication.appPref.recentPlaylist.add(song);
        if (playByExoPlayer(song)) {
            new Thread(() -> {
                String url = getM3uUrl(song);
                // An empty URL is reported through onError on the main thread, so it follows the
                // same skip rules as a MediaPlayer failure.
                if (TextUtils.isEmpty(url)) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        onError(null, 0, 0);
                    });
                    return;
                }
                LogUtil.log("got m3u:"+url);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    playTrackByExoPlayer(url);
                });
            }).start();
        } else {
            // play downloaded jamendo music
            if (song.downloaded()) {
                playTrackByMediaPlayer(JamendoUtil.getDownloadSongPath(song));
                LogUtil.log("play downloaded song:"+JamendoUtil.getDownloadSongPath(song));
            } else {
                playTrackByMediaPlayer(song.url);
            }
        }

    }

    /**
     * Starts a new queue from songList at playTracksIndex, and -1 picks a random start. Lists
     * longer than AppPref.QueueSizeMax are cut to a window that holds the chosen song. With a
     * maximum of 100, 250 songs and index 180 give end min(280, 250) = 250 and start 150, so songs
     * 150..249 stay and the song sits at 30; index 40 keeps songs 0..99. indexOf then finds the
     * first entry equal to the song.
     */
    public void playTrack(List<Song> songList, int playTracksIndex) {
        if (songList == null || songList.isEmpty()) {
            return;
        }
        if (playTracksIndex == -1) {
            Random random = new Random();
            try {
                playTracksIndex = random.nextInt(songList.size());
            } catch (Exception e) {
                playTracksIndex = 0;
            }
        }

        // Trimming works on a copy, so subList never changes the caller's list.
        List<Song> list = new ArrayList<>(songList);
        Song song = list.get(playTracksIndex);
        if (list.size() > AppPref.QueueSizeMax) {
            if (playTracksIndex >= AppPref.QueueSizeMax) {
                list = list.subList(Math.min(playTracksIndex + AppPref.QueueSizeMax, list.size()) - AppPref.QueueSizeMax,
                        Math.min(playTracksIndex + AppPref.QueueSizeMax, list.size()));
            } else {
                list = list.subList(0, AppPref.QueueSizeMax);
            }
        }
        playTracksIndex = list.indexOf(song);
        // Goes through sInstance rather than this, so the call does nothing while the service is
        // not running.
        if (AudioService.sInstance != null) {
            AudioService.sInstance.init(list, playTracksIndex);
            AudioService.sInstance.performAction(Action.PlayList);
        }
    }

    /**
     * Stops only a player that is producing sound; a player still preparing is left alone.
     */
    public void playerStop() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            exoPlayer.stop();
        }
    }

    /**
     * Screen-on broadcasts reach only receivers registered in code, so this has to happen at
     * runtime rather than in the manifest.
     */
    public void registerApplicationReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOnReceiver, intentFilter);
    }

    /**
     * Clears the ExoPlayer flags and posts the stopped notification; the player itself is not
     * stopped here.
     */
    public void resetExoPlayState() {
        exoPlayerIsInitialized = false;
        exoPlayerIsLoading = false;
        updatePlayingState(0);
    }

    /**
     * Same for MediaPlayer; callers reset or prepare the player again separately.
     */
    public void resetMediaPlayState() {
        mMediaPlayerIsInitialized = false;
        mMediaPlayerIsLoading = false;
        updatePlayingState(0);
    }

    /**
     * progress is in thousandths of the duration: 240000 ms with progress 250 gives 240000 * 250 /
     * 1000 = 60000 ms. The product is computed as long, so long tracks do not overflow int. Only a
     * ready player is moved.
     */
    public void seekToProgress(int progress) {
        Song song = ToolsApplication.appPref.getCurrentTrack();
        if (song == null || song.url == null) {
            return;
        }
        if (playByExoPlayer(song)) {
            if (exoPlayerIsInitialized && !exoPlayerIsLoading) {
                long duration = exoPlayer.getDuration();
                long position = duration * progress / 1000L;
                exoPlayer.seekTo(position);
            }
        } else {
            if (mMediaPlayerIsInitialized && !mMediaPlayerIsLoading) {
                long duration = mMediaPlayer.getDuration();
                long position = duration * progress / 1000L;
                mMediaPlayer.seekTo((int) position);
            }
        }
    }

    /**
     * Cycle mode goes normal to repeat to shuffle and back to normal. Any other value is left
     * unchanged, but listeners are still notified.
     */
    public void switchCycleMode() {
        if (ToolsApplication.appPref.cycleMode == AppPref.CYCLE_NORMAL) {
            ToolsApplication.appPref.cycleMode = AppPref.CYCLE_REPEAT;
        } else {
            if (ToolsApplication.appPref.cycleMode == AppPref.CYCLE_REPEAT) {
                ToolsApplication.appPref.cycleMode = AppPref.CYCLE_SHUFFLE;
            } else {
                if (ToolsApplication.appPref.cycleMode == AppPref.CYCLE_SHUFFLE) {
                    ToolsApplication.appPref.cycleMode = AppPref.CYCLE_NORMAL;
                }
            }
        }
        EventBus.getDefault().post(new CycleModeEvent(ToolsApplication.appPref.cycleMode));
    }

    /**
     * Makes this a foreground service showing the current notification, which keeps it running
     * while playing; with no current song nothing is posted.
     */
    public void updateNotification() {
        Notification notification = createNotification(ToolsApplication.appPref.getCurrentTrack());
        if (notification != null)
            startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Builds the collapsed and expanded custom layouts with cover, play-state icon, favourite
     * icon, title and tags, and wires each button to a start intent back into this service. As
     * side effects it broadcasts ACTION_MUSIC_PLAY_STATE_CHANGE and sets notificationShowing, even
     * if the caller never posts the result. It returns null only for a null song.
     */
    @SuppressLint("NewApi")
    public Notification createNotification(Song song, Bitmap bitmap) {
        if (song == null) {
            return null;
        }


        sendBroadcast(new Intent(ACTION_MUSIC_PLAY_STATE_CHANGE));
        RemoteViews remoteViewsNotification = new RemoteViews(getPackageName(), R.layout.notification_normal);
        RemoteViews remoteViewsNotificationExpanded = new RemoteViews(getPackageName(), R.layout.notification_expanded);
        if (bitmap == null) {
            remoteViewsNotification.setImageViewResource(R.id.cover, R.drawable.ic_fallback_cover);
            remoteViewsNotificationExpanded.setImageViewResource(R.id.cover, R.drawable.ic_fallback_cover);
        } else {
            remoteViewsNotification.setImageViewBitmap(R.id.cover, bitmap);
            remoteViewsNotificationExpanded.setImageViewBitmap(R.id.cover, bitmap);
        }
        // The pause icon while sound plays, a waiting variant while the MediaPlayer loads, and the
        // play icon otherwise.
        if (isPlaying()) {
            remoteViewsNotification.setImageViewResource(R.id.play_pause, R.drawable.ic_pause);
            remoteViewsNotificationExpanded.setImageViewResource(R.id.play_pause, R.drawable.ic_pause);
        } else if (isLoading()) {
            remoteViewsNotification.setImageViewResource(R.id.play_pause, R.drawable.ic_pause_waiting);
            remoteViewsNotificationExpanded.setImageViewResource(R.id.play_pause, R.drawable.ic_pause_waiting);
        } else {
            remoteViewsNotification.setImageViewResource(R.id.play_pause, R.drawable.ic_play_big);
            remoteViewsNotificationExpanded.setImageViewResource(R.id.play_pause, R.drawable.ic_play_big);
        }
        // A favourite gets a heart icon tinted with the accent color; other songs get the fav_noti
        // drawable.
        if (ToolsApplication.appPref.favPlaylist.contains(song)) {
            Bitmap favIcon = IconUtil.drawableToBitmap(IconUtil.icon(getApplicationContext(), GoogleMaterial.Icon.gmd_favorite, ToolsApplication.appPref.accentColor));
            remoteViewsNotification.setImageViewBitmap(R.id.fav, favIcon);
            remoteViewsNotificationExpanded.setImageViewBitmap(R.id.fav, favIcon);

        } else {
            remoteViewsNotification.setImageViewResource(R.id.fav, R.drawable.fav_noti);
            remoteViewsNotificationExpanded.setImageViewResource(R.id.fav, R.drawable.fav_noti);
        }
        ComponentName componentName = new ComponentName(this, AudioService.class);

        // Every service intent uses request code 0; they stay separate PendingIntents because
        // their actions differ, and building one again with the same action returns the existing
        // one.
        Intent notificationAction = new Intent(ACTION_FAV_TRACK);
        notificationAction.setComponent(componentName);
        remoteViewsNotification.setOnClickPendingIntent(R.id.fav, PendingIntent.getService(this, 0, notificationAction, 0));
        remoteViewsNotificationExpanded.setOnClickPendingIntent(R.id.fav, PendingIntent.getService(this, 0, notificationAction, 0));

        notificationAction = new Intent(ACTION_PREVIOUS_TRACK);
        notificationAction.setComponent(componentName);
        remoteViewsNotification.setOnClickPendingIntent(R.id.previous, PendingIntent.getService(this, 0, notificationAction, 0));
        remoteViewsNotificationExpanded.setOnClickPendingIntent(R.id.previous, PendingIntent.getService(this, 0, notificationAction, 0));
        notificationAction = new Intent(ACTION_TOGGLE_PLAYBACK);
        notificationAction.setComponent(componentName);
        remoteViewsNotification.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(this, 0, notificationAction, 0));
        remoteViewsNotificationExpanded.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(this, 0, notificationAction, 0));
        notificationAction = new Intent(ACTION_NEXT_TRACK);
        notificationAction.setComponent(componentName);
        remoteViewsNotification.setOnClickPendingIntent(R.id.next, PendingIntent.getService(this, 0, notificationAction, 0));
        remoteViewsNotificationExpanded.setOnClickPendingIntent(R.id.next, PendingIntent.getService(this, 0, notificationAction, 0));
        notificationAction = new Intent(ACTION_CLOSE_NOTIFICATION);
        notificationAction.setComponent(componentName);
        remoteViewsNotification.setOnClickPendingIntent(R.id.close, PendingIntent.getService(this, 0, notificationAction, 0));
        remoteViewsNotificationExpanded.setOnClickPendingIntent(R.id.close, PendingIntent.getService(this, 0, notificationAction, 0));

        String title = song.name;
        remoteViewsNotification.setTextViewText(R.id.title, title);
        remoteViewsNotification.setTextViewText(R.id.artist, song.tags);
        remoteViewsNotificationExpanded.setTextViewText(R.id.title, title);
        remoteViewsNotificationExpanded.setTextViewText(R.id.artist, song.tags);

        // Before Android 8.0 a bare Notification is filled in field by field; from 8.0 the
        // builder's result is used and the same fields are then set on it as well.
        Notification notification = new Notification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_music_downloader)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(remoteViewsNotification)
                    .setCustomBigContentView(remoteViewsNotificationExpanded)
                    .build();
        }

        notification.contentView = remoteViewsNotification;
        notification.icon = R.drawable.ic_stat_music_downloader;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent intent = new Intent(getApplicationContext(), MusicActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        notification.tickerText = song.name;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = remoteViewsNotificationExpanded;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.visibility = Notification.VISIBILITY_PUBLIC;
        }
        // PRIORITY_MAX ranks the notification high on versions without channels; from 8.0 the
        // channel importance decides instead.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                notification.priority = Notification.PRIORITY_MAX;
            } catch (Exception ex) {

            }
        }
        // Tapping the body opens MusicActivity in a new task, or brings its existing task forward.
        notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        intent = new Intent(AudioService.NOTIFICATION_CANCEL_ACTION);
        intent.setClass(this, AudioService.class);
        // Swiping the notification away sends NOTIFICATION_CANCEL_ACTION to onStartCommand.
        notification.deleteIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationShowing = true;
        return notification;
    }
    
    
    
    /**
     * Makes a blocking GET with 30-second connect and read timeouts, so it must run off the main
     * thread. It returns the "url" field of a JSON body, or null for a non-200 status, a body that
     * is not JSON, a missing or null field, or any network error. The connection is disconnected
     * in finally on every path.
     */
    private static String getM3uUrl(String url) {
        LogUtil.log("get m3u url:"+url);
        HttpURLConnection urlConnection = null;
        try {
            URL url1 = new URL(url);
            urlConnection = (HttpURLConnection) url1.openConnection();
            urlConnection.setConnectTimeout(30*1000);
            urlConnection.setReadTimeout(30*1000);
            int responseCode = urlConnection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                LogUtil.log("get m3u url wrong response code:"+urlConnection.getResponseCode());
                return null;
            } else {

                InputStream inputStream = urlConnection.getInputStream();
                String json = HttpTool.readData(inputStream,"utf-8");
                try {
                    JSONObject jObject = new JSONObject(json);
                    if(!jObject.isNull("url")) {
                        return jObject.getString("url");
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    return null;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }



    /**
     * Selects pos in the existing queue, using 0 when pos is out of range, and does nothing when
     * there is no queue. Playback is started separately, for example by
     * performAction(ShiftToTrack).
     */
    public void init(int pos) {
        if (ToolsApplication.appPref.playingQueue == null
                || ToolsApplication.appPref.playingQueue.isEmpty()) {
            return;
        }
        ToolsApplication.appPref.currentTrackIndex = pos;
        if (ToolsApplication.appPref.currentTrackIndex < 0
                || ToolsApplication.appPref.currentTrackIndex >= ToolsApplication.appPref.playingQueue.size()) {
            ToolsApplication.appPref.currentTrackIndex = 0;
        }

    }


    /**
     * Registered in onCreate for headphone unplug and phone-state broadcasts.
     */
    private class Receiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Audio becoming noisy, for example when headphones are unplugged, pauses at once so
            // sound does not move to the speaker.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                pause();
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                // A ringing phone or an active call pauses a playing track. A track still loading
                // is dropped with forceResetPlayState instead, because pause ignores a player that
                // is loading. Returning to idle does not resume playback.
                switch (mTelephonyManager.getCallState()) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        if (isPlaying()) {
                            pause();
                        } else if (isLoading()) {
                            forceResetPlayState();
                        }
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (isPlaying()) {
                            pause();
                        } else if (isLoading()) {
                            forceResetPlayState();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decides whether a failed start should move on. The ping runs on a pool thread, and
     * onPostExecute, on the main thread, skips to the next track only when it succeeded, so
     * failures while offline leave playback stopped instead of running through the queue.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckInternetPlayNextTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return isOnline();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean online) {
            if (online) {
                AudioService.this.shiftToNextOrPrevious(1);
            }
            super.onPostExecute(online);
        }

        private boolean isOnline() {
            try {
                Process process = Runtime.getRuntime().exec("ping -c 1 www.google.com");
                return process.waitFor() == 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
