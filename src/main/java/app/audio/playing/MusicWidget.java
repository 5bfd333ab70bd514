/*
 * Draws the home-screen player widget from the expanded-notification layout: the cover bitmap from
 * AudioService, the title and tags of the given song, a favorite star and a play/pause icon. Each
 * button is wired to an AudioService action, and the rest of the widget opens MusicActivity. The
 * static sEnabled flag, kept by onEnabled, onDisabled, onUpdate and checkEnabled, gates every call
 * to updateWidget. When the service is not running, onUpdate starts it with ACTION_INIT instead of
 * drawing.
 */
package app.audio.playing;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;

import app.ToolsApplication;
import app.audio.MusicActivity;
import app.audio.song.Song;
import app.radio.lanlevan.R;
import app.util.IconUtil;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;

public class MusicWidget extends AppWidgetProvider {

    public static boolean sEnabled;

    public static void checkEnabled(Context context, AppWidgetManager appWidgetManager) {
        try {
            // True when at least one instance of this widget is placed; on an exception the flag
            // keeps its old value.
            sEnabled = appWidgetManager.getAppWidgetIds(new ComponentName(context, MusicWidget.class)).length != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the cover from AudioService.sInstance, so the service must be running; onUpdate checks
     * this before calling.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, Song song, boolean isLoading, boolean isPlaying) {
        if (!sEnabled) return;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_expanded);
        // The notification layout's close button is hidden in the widget.
        remoteViews.setViewVisibility(R.id.close, View.GONE);
        /// cover
        Bitmap bitmap = AudioService.sInstance.getBitmap();
        if (bitmap == null) {
            remoteViews.setImageViewResource(R.id.cover, R.drawable.ic_fallback_cover);
        } else {
            remoteViews.setImageViewBitmap(R.id.cover, bitmap);
        }
        // A null song leaves the layout's default texts in place.
        if (song != null) {
            remoteViews.setTextViewText(android.support.v4.R.id.title, song.name);
            remoteViews.setTextViewText(R.id.artist, song.tags);
        }
        ///fav star
        if (ToolsApplication.appPref.favPlaylist.contains(song)) {
            // The accent-colored icon is converted to a bitmap because RemoteViews can carry a
            // bitmap but not an arbitrary drawable.
            Drawable favIcon = IconUtil.icon(context, GoogleMaterial.Icon.gmd_favorite, ToolsApplication.appPref.accentColor);
            remoteViews.setImageViewBitmap(R.id.fav, IconUtil.drawableToBitmap(favIcon));
        } else {
            remoteViews.setImageViewResource(R.id.fav, R.drawable.fav_noti);
        }
        ///play pause button
        if (isPlaying) {
            // Playing outranks loading, matching the three icon states of the mini player.
            remoteViews.setImageViewResource(R.id.play_pause, R.drawable.ic_pause);
        } else if (isLoading) {
            remoteViews.setImageViewResource(R.id.play_pause, R.drawable.ic_pause_waiting);
        } else {
            remoteViews.setImageViewResource(R.id.play_pause, R.drawable.ic_play_big);
        }
        /// actions
        {
            ComponentName serviceName = new ComponentName(context, AudioService.class);

            // All four PendingIntents share request code 0, yet they stay distinct because their
            // intent actions differ.
            remoteViews.setOnClickPendingIntent(R.id.fav, PendingIntent.getService(context, 0, new Intent(AudioService.ACTION_FAV_TRACK).setComponent(serviceName), 0));
            remoteViews.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(context, 0, new Intent(AudioService.ACTION_TOGGLE_PLAYBACK).setComponent(serviceName), 0));
            remoteViews.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 0, new Intent(AudioService.ACTION_NEXT_TRACK).setComponent(serviceName), 0));
            remoteViews.setOnClickPendingIntent(R.id.previous, PendingIntent.getService(context, 0, new Intent(AudioService.ACTION_PREVIOUS_TRACK).setComponent(serviceName), 0));
            ///for starting app
            Intent intent = new Intent(context.getApplicationContext(), MusicActivity.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is required to start an activity from outside an activity.
            // RESET_TASK_IF_NEEDED, together with the launcher category, brings the app up as the
            // launcher would.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            remoteViews.setOnClickPendingIntent(R.id.rootLayout, PendingIntent.getActivity(context, 0, intent, 0));
        }
        ComponentName thisWidget = new ComponentName(context, MusicWidget.class);
        // Targeting the provider's component updates every placed instance with the same views.
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }

    @Override
    public void onDisabled(Context context) {
        sEnabled = false;
    }

    @Override
    public void onEnabled(Context context) {
        sEnabled = true;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (AudioService.sInstance != null) {
            updateWidget(context, appWidgetManager, ToolsApplication.appPref.getCurrentTrack(), AudioService.sInstance.isLoading(), AudioService.sInstance.isPlaying());
        } else {
            Intent intent = new Intent(AudioService.ACTION_INIT);
            intent.setPackage(context.getPackageName());
            context.getApplicationContext().startService(intent);
        }
        // Set after the update call, so when the flag was still false, this pass draws nothing and
        // only later redraws take effect.
        sEnabled = true;
    }
}
