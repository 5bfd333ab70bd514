/*
 * Shows the app's own full-screen promotion: showSelfFullAd starts this activity at random with
 * the configured percent chance when SelfAd allows it, and onCreate fills the layout through
 * SelfAd.loadAd and closes itself if no ad view results.
 */
package app.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.ToolsApplication;
import app.radio.lanlevan.R;
import app.setting.AppPref;
import app.util.LogUtil;

public class FullScreenActivity extends Activity {
    public static void showSelfFullAd(Context context){
        try{
            // random lies in [0, 100), so a percent of 30 shows the ad when random is at most 30,
            // about three times in ten; any exception is only printed.
            double random = 100d*Math.random();
            LogUtil.log("showSelfAd random:" + random + " percent:" + ToolsApplication.appPref.selfFullAdPercent);
            if(random > ToolsApplication.appPref.selfFullAdPercent)
                return;
            if(!SelfAd.canShow(ToolsApplication.appPref.ignoreAdPkgs, context, true))
                return;
            context.startActivity(new Intent(context, FullScreenActivity.class));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen);
        findViewById(R.id.close).setOnClickListener(v -> finish());
        LinearLayout adContainer = findViewById(R.id.ad_container);
        LogUtil.log("loadAd:" + ToolsApplication.appPref.selfFullAdPkgs);
        AppPref appPref = ToolsApplication.appPref;
        // A null result means no ad view was built, so the activity finishes instead of showing an
        // empty screen.
        if(SelfAd.loadAd(appPref.selfFullAdPkgs, appPref.selfFullAdTitles,
                appPref.selfFullAdUrls, this, adContainer, null, true, 16, false) == null){
            LogUtil.log("adView is null");
            finish();
        }
    }
}
