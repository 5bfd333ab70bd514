/*
 * Holds the app's settings and saved state in one Serializable object: ad tuning values, theme
 * hours and colors, page and grid layout choices, sleep timer values, and the playlists and song
 * queues. Code reads and writes a shared instance, ToolsApplication.appPref. The helper methods
 * work on that shared instance's queues and colors even when called on another AppPref. Field
 * initializers read colors from ToolsApplication.getInstance(), so an AppPref can only be built
 * once the application object exists.
 */
package app.setting;

import android.annotation.SuppressLint;
import android.text.format.DateUtils;

import app.ToolsApplication;
import app.audio.playlist.data.FavoritePlaylist;
import app.audio.playlist.data.HistoryPlaylist;
import app.audio.playlist.data.Playlist;
import app.audio.song.Song;
import app.radio.lanlevan.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AppPref implements Serializable {

    public String cloudId = "";

    public int fullAdDelay = 50000;

    public int nativeAdDelay = 30;

    public boolean adIconClickable = true;

    public int fullAdFacebookFirstPercent = 0;

    public String fullAdmobAds = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_1 YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_2";

    public boolean admobCached = true;

    public String fullFacebookAds = "YOUR_FACEBOOK_PLACEMENT_ID_1 YOUR_FACEBOOK_PLACEMENT_ID_2";


    public int facebookAdPeriod = 10;

    public int admobAdPeriod = 10;

    public int flowAdDelay = 5;

    public boolean showLockScreen = false;

    public String flowIds = "";

    public String playingId = "";

    public String filterSongs = "";

    public int fullAdPeriod = 5;

    public int firstInstallShowFullAdPercent = 0;

    public boolean onResumeAdCheck = false;

    public int selfFullAdPercent = 100;

    public String selfFullAdPkgs = "";

    public String selfFullAdTitles = "";

    public String selfFullAdUrls = "";

    public String ignoreAdPkgs = "";

    public int selfFlowAdPercent = 100;

    public String selfFlowAdPkgs = "";

    public String selfFlowAdTitles = "";

    public String selfFlowAdUrls = "";

    public int selfPlayingAdPercent = 100;

    public String selfPlayingAdPkgs = "";

    public String selfPlayingAdTitles = "";

    public String selfPlayingAdUrls = "";

    /**
     * These are color resource ids, not color values; randomColor resolves them through
     * Resources.getColor. The 18 entries give valid indices 0 to 17.
     */
    public static final List<Integer> availableColors = Arrays.asList(
            R.color.md_red_500,
            R.color.md_pink_500,
            R.color.md_purple_500,
            R.color.md_deep_purple_500,
            R.color.md_indigo_500,
            R.color.md_blue_500,
            R.color.md_light_blue_500,
            R.color.md_cyan_500,
            R.color.md_teal_500,
            R.color.md_green_500,
            R.color.md_light_green_500,
            R.color.md_amber_500,
            R.color.md_orange_500,
            R.color.md_deep_orange_500,
            R.color.md_brown_500,
            R.color.md_grey_900,
            R.color.md_blue_grey_500,
            R.color.md_teal_900
    );
    /**
     * Each row holds three indices into availableColors, used in order for primaryColor,
     * accentColor and iconColor, so every value must stay below 18. For example, the row {14, 11,
     * 12} yields a brown primary, an amber accent and an orange icon.
     */
    private static int[][] randomColors = {
            {14, 11, 12},
            {4, 1, 4},
            {8, 12, 8},
            {17, 11, 12},
            {3, 1, 3},
            {16, 14, 16},
            {1, 12, 1},
            {16, 0, 16},
            {0, 12, 0},
            {6, 1, 6},
            {7, 1, 7}
    };

    public static final int CYCLE_NORMAL = 0;

    public static final int CYCLE_REPEAT = 1;

    public static final int CYCLE_SHUFFLE = 2;

    public static final int QueueSizeMax = 100;

    /**
     * With these defaults, Day covers hours 7 through 20 and Night covers hours 21 through 6;
     * AppTheme compares the current hour against both fields.
     */
    public int themeHourFrom = 7;

    public int themeHourTo = 21;

    public AppTheme appTheme = AppTheme.Day;

    /**
     * The settings theme dialog preselects this value and overwrites it.
     */
    public AppTheme selectedTheme = AppTheme.Day;

    /**
     * When this is false, randomColor returns without changing any color.
     */
    public boolean isRandomColor = false;

    public boolean isNavColored = true;

    public boolean isNotificationColored = true;

    public boolean isIconColored = true;

    public float statusAlpha = 0.6f;

    /**
     * These colors are resolved once at construction from the application's resources; randomColor
     * and the settings color pickers overwrite the shared instance's values.
     */
    public int primaryColor = ToolsApplication.getInstance().getResources().getColor(R.color.md_orange_600);

    public int accentColor = ToolsApplication.getInstance().getResources().getColor(R.color.md_red_500);

    public int iconColor = ToolsApplication.getInstance().getResources().getColor(R.color.md_orange_300);

    public int titleTextColor = ToolsApplication.getInstance().getResources().getColor(R.color.md_blue_grey_50);

    public int startPage = 1;

    public int lastPage = 1;

    public int lastNavIndex = 0;

    public boolean albumColoredFooters = true;

    public boolean songColoredFooters = true;

    public boolean ignoreMediaStoreArtwork = false;

    public long sleepTimer = 30 * 60;

    public long nextSleepTimerElapsedRealTime = -1;

    public boolean showStartAd = false;

    public boolean showFacebookAd = false;

    /**
     * Five minutes in milliseconds, which is 300000.
     */
    public long adPeriod = DateUtils.MINUTE_IN_MILLIS * 5;

    public boolean dontAskStoragePermissionAgain = false;

    /**
     * Holds one of CYCLE_NORMAL, CYCLE_REPEAT or CYCLE_SHUFFLE.
     */
    public int cycleMode = CYCLE_NORMAL;

    public ArrayList<String> removedRadios = new ArrayList<>();

    public ArrayList<Playlist> playlists = new ArrayList<>();

    public FavoritePlaylist favPlaylist = new FavoritePlaylist();

    public HistoryPlaylist recentPlaylist = new HistoryPlaylist();

    public ArrayList<Song> playingQueue = new ArrayList<>();

    public ArrayList<Song> downloadingQueue = new ArrayList<>();

    public ArrayList<Song> downloadQueue = new ArrayList<>();

    public int currentTrackIndex = 0;

    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, Integer> gridSize = new HashMap<>();

    public AppPref() {

        // Seeds gridSize with one value for each key from 1 through 11.
        gridSize.put(1, 1);
        gridSize.put(3, 1);
        gridSize.put(8, 1);
        gridSize.put(10, 2);
        gridSize.put(7, 3);
        gridSize.put(11, 3);
        gridSize.put(5, 1);
        gridSize.put(4, 1);
        gridSize.put(9, 1);
        gridSize.put(6, 2);
        gridSize.put(2, 1);
    }

    /**
     * Reads the queue of the shared ToolsApplication.appPref but indexes it with this object's
     * currentTrackIndex. Any exception from get gives null instead of propagating, for example
     * index 3 on a three-song queue, index -1, or an empty queue.
     */
    public Song getCurrentTrack() {
        if (ToolsApplication.appPref.playingQueue != null) {
            try {
                return ToolsApplication.appPref.playingQueue.get(currentTrackIndex);
            } catch (Exception e) {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Returns the element in the shared downloadingQueue that equals song by equals, which may be
     * a different object from the argument. When no element matches, indexOf gives -1, get(-1)
     * throws, and the catch returns null.
     */
    public Song getDownloadingTrack(Song song) {
        if (ToolsApplication.appPref.downloadingQueue != null) {
            try {
                int index = ToolsApplication.appPref.downloadingQueue.indexOf(song);
                return ToolsApplication.appPref.downloadingQueue.get(index);
            } catch (Exception e) {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Checks this object's isRandomColor flag but writes the three colors into the shared
     * ToolsApplication.appPref. A new Random is built on each call, and one row of randomColors is
     * picked uniformly.
     */
    public void randomColor() {
        if (!isRandomColor) return;

        int[] colors = randomColors[(new Random()).nextInt(randomColors.length)];
        // availableColors holds color resource ids; resolve them to color values
        ToolsApplication.appPref.primaryColor =
                ToolsApplication.getInstance().getResources().getColor(availableColors.get(colors[0]));
        ToolsApplication.appPref.accentColor =
                ToolsApplication.getInstance().getResources().getColor(availableColors.get(colors[1]));
        ToolsApplication.appPref.iconColor =
                ToolsApplication.getInstance().getResources().getColor(availableColors.get(colors[2]));
    }
}
