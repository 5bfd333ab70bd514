package app.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ToolsApplication;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's own cross-promotion ads: the promoted apps are the comma-separated
 * packages, titles and urls of AppPref, one row a promoted app.
 */
public class SelfAd {

    private static String[] split(String list) {
        return TextUtils.isEmpty(list) ? new String[0] : list.split(",");
    }

    /**
     * True when some promoted package (of the full-screen or the flow ads) is not ignored.
     */
    public static boolean canShow(String ignorePkgs, Context context, boolean fullScreen) {
        List<String> ignored = Arrays.asList(split(ignorePkgs));
        String pkgs = fullScreen ? ToolsApplication.appPref.selfFullAdPkgs : ToolsApplication.appPref.selfFlowAdPkgs;
        for (String pkg : split(pkgs)) {
            if (!ignored.contains(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a row a promoted app to the container, showing its title; a tap opens its url. Returns
     * the rows' view, or null when there is no package.
     */
    public static View loadAd(String pkgs, String titles, String urls, Activity activity, ViewGroup container,
                              View.OnClickListener clickListener, boolean fullScreen, int textSizeSp,
                              boolean showIcon) {
        String[] packages = split(pkgs);
        if (packages.length == 0) {
            return null;
        }
        String[] titleList = split(titles);
        String[] urlList = split(urls);
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < packages.length; i++) {
            TextView row = new TextView(activity);
            row.setText(i < titleList.length ? titleList[i] : packages[i]);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            String url = i < urlList.length ? urlList[i] : "market://details?id=" + packages[i];
            row.setOnClickListener(v -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (clickListener != null) clickListener.onClick(v);
            });
            rows.addView(row);
        }
        container.addView(rows);
        return rows;
    }
}
