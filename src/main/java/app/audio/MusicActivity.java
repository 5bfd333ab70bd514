/*
 * Hosts the audio section: a navigation drawer around a sliding music panel, with one fragment
 * container that currently only ever holds the music library. onCreate wires the drawer and window
 * insets, picks or restores the fragment, starts AudioService when it has no instance, registers
 * for EventBus events, and starts a worker thread that fetches a line-based config and copies it
 * into the shared ToolsApplication.appPref on the UI thread. PlayingRadioEvent updates the drawer
 * header with the current song. onDestroy saves appPref and unregisters from EventBus.
 */
package app.audio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ToolsApplication;
import app.audio.base.BasePanelActivity;
import app.audio.event.PlayingRadioEvent;
import app.audio.glide.SongGlideRequest;
import app.audio.playing.AudioService;
import app.audio.playing.SleepTimerDialog;
import app.audio.song.Song;
import app.audio.util.interfaces.CabHolder;
import app.audio.util.util.NavigationUtil;
import app.audio.util.util.Util;
import app.radio.lanlevan.R;
import app.setting.SettingsActivity;
import app.setting.theme.ATHUtil;
import app.setting.theme.NavigationViewUtil;
import app.util.ColorUtil;
import app.util.HttpTool;
import app.util.PrefUtil;

import com.bumptech.glide.Glide;
import com.lanlevan.music.RC4;

import hotchemi.android.rate.AppRate;

import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicActivity extends BasePanelActivity implements CabHolder {

    public static final String TAG = MusicActivity.class.getSimpleName();

    /**
     * The only index setMusicChooser acts on; it is also the value stored in appPref.lastNavIndex.
     */
    private static final int LIBRARY = 0;
    /**
     * Static, so it is shared by every instance in the process. requestConfig sets it and returns
     * at once while it is true; this class never sets it back to false.
     */
    public static boolean loading = false;


    DrawerLayout drawerLayout;
    NavigationView navigationView;
    @Nullable
    MainActivityFragmentCallbacks currentFragment;
    @Nullable
    private View navigationDrawerHeader;
    /**
     * The last song received through onPlayingRadioEvent; null until the first such event, which
     * keeps the drawer header absent.
     */
    private Song navSong;

    /**
     * AppRate counts launches through monitor(), and the dialog is shown only once those counts
     * meet the thresholds set here, for example after the third launch.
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

    /**
     * Runs on the worker thread started in onCreate, because it does blocking network I/O. Only
     * the parsing and the writes to appPref are posted to the UI thread.
     */
    private void requestConfig() {
        if (loading) return;
        HttpURLConnection connection = null;
        try {
            loading = true;
            // The URL string is produced at run time by RC4.decry_RC4 from a constant and a key
            // string. Connect and read each time out after 30 seconds.
            connection = (HttpURLConnection) new URL(RC4.decry_RC4("30c467334fd274d4e985e0b07626f6e48e4d8b8089666118190d7c21284bd58f91d3544c1822ca797780b2c164d128149bf7cdcaa778ed04b74e2f4f9db3cf1e09f44063279d5bba0a3d4a154d891a5e01cb", "SpeedChargingActivity")).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // Any other status code is ignored silently, leaving appPref unchanged.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String data = HttpTool.readData(connection.getInputStream(), "utf-8");
                runOnUiThread(() -> {
                    try {
                        String[] config = data.split("\n");

                        ToolsApplication.appPref.cloudId = config[0];
                        // The old values are captured before they are overwritten, so the code
                        // below can tell whether the server changed them.
                        int fullDelay = ToolsApplication.appPref.fullAdDelay;
                        ToolsApplication.appPref.fullAdDelay = Integer.parseInt(config[1]);
                        int realDelay = ToolsApplication.appPref.fullAdDelay;
                        int nativeDelay = ToolsApplication.appPref.nativeAdDelay;
                        ToolsApplication.appPref.nativeAdDelay = Integer.parseInt(config[2]);
                        int realNativeDelay = ToolsApplication.appPref.nativeAdDelay;

                        // Optional fields, applied in index order. A short or malformed response
                        // stops at the first bad index, so earlier fields keep their new values
                        // and later ones keep their old values.
                        try {
                            ToolsApplication.appPref.adIconClickable = Boolean.parseBoolean(config[3]);
                            ToolsApplication.appPref.fullAdFacebookFirstPercent = Integer.parseInt(config[4]);
                            ToolsApplication.appPref.fullAdmobAds = config[5];
                            ToolsApplication.appPref.admobCached = Boolean.parseBoolean(config[6]);
                            ToolsApplication.appPref.fullFacebookAds = config[7];
                            ToolsApplication.appPref.facebookAdPeriod = Integer.parseInt(config[8]);
                            ToolsApplication.appPref.admobAdPeriod = Integer.parseInt(config[9]);
                            ToolsApplication.appPref.flowAdDelay = Integer.parseInt(config[10]);
                            ToolsApplication.appPref.showLockScreen = Boolean.parseBoolean(config[11]);
                            ToolsApplication.appPref.flowIds = config[12];
                            ToolsApplication.appPref.playingId = config[13];
                            ToolsApplication.appPref.filterSongs = config[14];
                            ToolsApplication.appPref.fullAdPeriod = Integer.parseInt(config[15]);

                            ToolsApplication.appPref.firstInstallShowFullAdPercent = Integer.parseInt(config[16]);
                            ToolsApplication.appPref.onResumeAdCheck = Boolean.parseBoolean(config[17]);

                            ToolsApplication.appPref.selfFullAdPercent = Integer.parseInt(config[18]);
                            ToolsApplication.appPref.selfFullAdPkgs = config[19];
                            ToolsApplication.appPref.selfFullAdTitles = config[20];
                            ToolsApplication.appPref.selfFullAdUrls = config[21];
                            ToolsApplication.appPref.ignoreAdPkgs = config[22];
                            ToolsApplication.appPref.selfFlowAdPercent = Integer.parseInt(config[23]);
                            ToolsApplication.appPref.selfFlowAdPkgs = config[24];
                            ToolsApplication.appPref.selfFlowAdTitles = config[25];
                            ToolsApplication.appPref.selfFlowAdUrls = config[26];
                            ToolsApplication.appPref.selfPlayingAdPercent = Integer.parseInt(config[27]);
                            ToolsApplication.appPref.selfPlayingAdPkgs = config[28];
                            ToolsApplication.appPref.selfPlayingAdTitles = config[29];
                            ToolsApplication.appPref.selfPlayingAdUrls = config[30];

                        } catch (Exception ignored) {
                        }

                        // realDelay is an int, so "< 1.5" means 1 or less. Example: the stored
                        // delay was 5 and the server sends 1, so 1 differs from 5 and is under
                        // 1.5; the ad is then initialised only if a random number from 0 to 99
                        // falls below firstInstallShowFullAdPercent.
                        if (realDelay != fullDelay && realDelay < 1.5 &&
                                (int) (Math.random() * 100) < ToolsApplication.appPref.firstInstallShowFullAdPercent)
                            ToolsApplication.getInstance().initAd();
                        if (realNativeDelay != nativeDelay && realNativeDelay < 1.5) initAd();

                    } catch (Exception ignored) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnects even when reading or parsing throws.
            if (connection != null) connection.disconnect();
        }
    }


    private void restoreCurrentFragment() {
        // After recreation, the fragment manager has already restored the fragment, so only the
        // reference is fetched again. The cast throws if that fragment does not implement
        // MainActivityFragmentCallbacks.
        currentFragment = (MainActivityFragmentCallbacks) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void setCurrentFragment(Fragment fragment) {
        // commit() runs later, but currentFragment is set at once, so back presses go to the new
        // fragment even before the transaction runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, null).commit();
        currentFragment = (MainActivityFragmentCallbacks) fragment;
    }

    /**
     * The index is saved even when it matches no case, and such an index leaves the container
     * unchanged.
     */
    private void setMusicChooser(int id) {
        ToolsApplication.appPref.lastNavIndex = id;

        if (id == LIBRARY) {
            navigationView.setCheckedItem(R.id.nav_library);
            setCurrentFragment(MusicFragment.newInstance());
        }
    }

    private void setUpDrawerLayout() {
        setUpNavigationView();

    }

    private void setUpNavigationView() {

        int iconColor = ATHUtil.resolveColor(this, R.attr.iconColor, ColorUtil.textColorSecondary(this));
        int accentColor = ToolsApplication.appPref.accentColor;

        NavigationViewUtil.setItemIconColors(navigationView, iconColor, accentColor);
        NavigationViewUtil.setItemTextColors(navigationView, ToolsApplication.appPref.primaryColor, accentColor);

        // The drawer is closed first. Each action is posted 200 ms later, so it starts after the
        // drawer has begun to close. Returning true for every item marks the tapped item as
        // selected.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            //This method will trigger on item Click of navigation menu
            drawerLayout.closeDrawers();

            switch (menuItem.getItemId()) {
                case R.id.nav_library:
                    new Handler().postDelayed(() -> setMusicChooser(LIBRARY), 200L);
                    break;
                case R.id.action_sleep_timer:
                    new Handler().postDelayed(() -> new SleepTimerDialog().show(getSupportFragmentManager(), "SET_SLEEP_TIMER"), 200L);
                    break;
                case R.id.action_equalizer:
                    new Handler().postDelayed(() -> NavigationUtil.openEqualizer(MusicActivity.this), 200L);
                    break;
                case R.id.action_setting:
                    new Handler().postDelayed(() -> startActivity(new Intent(this, SettingsActivity.class)), 200L);
                    break;
            }
            return true;
        });
    }

    /**
     * The header is inflated once and then reused, and it is removed again when there is no song.
     * Its click listener only closes the drawer.
     */
    private void updateNavigationDrawerHeader() {
        if (navSong != null) {
            if (navigationDrawerHeader == null) {
                navigationDrawerHeader = navigationView.inflateHeaderView(R.layout.nav_drawer_header);
                navigationDrawerHeader.setOnClickListener(v -> drawerLayout.closeDrawers());
            }

            ((TextView) navigationDrawerHeader.findViewById(android.support.v4.R.id.title)).setText(navSong.name);
            ((TextView) navigationDrawerHeader.findViewById(android.support.v4.R.id.text)).setText(navSong.tags);
            SongGlideRequest.Builder currentImage = SongGlideRequest.Builder.from(Glide.with(this), navSong);
            // For a Jamendo song, the image comes from its favicon instead of the song itself.
            if (navSong.isJamendo())
                currentImage = SongGlideRequest.Builder.from(Glide.with(this), navSong.favicon);
            currentImage.checkIgnoreMediaStore(this).build().into((ImageView) navigationDrawerHeader.findViewById(R.id.image));
        } else if (navigationDrawerHeader != null) {
            navigationView.removeHeaderView(navigationDrawerHeader);
            navigationDrawerHeader = null;
        }
    }

    @Override
    protected View createContentView() {
        // The drawer layout is the root view. The player content is placed inside it through
        // wrapSlidingMusicPanel, so the sliding panel sits within the drawer's content area.
        View contentView = getLayoutInflater().inflate(R.layout.music_player_drawer, null);
        ViewGroup drawerContent = contentView.findViewById(R.id.drawer_content_container);
        drawerContent.addView(wrapSlidingMusicPanel(R.layout.music_player_content));
        return contentView;
    }

    @Override
    public boolean handleBackPress() {
        // Checks run in order: the open drawer first, then the base class, and the current
        // fragment only when the base class did not handle the press.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
            return true;
        }

        return super.handleBackPress() || (currentFragment != null && currentFragment.handleBackPress());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigationView = findViewById(R.id.navigation_view);
        drawerLayout = findViewById(R.id.drawer_layout);


        // On KitKat, the status bar is made translucent, and fitsSystemWindows is turned off so
        // that views do not add padding for it.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Util.setStatusBarTranslucent(getWindow());
            drawerLayout.setFitsSystemWindows(false);
            navigationView.setFitsSystemWindows(false);

            View drawerContent = findViewById(R.id.drawer_content_container);
            drawerContent.setFitsSystemWindows(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the navigation view gets the real insets. The listener then
            // returns zeroed insets, so the rest of the drawer is not padded.
            drawerLayout.setOnApplyWindowInsetsListener((v, insets) -> {
                navigationView.dispatchApplyWindowInsets(insets);
                return insets.replaceSystemWindowInsets(0, 0, 0, 0);
            });
        }


        setUpDrawerLayout();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.audio);
        }

        setTitle(R.string.audio);

        // On a fresh start, the last saved section is reopened. On recreation, the existing
        // fragment is reused instead of being replaced.
        if (savedInstanceState == null) {
            setMusicChooser(ToolsApplication.appPref.lastNavIndex);
        } else {
            restoreCurrentFragment();
        }

        // Starts the service only if it has no instance yet. Any exception is printed and onCreate
        // goes on.
        if (AudioService.sInstance == null)
            try {
                Intent intent = new Intent(AudioService.ACTION_INIT);
                intent.setClass(this, AudioService.class);
                getApplicationContext().startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        // The check avoids registering twice; registration is undone in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        rate();

        new Thread(this::requestConfig).start();
        initAd();
    }

    private void initAd() {}

    @Override
    protected void onDestroy() {
        // Persists appPref, including lastNavIndex and any values written by requestConfig.
        PrefUtil.savePref(ToolsApplication.appPref);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home button toggles the drawer, and the item is consumed either way.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
            } else {
                drawerLayout.openDrawer(navigationView);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayingRadioEvent(PlayingRadioEvent event) {

        // Null songs and a song equal to the current one are skipped, so the header and its image
        // are not reloaded for repeat events.
        if (event.song != null && !event.song.equals(navSong)) {
            this.navSong = event.song;
            updateNavigationDrawerHeader();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ToolsApplication.appPref.onResumeAdCheck)
            ToolsApplication.getInstance().initAd();
    }

    @Override
    public ActionMode openCab(@NonNull ActionMode.Callback callback) {
        return startSupportActionMode(callback);
    }

    /**
     * Any fragment placed in fragment_container must implement this interface, because both
     * restoreCurrentFragment and setCurrentFragment cast to it.
     */
    public interface MainActivityFragmentCallbacks {
        boolean handleBackPress();
    }
}
