package app.ad;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the interstitial ad manager (Admob and Facebook ads), which is not rebuilt: it
 * keeps what it is given and shows no network ad.
 */
public class FullScreenAdManager {
    private static final FullScreenAdManager INSTANCE = new FullScreenAdManager();

    public Application application;
    public final List<String> noAdActivities = new ArrayList<>();
    public final List<String> facebookIds = new ArrayList<>();
    public final List<String> testDevices = new ArrayList<>();
    public final List<String> admobIds = new ArrayList<>();

    public static FullScreenAdManager getInstance() {
        return INSTANCE;
    }

    public FullScreenAdManager init(Application application) {
        this.application = application;
        return this;
    }

    public FullScreenAdManager addNoAdActiviy(String activity) {
        noAdActivities.add(activity);
        return this;
    }

    public FullScreenAdManager setFacebookIds(List<String> ids) {
        facebookIds.clear();
        facebookIds.addAll(ids);
        return this;
    }

    public FullScreenAdManager addTestDevice(String device) {
        testDevices.add(device);
        return this;
    }

    public FullScreenAdManager addAdmob(String id) {
        admobIds.add(id);
        return this;
    }
}
