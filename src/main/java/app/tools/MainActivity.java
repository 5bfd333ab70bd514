/*
 * Main screen with a bottom tab bar that switches among five content containers by toggling their
 * visibility. onCreate wires both the select and reselect listeners to onBottomBar. onBottomBar
 * recolors the bar from the shared ToolsApplication.appPref, looks up the chosen tab's container
 * on first use, and passes updateUi a flag set in which only that tab is true. onCreate also sets
 * up the rate prompt, and onKeyDown needs two back presses within two seconds to exit, saving
 * appPref before default handling.
 */
package app.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.ToolsApplication;
import app.audio.base.BaseAppActivity;
import app.radio.lanlevan.R;
import app.util.CommonToast;
import app.util.PrefUtil;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import hotchemi.android.rate.AppRate;

import java.util.Date;

public class MainActivity extends BaseAppActivity {
    /**
     * Largest gap in milliseconds between two back presses for the second one to exit.
     */
    private static final long TWO_SECOND = 2000;
    private BottomBar bottomBar;
    private ViewGroup cardContainer;
    private ViewGroup gameContainer;
    private ViewGroup homeContainer;
    private ViewGroup toolContainer;
    private ViewGroup puzzleContainer;
    /**
     * Time in milliseconds of the last back press that showed the exit tip. It starts at 0, so the
     * first press always shows the tip.
     */
    private long preTime;

    private void addFragment(int container, Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace removes any fragment already in the container before adding this one; commit
        // schedules the transaction rather than running it immediately.
        transaction.replace(container, fragment);
        transaction.commit();
    }

    private void onBottomBar(int id) {
        // Colors are reapplied on every tab event, so changes to the appPref colors show up the
        // next time a tab is picked.
        updateColor();
        switch (id) {
            case R.id.tab_card:
                // Containers are looked up lazily. updateUi skips any container still null, so one
                // never selected keeps its layout visibility.
                if (cardContainer == null) {
                    cardContainer = findViewById(R.id.card_container);
                }
                updateUi(false, true, false, false, false);
                break;
            case R.id.tab_game:
                if (gameContainer == null) {
                    gameContainer = findViewById(R.id.game_container);
                }
                updateUi(false, false, false, false, true);
                break;
            case R.id.tab_home:
                if (homeContainer == null) {
                    homeContainer = findViewById(R.id.home_container);
                }
                updateUi(true, false, false, false, false);
                break;
            case R.id.tab_puzzle:
                if (puzzleContainer == null) {
                    puzzleContainer = findViewById(R.id.puzzle_container);
                }
                updateUi(false, false, true, false, false);
                break;
            case R.id.tab_tool:
                if (toolContainer == null) {
                    toolContainer = findViewById(R.id.tool_container);
                }
                updateUi(false, false, false, true, false);
                break;
            default:
                break;
        }
    }

    /**
     * Makes the prompt eligible with no install-day wait after three launches, with a two-day
     * remind interval and no later button. monitor runs before the condition check below, which
     * uses these thresholds.
     */
    private void rate() {
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(false)
                .setDebug(false)
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    private void updateColor() {
        bottomBar.setActiveTabColor(ToolsApplication.appPref.accentColor);
        bottomBar.setInActiveTabColor(ToolsApplication.appPref.titleTextColor);
        // Inactive tabs draw the title text color at 80% opacity.
        bottomBar.setInActiveTabAlpha(0.8f);
        for (BottomBarTab bottomBarItem : bottomBar.getAllTabs()) {
            bottomBarItem.setBackgroundColor(ToolsApplication.appPref.primaryColor);
            bottomBarItem.setBarColorWhenSelected(ToolsApplication.appPref.primaryColor);
        }
    }

    /**
     * Parameter order is home, card, puzzle, tool, game, which differs from the switch order
     * above; for example, the card tab passes true in the second slot.
     */
    private void updateUi(boolean home, boolean card, boolean puzzle, boolean tool, boolean game) {
        if (homeContainer != null) {
            homeContainer.setVisibility(home ? View.VISIBLE : View.GONE);
        }
        if (cardContainer != null) {
            cardContainer.setVisibility(card ? View.VISIBLE : View.GONE);
        }
        if (puzzleContainer != null) {
            puzzleContainer.setVisibility(puzzle ? View.VISIBLE : View.GONE);
        }
        if (toolContainer != null) {
            toolContainer.setVisibility(tool ? View.VISIBLE : View.GONE);
        }
        if (gameContainer != null) {
            gameContainer.setVisibility(game ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        bottomBar = findViewById(R.id.bottom_bar);
        // Reselecting routes to onBottomBar too, so tapping the current tab refreshes colors and
        // visibility again.
        bottomBar.setOnTabReselectListener(tabId -> onBottomBar(tabId));
        bottomBar.setOnTabSelectListener(tabId -> onBottomBar(tabId));
        updateColor();
        rate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long nowTime = new Date().getTime();
            // Example: presses at 10,000 ms and 11,500 ms differ by 1,500, which is not more than
            // 2,000, so the second press falls through and exits.
            if (nowTime - preTime > TWO_SECOND) {
                CommonToast.info(R.string.press_again_exit_tip);
                preTime = nowTime;
                return true;
            }
        }
        // Also reached for any non-back key and for the confirming back press, so appPref is saved
        // each time before default handling.
        PrefUtil.savePref(ToolsApplication.appPref);
        return super.onKeyDown(keyCode, event);
    }


}
