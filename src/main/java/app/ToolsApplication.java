/*
 * Application entry point that keeps app-wide state in static fields: preferences, the indexed
 * song lists, an image cache and one background HandlerThread. On startup it queues loading of
 * local songs and radio entries on that thread, which fills songMap and both lists and posts a
 * DataUpdateEvent. It then restores preferences, sets up full-screen ads and the image loader, and
 * starts the audio service. A PermissionGrantedEvent queues a reload of local songs, and
 * onTerminate saves preferences and stops the thread.
 */
package app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDexApplication;
import android.text.format.DateUtils;

import app.ad.FullScreenActivity;
import app.ad.FullScreenAdManager;
import app.audio.playing.AppImageDownloader;
import app.audio.playing.AudioService;
import app.audio.playing.ImageCache;
import app.audio.radio.RadioLoader;
import app.audio.song.Song;
import app.audio.song.SongLoader;
import app.event.DataUpdateEvent;
import app.event.PermissionGrantedEvent;
import app.jamendo.JamendoUtil;
import app.radio.lanlevan.R;
import app.setting.AppPref;
import app.tools.MainActivity;
import app.util.LogUtil;
import app.util.PrefUtil;

import com.facebook.ads.AudienceNetworkAds;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ToolsApplication extends MultiDexApplication {
    private static ToolsApplication mInstance;
    private boolean fullScreenAdInited = false;
    public static AppPref appPref;
    /**
     * Every loaded local song and radio entry, keyed by its idStr; a later entry with the same key
     * replaces the earlier one.
     */
    public static ConcurrentHashMap<String, Song> songMap
            = new ConcurrentHashMap<>();
    public static List<Song> songs = new ArrayList<>();
    public static List<Song> jamendoSongs = new ArrayList<>();
    /**
     * Volatile because they are written on the background thread and read elsewhere; they stop
     * loadSongRadio from reloading a list that is already loaded.
     */
    public static volatile boolean songLoaded;
    public static volatile boolean jamendoLoaded;
    /**
     * A single worker thread, so tasks posted through sBgHandler run one at a time in posting
     * order.
     */
    private static HandlerThread sBgThread = new HandlerThread("app_background");
    private static Handler sBgHandler;
    public static ImageCache imageCache = new ImageCache();

    /**
     * The fallback cover shows while loading, for an empty URI and on failure; RGB_565 uses half
     * the memory per pixel of ARGB_8888.
     */
    public static final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_fallback_cover)
            .showImageForEmptyUri(R.drawable.ic_fallback_cover)
            .showImageOnFail(R.drawable.ic_fallback_cover)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Ads are off during the first delay minutes after first install and for the France locale;
     * for example, delay 30 gives 1,800,000 ms, so an app installed ten minutes ago gets false.
     */
    public static boolean adEnabled(int delay){
        Application app = ToolsApplication.getInstance();
        try {
            PackageInfo pkgInfo = app.getPackageManager().getPackageInfo(
                    app.getPackageName(), 0);
            long installTime = pkgInfo.firstInstallTime;
            long delayTime = DateUtils.MINUTE_IN_MILLIS * delay;
            LogUtil.log("ad delay time:" + delayTime);
            if(System.currentTimeMillis()-installTime < delayTime)
                return false;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the install-time check is skipped and only the locale
            // decides.
            e.printStackTrace();
        }

        // equals matches fr_FR exactly, so other French locales such as fr_CA still get ads.
        if(app.getResources().getConfiguration().locale.equals(Locale.FRANCE))
            return false;
        return true;
    }

    public static ToolsApplication getInstance(){
        return mInstance;
    }

    /**
     * Appends the next batch of radio entries after the current ones; the local list shadows the
     * static songs, so with jamendoSongs [a, b] and a loaded batch [c] the result is [a, b, c].
     */
    public static void loadMoreRadio(){
        ArrayList<Song> songs = RadioLoader.loadMore(mInstance);
        for(Song s : songs)
            songMap.put(s.idStr, s);
        songs.addAll(0, jamendoSongs);
        jamendoSongs = songs;
    }

    /**
     * Runs on the background thread; each half loads only while its flag is false, and
     * DataUpdateEvent is posted even when neither half reloaded.
     */
    public static void loadSongRadio(){
        if(!songLoaded) {
            List<Song> data = SongLoader.getAllSongs(mInstance);
            for (Song s : data) {
                // Local songs get their map key from the numeric id here; radio entries are stored
                // under the idStr they already carry.
                s.idStr = Song.getIdStr(s.id);
                songMap.put(s.idStr, s);
            }
            songs = data;
            songLoaded = true;
        }
        if(!jamendoLoaded){
            List<Song> songs = RadioLoader.load(mInstance);
            for (Song s : songs) {
                songMap.put(s.idStr, s);
            }
            jamendoSongs = songs;
            jamendoLoaded = true;
        }
        EventBus.getDefault().post(new DataUpdateEvent());
    }

    /**
     * sBgHandler is created in onCreate, so this needs onCreate to have run in the main process.
     */
    public static void runInBackground(Runnable runnable) {
        synchronized (sBgHandler) {
            sBgHandler.post(runnable);
        }
    }

    /**
     * Configures the full-screen ad manager at most once per process; ad unit ids come from
     * preferences as space-separated strings, each piece becoming one id.
     */
    public void initAd(){
        if(!adEnabled(appPref.fullAdDelay))
            return;
        if(fullScreenAdInited)
            return;
        String[] fbIds = appPref.fullFacebookAds.split(" ");
        FullScreenAdManager manager = FullScreenAdManager.getInstance().init(this)
                .addNoAdActiviy(MainActivity.class.getName())
                .addNoAdActiviy(FullScreenActivity.class.getName())
                .setFacebookIds(Arrays.asList(fbIds))
                .addTestDevice("814c418495a2634785c8af9845213f6b")
                .addTestDevice("4FEE3E88F174CC06F19D166AE7E95EFF")
                .addTestDevice("eb810e7b-0984-4a55-b0ad-091407b1da99")
                .addTestDevice("4c5d4227-46d8-471c-b511-7454495d8986")
                .addTestDevice("823C975506ADF202467059A69E610879")
                ;
        String[] adIds = appPref.fullAdmobAds.split(" ");
        for(String id : adIds) {
            manager.addAdmob(id);
        }
        fullScreenAdInited = true;
        LogUtil.log("initAd");
    }

    public void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO serves the newest image request first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.imageDownloader(new AppImageDownloader(this));

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the ads-process check so getInstance works in every process.
        mInstance = this;

        // In the ad network's own process the rest of setup is skipped: no background thread,
        // loads, ads or service.
        if(AudienceNetworkAds.isInAdsProcess(this))
            return;

        sBgThread.start();
        sBgHandler = new Handler(sBgThread.getLooper());
        // Both loads share the one worker thread, so loadMoreRadio runs only after loadSongRadio
        // has filled jamendoSongs.
        sBgHandler.post(ToolsApplication::loadSongRadio);
        sBgHandler.post(ToolsApplication::loadMoreRadio);

        appPref = (AppPref) PrefUtil.loadPref(AppPref.class);
        appPref.randomColor();
        // Downloads left from the last run move to downloadingQueue with process set to 100, and
        // downloadQueue is emptied.
        if(appPref.downloadQueue != null && appPref.downloadQueue.size() > 0) {
            appPref.downloadingQueue.addAll(appPref.downloadQueue);
            for(Song song : appPref.downloadingQueue)
                song.process = 100;
            appPref.downloadQueue.clear();
        }

        initAd();
        initImageLoader(this);
        EventBus.getDefault().register(this);
        // Any exception from starting the service is ignored so startup continues.
        try{
            startService(new Intent(this, AudioService.class));
        }catch (Exception e){
        }
    }

    /**
     * Delivered on the main thread; clearing songLoaded makes the queued load reread local songs
     * while jamendoLoaded stays true, so radio entries are not fetched again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionGrantedEvent(PermissionGrantedEvent event){
        songLoaded = false;
        sBgHandler.post(ToolsApplication::loadSongRadio);
    }

    @Override
    public void onTerminate() {
        JamendoUtil.endApp();
        EventBus.getDefault().unregister(this);
        PrefUtil.savePref(appPref);
        super.onTerminate();
        sBgThread.quit();
    }
}
