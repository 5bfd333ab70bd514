/*
 * Shows a small player bar: the current track's title and cover art, a play/pause button with a
 * progress wheel that spins while loading, and previous and next buttons. The buttons call
 * AudioService through its static instance. onViewCreated binds the views and registers with the
 * EventBus, and onDestroyView unregisters. Each PlayingRadioEvent, and every resume, refreshes the
 * button state from the service and the title and cover from the stored current track.
 */
package app.audio.playing;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ToolsApplication;
import app.audio.event.CycleModeEvent;
import app.audio.event.PlayingRadioEvent;
import app.audio.glide.LanleVanColoredTarget;
import app.audio.glide.SongGlideRequest;
import app.audio.service.BaseServiceFragment;
import app.audio.song.Song;
import app.radio.lanlevan.R;

import com.bumptech.glide.Glide;
import com.todddavies.components.progressbar.ProgressWheel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MiniPlayerFragment extends BaseServiceFragment implements View.OnClickListener {

	private TextView miniPlayerTitle;
	private ImageView miniPlayerCover;
	private ImageView mPlayPauseButton;

    private ProgressWheel mLoading = null;

    @Override
	public void onClick(View v) {
		// With no service running, any click only starts the service; the tapped action is not
		// performed.
		if (AudioService.sInstance == null) {
			try {
				getActivity().startService(new Intent(getActivity(), AudioService.class));
			} catch (Exception ignored) {

			}
		} else {
			switch (v.getId()) {
				case R.id.mini_player_play_pause:
					AudioService.sInstance.performAction(Action.PlayPause);
					break;
				case R.id.mini_player_next:
					AudioService.sInstance.performAction(Action.NextTrack);
					break;
				case R.id.mini_player_previous:
					AudioService.sInstance.performAction(Action.PreviousTrack);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mini_player, container, false);
	}

	@Override
	public void onDestroyView() {
		// Paired with the registration in onViewCreated, whose isRegistered check keeps a
		// recreated view from registering twice.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlayingRadioEvent(PlayingRadioEvent event) {
		updatePlayButton();
		updateSongTitle();
	}

	@Override
	public void onResume() {
		super.onResume();
		onPlayingRadioEvent(null);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		miniPlayerTitle = view.findViewById(R.id.mini_player_title);
		miniPlayerCover = view.findViewById(R.id.mini_player_cover);
		mPlayPauseButton = view.findViewById(R.id.mini_player_play_pause);
		mPlayPauseButton.setOnClickListener(this);

        mLoading = view.findViewById(R.id.progress);
        // With the rim, contour and circle transparent, only the spinning bar shows, in the accent
        // color.
        mLoading.setRimColor(Color.TRANSPARENT);
        mLoading.setContourColor(Color.TRANSPARENT);
        mLoading.setCircleColor(Color.TRANSPARENT);
        mLoading.setBarColor(ToolsApplication.appPref.accentColor);

        view.findViewById(R.id.mini_player_previous).setOnClickListener(this);
		view.findViewById(R.id.mini_player_next).setOnClickListener(this);

		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	private void updateSongTitle() {
		Song current = ToolsApplication.appPref.getCurrentTrack();
		// For no track, or for the empty placeholder song, the previous title and cover stay as
		// they were.
		if (current == null) {
			return;
		}
		if (current.equals(Song.EMPTY_SONG)) {
			return;
		}
		miniPlayerTitle.setText(current.name);

		try {
			FragmentActivity activity = getActivity();
			SongGlideRequest.Builder requestBuilder = SongGlideRequest.Builder.from(Glide.with(activity), current);
			// Jamendo songs load their cover from the favicon field instead of from the song
			// itself.
			if (current.isJamendo()) {
				requestBuilder = SongGlideRequest.Builder.from(Glide.with(activity), current.favicon);
			}
			requestBuilder
					.checkIgnoreMediaStore(activity)
					.generatePalette(activity).build().into(new LanleVanColoredTarget(miniPlayerCover) {
				@Override
				public void onLoadCleared(Drawable placeholder) {
					super.onLoadCleared(placeholder);
				}

				@Override
				public void onColorReady(int color) {

				}
			});

		} catch (Exception e) {
			// Any failure while building the request leaves the old cover in place and only prints
			// the trace.
			e.printStackTrace();
		}
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCycleModeEvent(CycleModeEvent cycleModeEvent) {

    }

    public void updatePlayButton() {
        if (getActivity() == null) {
            return;
        }
        // Posted to the UI thread so the method can be called from any thread.
        getActivity().runOnUiThread(() -> {
            if (AudioService.sInstance == null) {
                return;
            }
            // Playing is checked before loading, so the waiting icon and the spinner appear only
            // while loading and not yet playing.
            if (AudioService.sInstance.isPlaying()) {
                mLoading.stopSpinning();
                mPlayPauseButton.setImageResource(R.drawable.ic_pause);
            } else if (AudioService.sInstance.isLoading()) {
                mLoading.startSpinning();
                mPlayPauseButton.setImageResource(R.drawable.ic_pause_waiting);
            } else {
                mLoading.stopSpinning();
                mPlayPauseButton.setImageResource(R.drawable.ic_play_big);
            }
        });
    }
}
