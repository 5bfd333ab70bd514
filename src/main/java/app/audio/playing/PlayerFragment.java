/*
 * Shows the now-playing screen: cover art, title, elapsed and total time, a seek bar and the
 * transport buttons, plus a view flipper whose second page is a playing queue that can be
 * reordered by dragging. Playback state is read from the shared appPref (queue, current index,
 * cycle mode, colours), and commands go to the running AudioService.sInstance. EventBus events and
 * the visibility hint drive refreshes, and most update methods hand their work to the UI thread
 * through runOnUiThread. A private HandlerThread created in onCreate runs the debounced seek and
 * the once-a-second progress loop, and onDestroy quits it. onCreateView binds the views and
 * registers for events, onViewCreated builds the queue list, and onDestroyView releases both.
 */
package app.audio.playing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.audio.base.BasePanelActivity;
import app.audio.event.CycleModeEvent;
import app.audio.event.PlayingRadioEvent;
import app.audio.playlist.AddTrackToPlaylistDialog;
import app.audio.song.Song;
import app.jamendo.DownloadQueueUpdateEvent;
import app.jamendo.MusicDownloadProcessEvent;
import app.jamendo.SongClickDialog;
import app.radio.lanlevan.R;
import app.setting.AppPref;
import app.util.CommonToast;
import app.util.IconUtil;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static app.ToolsApplication.appPref;

/**
 * Fragment that implements the seek bar listener, the click listener for every control and the
 * Handler callback for its own background looper.
 */
@SuppressLint("ValidFragment")
public class PlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, Handler.Callback {

    /**
     * Message codes handled in handleMessage: a delayed seek carrying the seek bar value in arg1,
     * and a periodic elapsed-time refresh.
     */
    public final static int MSG_SEEK_TO_PROGRESS = 11;
    public final static int MSG_UPDATE_PROGRESS = 10;
    /**
     * Shared image options for both cover views: a missing or failed image shows the fallback
     * cover, results are cached in memory and on disk, and decoding uses RGB_565.
     */
    public static final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_fallback_cover)
            .showImageOnFail(R.drawable.ic_fallback_cover)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    private View durationLayout;
    private LinearLayoutManager layoutManager;
    /**
     * Duration of the current track in milliseconds, set in updateTrack; zero when there is no
     * track, and the progress maths checks for that zero.
     */
    private long mDuration;
    protected Handler mHandler;
    protected Looper mLooper;
    /**
     * True while the fragment is hidden, as set by setUserVisibleHint; most update methods return
     * early while it is set, but updatePlayButton does not.
     */
    private boolean mPaused;
    private SeekBar mTrackProgressSeekBar;
    private PlayingAdapter playingQueueAdapter;
    private RecyclerViewDragDropManager recyclerViewDragDropManager;
    private RecyclerView.Adapter wrappedAdapter;
    private TextView mTrackTitle = null;
    private TextView mTrackUsername = null;
    private TextView mPageInfo = null;
    private ViewFlipper mViewFlipper = null;
    private ImageView mTrackImage = null;
    private ImageView mCoverBg = null;
    private PlayerRotateView playerRotateView = null;
    private ImageButton mAddToFavoritesButton = null;
    private ImageButton mDownloadButton = null;
    private ImageButton mAddToPlaylistButton = null;
    private TextView mCurrentDuration = null;
    private TextView mTotalDuration = null;
    private ImageButton mCycleModeButton = null;
    private ImageButton mPreviousButton = null;
    private ImageButton mPlayPauseButton = null;
    private ProgressWheel mLoading = null;
    /**
     * True while the user holds the seek bar thumb, so the periodic refresh does not move the
     * thumb under the finger.
     */
    private boolean mSeekBarTracking = false;
    /**
     * Reused buffer for DateUtils.formatElapsedTime; every use is on the UI thread, so it is never
     * shared across threads.
     */
    private final StringBuilder mTimeBuilder = new StringBuilder();
    /**
     * Whether the view flipper shows the queue page (child 1) instead of the player page (child
     * 0).
     */
    private boolean mShowingListView = false;
    private RecyclerView playingQueue = null;


    /**
     * Loads the current track's art into both the foreground cover and the blurred background.
     * Jamendo tracks use their favicon URL, and other tracks pass the track URL with the audio
     * prefix to the image loader. With no track, only the foreground gets the fallback image. It
     * touches views, so it runs on the UI thread through updateCover.
     */
    private void initCoverImage() {
        Song currentTrack = appPref.getCurrentTrack();
        if (currentTrack != null) {
            if (currentTrack.isJamendo()) {
                ImageLoader.getInstance().displayImage(currentTrack.favicon, mTrackImage, PlayerFragment.options);
                ImageLoader.getInstance().displayImage(currentTrack.favicon, mCoverBg, PlayerFragment.options);
            } else {
                ImageLoader.getInstance().displayImage(AppImageDownloader.PREFIX_AUDIO + currentTrack.url, mTrackImage, PlayerFragment.options);
                ImageLoader.getInstance().displayImage(AppImageDownloader.PREFIX_AUDIO + currentTrack.url, mCoverBg, PlayerFragment.options);
            }
        } else {
            mTrackImage.setImageResource(R.drawable.ic_fallback_cover);
        }
    }

    /**
     * playing queue 播放列表
     */
    private void setUpRecyclerView() {
        // The drag manager must wrap the adapter and be attached to the list before
        // drag-to-reorder works; onDestroyView releases it.
        recyclerViewDragDropManager = new RecyclerViewDragDropManager();
        DraggableItemAnimator animator = new DraggableItemAnimator();
        playingQueueAdapter = new PlayingAdapter((AppCompatActivity) this.getActivity(), appPref.playingQueue, R.layout.item_list, false, null,
                (fromPosition, toPosition) -> {
                    // The playing track is captured before the move so that currentTrackIndex can
                    // follow it afterwards. For example, with the queue A,B,C playing B, dragging
                    // A to 2 gives B,C,A, and the index becomes indexOf(B) = 0.
                    Song track = appPref.getCurrentTrack();
                    if (moveItem(appPref.playingQueue, fromPosition, toPosition)) {
                        appPref.currentTrackIndex = appPref.playingQueue.indexOf(track);
                        playingQueueAdapter.swapDataSet(appPref.playingQueue);
                    }
                }
        );
        wrappedAdapter = recyclerViewDragDropManager.createWrappedAdapter(playingQueueAdapter);
        layoutManager = new LinearLayoutManager(getActivity());

        playingQueue.setLayoutManager(layoutManager);
        playingQueue.setAdapter(wrappedAdapter);
        playingQueue.setItemAnimator(animator);
        recyclerViewDragDropManager.attachRecyclerView(playingQueue);
        // Opens the list with the current track at the top.
        layoutManager.scrollToPositionWithOffset(appPref.currentTrackIndex, 0);

    }

    /**
     * Shares a market link to this app's package as plain text. FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context start the chooser target, and a failure such as no app accepting the
     * intent is only logged.
     */
    public static void shareSelf(Context context) {
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "market://details?id=" + context.getPackageName());
            context.startActivity(sharingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the adapter the queue again after the service may have changed it.
     */
    private void updateQueue() {
        playingQueueAdapter.swapDataSet(appPref.playingQueue);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEEK_TO_PROGRESS:
                // Runs on the background looper, not the UI thread. arg1 carries seek bar progress
                // in the 0..1000 range set in onCreateView.
                // Read once, as the main thread clears it when the service is destroyed.
                AudioService service = AudioService.sInstance;
                if (service != null) {
                    service.seekToProgress(msg.arg1);
                }
                updateElapsedTime();
                return true;

            // The periodic refresh posted by updateElapsedTime loops back here on the background
            // thread, and updateElapsedTime then hands the view work back to the UI thread.
            case MSG_UPDATE_PROGRESS:
                updateElapsedTime();
                return true;
        }

        // Any other code returns false, so the Handler's own handleMessage gets the message.
        return false;
    }

    /**
     * Moves one song inside the list and returns whether it did. A null list or an index outside
     * 0..size-1 returns false and leaves the list unchanged. For example, with A,B,C,D moving from
     * 1 to 3, removing B leaves A,C,D and inserting at 3 gives A,C,D,B. That insert is valid
     * because the checks used the size before removal, so toIndex is at most the new size.
     */
    public boolean moveItem(ArrayList<Song> songList, int fromIndex, int toIndex) {
        if (songList == null) {
            return false;
        }

        if (fromIndex < 0 || fromIndex > songList.size() - 1) {
            return false;
        }

        if (toIndex < 0 || toIndex > songList.size() - 1) {
            return false;
        }
        Song toMove = songList.remove(fromIndex);
        if (fromIndex < toIndex) {
            songList.add(toIndex, toMove);
        } else {
            songList.add(toIndex, toMove);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Returns true when the back press was consumed by flipping from the queue page back to the
     * player page, and false to let the activity handle it.
     */
    public boolean onBackPressed() {
        if (mShowingListView) {
            mViewFlipper.setDisplayedChild(0);
            mShowingListView = false;
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {

        // With no service running, the click only starts the service and is otherwise dropped; the
        // user has to click again once the service is up.
        if (AudioService.sInstance == null) {
            try {
                getContext().startService(new Intent(getContext(), AudioService.class));
            } catch (Exception e) {

            }
            return;
        }

        switch (view.getId()) {
            case R.id.back_button:
                BasePanelActivity activity = (BasePanelActivity) getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                break;

            // All four list buttons toggle between the player page and the queue page, and scroll
            // the queue to the current track when it opens.
            case R.id.back_button_playing_queue:
            case R.id.show_list_button:
            case R.id.show_list_button_playing_queue:
            case R.id.show_list_button_menu:
                if (!mShowingListView) {
                    mViewFlipper.setDisplayedChild(1);
                    try {
                        playingQueue.smoothScrollToPosition(appPref.currentTrackIndex);
                    } catch (Exception e) {
                    }
                    mShowingListView = true;
                } else {
                    mViewFlipper.setDisplayedChild(0);
                    mShowingListView = false;
                }

                break;
            // Opens the song action dialog for the current queue position.
            case R.id.download_button:
                if (getActivity() == null) return;
                SongClickDialog
                        .create(appPref.playingQueue, appPref.currentTrackIndex)
                        .show(getActivity().getSupportFragmentManager(), "song_click");
                break;

            case R.id.add_to_favorites_button:
                // Favouriting is sent to the service as an intent action with this package set,
                // not as a direct call.
                if (AudioService.sInstance != null) {

                    if (getContext() == null) return;
                    Intent service = new Intent(getContext(), AudioService.class);
                    service.setAction(AudioService.ACTION_FAV_TRACK);
                    service.setPackage(getContext().getPackageName());
                    getContext().startService(service);

                }
                break;

            case R.id.add_to_playlist_button:
                Song track = appPref.getCurrentTrack();
                if (track != null && getActivity() != null) {
                    AddTrackToPlaylistDialog.create(track)
                            .show(getActivity().getSupportFragmentManager(), "addToPlaylist");
                }
                break;

            // These direct calls rely on the null check of sInstance at the top of the method.
            case R.id.button_cycle_mode:
                AudioService.sInstance.performAction(Action.SwitchCycleMode);
                break;

            case R.id.button_previous:
                AudioService.sInstance.performAction(Action.PreviousTrack);
                break;

            case R.id.button_play_pause:
                AudioService.sInstance.performAction(Action.PlayPause);
                break;

            case R.id.button_next:
                AudioService.sInstance.performAction(Action.NextTrack);
                break;

            case R.id.button_share:
                PlayerFragment.shareSelf(getContext());
                break;

            // The player_layout container lands here, so clicks on it do nothing beyond the
            // service-start branch above.
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Background thread at the lowest priority; the Handler uses this fragment as its
        // callback, so both message codes run on it. onDestroy quits the looper, which drops any
        // pending messages.
        HandlerThread handlerThread = new HandlerThread(PlayerFragment.class.getName(), Process.THREAD_PRIORITY_LOWEST);
        handlerThread.start();
        mLooper = handlerThread.getLooper();
        mHandler = new Handler(mLooper, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player, container, false);
        mTrackTitle = view.findViewById(android.support.v4.R.id.title);
        mTrackUsername = view.findViewById(R.id.username);
        mPageInfo = view.findViewById(R.id.page_info);
        mViewFlipper = view.findViewById(R.id.view_flipper);
        mTrackImage = view.findViewById(R.id.cover);
        mCoverBg = view.findViewById(R.id.cover_bg);
        playerRotateView = view.findViewById(R.id.rotate_view);
        playingQueue = view.findViewById(R.id.playing_queue);
        view.findViewById(R.id.back_button).setOnClickListener(this);
        view.findViewById(R.id.back_button_playing_queue).setOnClickListener(this);
        view.findViewById(R.id.queue_title).setBackgroundColor(appPref.primaryColor);
        view.findViewById(R.id.show_list_button).setOnClickListener(this);
        view.findViewById(R.id.show_list_button_menu).setOnClickListener(this);
        view.findViewById(R.id.show_list_button_playing_queue).setOnClickListener(this);
        mAddToFavoritesButton = view.findViewById(R.id.add_to_favorites_button);
        mAddToFavoritesButton.setOnClickListener(this);
        mDownloadButton = view.findViewById(R.id.download_button);
        mDownloadButton.setOnClickListener(this);
        mAddToPlaylistButton = view.findViewById(R.id.add_to_playlist_button);
        mAddToPlaylistButton.setOnClickListener(this);
        durationLayout = view.findViewById(R.id.duration_layout);
        mCurrentDuration = view.findViewById(R.id.current_duration);
        mTotalDuration = view.findViewById(R.id.total_duration);
        mTrackProgressSeekBar = view.findViewById(R.id.seek_bar);
        // The seek bar works on a 0..1000 scale, and onProgressChanged and updateElapsedTime both
        // convert to and from milliseconds on that scale.
        mTrackProgressSeekBar.setMax(1000);
        mTrackProgressSeekBar.setOnSeekBarChangeListener(this);
        mCycleModeButton = view.findViewById(R.id.button_cycle_mode);
        mCycleModeButton.setOnClickListener(this);
        view.findViewById(R.id.button_previous).setOnClickListener(this);
        mLoading = view.findViewById(R.id.progress);
        // Only the spinning bar of the loading wheel is visible, in the accent colour.
        mLoading.setRimColor(Color.TRANSPARENT);
        mLoading.setContourColor(Color.TRANSPARENT);
        mLoading.setCircleColor(Color.TRANSPARENT);
        mLoading.setBarColor(appPref.accentColor);
        mPlayPauseButton = view.findViewById(R.id.button_play_pause);
        mPlayPauseButton.setOnClickListener(this);
        view.findViewById(R.id.button_next).setOnClickListener(this);
        view.findViewById(R.id.button_share).setOnClickListener(this);
        view.findViewById(R.id.player_layout).setOnClickListener(this);
        // The guard avoids EventBus rejecting a second registration of the same subscriber;
        // onDestroyView unregisters, so each new view registers again.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCycleModeEvent(CycleModeEvent event) {
        updateCycleMode();
    }

    @Override
    public void onDestroy() {
        // Stops the background looper so its thread ends with the fragment.
        mLooper.quit();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The drag manager is released before the list's adapter is cleared, then the wrapped
        // adapter is released, and the references are dropped so the old views are not held.
        if (recyclerViewDragDropManager != null) {
            recyclerViewDragDropManager.release();
            recyclerViewDragDropManager = null;
        }

        if (playingQueue != null) {
            playingQueue.setItemAnimator(null);
            playingQueue.setAdapter(null);
            playingQueue = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        playingQueueAdapter = null;
        layoutManager = null;
        // Pairs with the registration in onCreateView, so events stop before the adapter they
        // touch is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Redraws every queue row when the download queue or a download's progress changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadQueueUpdateEvent(DownloadQueueUpdateEvent event) {
        playingQueueAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicDownloadEvent(MusicDownloadProcessEvent event) {
        playingQueueAdapter.notifyDataSetChanged();
    }


    @Override
    public void onPause() {
        // Ends any drag that is still running when the fragment pauses.
        if (recyclerViewDragDropManager != null) {
            recyclerViewDragDropManager.cancelDrag();
        }
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayingRadioEvent(PlayingRadioEvent event) {
        // The play button refresh runs even when the event carries no song, and even while hidden.
        updatePlayButton();
        if (event.song != null) {
            // With a song present, refreshes every part of the screen, then makes the cycle mode
            // button and the time and seek controls visible.
            updateTrack(event.song);
            updateTrackListView();
            updateElapsedTime();
            updateCycleMode();
            updateAddToFavoritesButton();
            updateQueuePosition();
            updateCover();
            updateQueue();
            if (event.song.isJamendo()) {
                mCycleModeButton.setVisibility(View.VISIBLE);
                durationLayout.setVisibility(View.VISIBLE);
                mTrackProgressSeekBar.setVisibility(View.VISIBLE);
                mTotalDuration.setVisibility(View.VISIBLE);
                mCurrentDuration.setVisibility(View.VISIBLE);
            } else {
                mCycleModeButton.setVisibility(View.VISIBLE);
                durationLayout.setVisibility(View.VISIBLE);
                mTrackProgressSeekBar.setVisibility(View.VISIBLE);
                mTotalDuration.setVisibility(View.VISIBLE);
                mCurrentDuration.setVisibility(View.VISIBLE);
            }


        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only moves made by the user are handled; moves made by setProgress in updateElapsedTime
        // are ignored here.
        if (fromUser) {
            // Previews the target time right away: progress times duration in ms over 1000000
            // gives seconds. For example, 500 on a 200000 ms track gives 100 seconds.
            mCurrentDuration.setText(DateUtils.formatElapsedTime(mTimeBuilder, progress * mDuration / 1000000));
            // Debounce: each move cancels the pending seek and posts a new one 150 ms later, so a
            // drag only seeks once it pauses.
            mHandler.removeMessages(MSG_SEEK_TO_PROGRESS);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SEEK_TO_PROGRESS, progress, 0), 150);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mSeekBarTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mSeekBarTracking = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpRecyclerView();
    }

    /**
     * Becoming visible clears mPaused before posting the current track, so the PlayingRadioEvent
     * that comes back to onPlayingRadioEvent is not skipped. Becoming hidden returns to the player
     * page; the view flipper may still be null if this runs before the view exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            mPaused = false;
            EventBus.getDefault().post(new PlayingRadioEvent(appPref.getCurrentTrack()));
        } else {
            mPaused = true;
            if (mViewFlipper != null) {
                mViewFlipper.setDisplayedChild(0);
                mShowingListView = false;
            }
        }
    }


    /**
     * Shows the filled favourite icon in the accent colour when the favourites playlist contains
     * the current track (an equals check), and the default icon otherwise.
     */
    public void updateAddToFavoritesButton() {
        if (mPaused) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            Song song = appPref.getCurrentTrack();
            if (appPref.favPlaylist.contains(song)) {
                mAddToFavoritesButton.setImageDrawable(IconUtil.icon(getContext(), GoogleMaterial.Icon.gmd_favorite, appPref.accentColor));
            } else {
                mAddToFavoritesButton.setImageResource(R.drawable.fav_player);
            }
        });
    }

    /**
     * Skipped while hidden or detached; otherwise reloads both cover images on the UI thread.
     */
    public void updateCover() {
        if (mPaused) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(PlayerFragment.this::initCoverImage);
    }

    /**
     * Called from the cycle mode event and from the full refresh; the icon is set on the UI
     * thread.
     */
    public void updateCycleMode() {
        if (mPaused) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            int mode = appPref.cycleMode;
            // Repeat mode shows repeat-once and shuffle mode shows shuffle. Any other value shows
            // repeat.
            if (mode == AppPref.CYCLE_REPEAT) {
                mCycleModeButton.setImageResource(R.drawable.repeat_once);
            } else if (mode == AppPref.CYCLE_SHUFFLE) {
                mCycleModeButton.setImageResource(R.drawable.shuffle);
            } else {
                mCycleModeButton.setImageResource(R.drawable.repeat);
            }
        });
    }


    /**
     * Can be called from the background handler, so all view work is posted to the UI thread. It
     * reads the position in ms from the service, or 0 with no service.
     */
    public void updateElapsedTime() {
        if (mPaused) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            int elapsedTime = AudioService.sInstance != null ? AudioService.sInstance.getPosition() : 0;
            if (!mSeekBarTracking) {
                // Maps milliseconds onto the 0..1000 bar. For example, 45000 ms of 180000 ms gives
                // 250, and a zero duration gives 0.
                mTrackProgressSeekBar.setProgress(mDuration != 0 ? (int) (elapsedTime * 1000L / mDuration) : 0);
            }
            mCurrentDuration.setText(DateUtils.formatElapsedTime(mTimeBuilder, elapsedTime / 1000));
            if (AudioService.sInstance != null && AudioService.sInstance.isPlaying()) {
                // schedule the next refresh just after the next full second
                long next = 1050 - elapsedTime % 1000;
                // Only one refresh is kept pending, so calls from events and seeks do not stack up
                // into parallel loops. For example, at 45300 ms the next refresh comes 750 ms
                // later, at about 46050 ms. The loop stops once the service is no longer playing.
                mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, next);
            }
        });
    }

    /**
     * Shows one of three states: playing (pause icon, wheel stopped, cover rotating), loading
     * (waiting icon, wheel spinning, rotation stopped), and idle or no service (play icon, both
     * stopped).
     */
    public void updatePlayButton() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (AudioService.sInstance != null && AudioService.sInstance.isPlaying()) {
                mLoading.stopSpinning();
                mPlayPauseButton.setImageResource(R.drawable.ic_pause_player);
                playerRotateView.doStart();
            } else if (AudioService.sInstance != null && AudioService.sInstance.isLoading()) {
                mLoading.startSpinning();
                playerRotateView.stop();
                mPlayPauseButton.setImageResource(R.drawable.ic_pause_waiting_player);
            } else {
                mLoading.stopSpinning();
                playerRotateView.stop();
                mPlayPauseButton.setImageResource(R.drawable.ic_play_player);

            }
        });
    }

    public void updateQueuePosition() {
        if (mPaused) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            ArrayList<Song> currentQueue = appPref.playingQueue;
            // A null queue or an index past its end clears the texts, resets both times to zero
            // and shows a toast instead of track details.
            if ((currentQueue == null) || (appPref.currentTrackIndex > currentQueue.size() - 1)) {
                mTrackTitle.setText(null);
                mTrackUsername.setText(null);
                mCurrentDuration.setText(DateUtils.formatElapsedTime(0));
                mTotalDuration.setText(DateUtils.formatElapsedTime(0));
                mPageInfo.setText(null);
                CommonToast.info(R.string.empty);
                return;
            }

            Song track = appPref.getCurrentTrack();

            // The title, the page header and the username line come from the track's name and
            // tags; the total time is the duration in ms shown in seconds.
            if (track != null) {
                mTrackTitle.setText(track.name);
                mPageInfo.setText(track.name);
                mTrackUsername.setText(track.tags);
                mTotalDuration.setText(DateUtils.formatElapsedTime(mTimeBuilder, track.duration / 1000));
            }
        });
    }

    public void updateTrack(Song track) {
        if (mPaused) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // mDuration is set on the UI thread, the same thread that onProgressChanged reads it on.
        getActivity().runOnUiThread(() -> {
            mDuration = track == null ? 0 : track.duration;

            // Skipped if the views are not bound yet.
            if (mTrackTitle != null) {
                if (track == null) {
                    mTrackTitle.setText(null);
                    mTrackUsername.setText(null);
                    mTotalDuration.setText(DateUtils.formatElapsedTime(0));
                    mDownloadButton.setVisibility(View.GONE);
                } else {
                    mTrackTitle.setText(track.name);
                    mTrackUsername.setText(track.tags);
                    mTotalDuration.setText(DateUtils.formatElapsedTime(mTimeBuilder, track.duration / 1000));
                    // The download button shows only for a Jamendo track that is not yet
                    // downloaded.
                    if (track.isJamendo() && !track.downloaded()) {
                        mDownloadButton.setVisibility(View.VISIBLE);
                    } else {
                        mDownloadButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void updateTrackListView() {
        if (mPaused) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {

        });
    }
}
