package app.audio.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;

import app.audio.event.PlayingRadioEvent;
import app.audio.playing.MiniPlayerFragment;
import app.audio.playing.PlayerFragment;
import app.radio.lanlevan.R;

/**
 * Puts a music panel under the content: the mini player while collapsed, the full player once a
 * tap on the mini player expands it.
 */
public abstract class BasePanelActivity extends BaseAppActivity {
    private static final String PLAYER_TAG = "player";
    private View playerContainer;

    protected abstract View createContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContentView());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mini_player_container, new MiniPlayerFragment())
                    .add(R.id.player_container, new PlayerFragment(), PLAYER_TAG)
                    .commitNow();
        }
        collapsePanel();
    }

    protected View wrapSlidingMusicPanel(@LayoutRes int layoutRes) {
        View panel = getLayoutInflater().inflate(R.layout.sliding_music_panel, null);
        ViewGroup content = panel.findViewById(R.id.content_container);
        getLayoutInflater().inflate(layoutRes, content);
        playerContainer = panel.findViewById(R.id.player_container);
        panel.findViewById(R.id.mini_player_container).setOnClickListener(v -> expandPanel());
        return panel;
    }

    private PlayerFragment getPlayerFragment() {
        return (PlayerFragment) getSupportFragmentManager().findFragmentByTag(PLAYER_TAG);
    }

    public void expandPanel() {
        playerContainer.setVisibility(View.VISIBLE);
        getPlayerFragment().setUserVisibleHint(true);
    }

    public void collapsePanel() {
        playerContainer.setVisibility(View.GONE);
        getPlayerFragment().setUserVisibleHint(false);
    }

    /**
     * The expanded player takes the back press first (its queue page), then the panel collapses.
     * False when nothing was done.
     */
    public boolean handleBackPress() {
        if (playerContainer.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (!getPlayerFragment().onBackPressed()) {
            collapsePanel();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * For subclasses that follow the playing song.
     */
    public void onPlayingRadioEvent(PlayingRadioEvent event) {
    }
}
