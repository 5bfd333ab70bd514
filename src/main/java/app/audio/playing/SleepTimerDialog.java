/*
 * Dialog that asks for a number of minutes and arms an alarm to send ACTION_CLOSE_NOTIFICATION to
 * AudioService once that time passes. The length is kept in appPref.sleepTimer in seconds, and the
 * due time in appPref.nextSleepTimerElapsedRealTime. The cancel button is offered only while that
 * due time is still ahead.
 */
package app.audio.playing;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;

import app.radio.lanlevan.R;

import com.afollestad.materialdialogs.MaterialDialog;

import static app.ToolsApplication.appPref;

/**
 * Takes the minutes after which playback closes; while a timer is set it can be cancelled.
 */
public class SleepTimerDialog extends DialogFragment {

    /**
     * Built identically each time with request code 0, so the intent passed to cancel matches the
     * one that was set.
     */
    private PendingIntent closeIntent(Context context) {
        Intent intent = new Intent(AudioService.ACTION_CLOSE_NOTIFICATION).setClass(context, AudioService.class);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The alarm and its intent are built from the application context rather than the
        // activity.
        Context context = getActivity().getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Digits only, 1 to 4 characters, so at most 9999 minutes. The field starts at the last
        // length converted from seconds to minutes.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.action_sleep_timer)
                .positiveText(R.string.ok)
                .negativeText(android.R.string.cancel)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .inputRange(1, 4)
                .input(getString(R.string.minutes), String.valueOf(appPref.sleepTimer / 60), false, (dialog, input) -> {
                    int minutes = Integer.parseInt(input.toString());
                    // For example, 30 minutes is stored as 1800 seconds, and the due time becomes
                    // now plus 1,800,000 ms.
                    appPref.sleepTimer = minutes * 60L;
                    appPref.nextSleepTimerElapsedRealTime = SystemClock.elapsedRealtime() + appPref.sleepTimer * 1000;
                    // ELAPSED_REALTIME_WAKEUP counts time since boot including deep sleep and
                    // wakes the device when due.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, appPref.nextSleepTimerElapsedRealTime, closeIntent(context));
                });
        if (appPref.nextSleepTimerElapsedRealTime > SystemClock.elapsedRealtime()) {
            builder.neutralText(R.string.cancel_sleep_timer).onNeutral((dialog, which) -> {
                alarmManager.cancel(closeIntent(context));
                // -1 is below any elapsed time, so the cancel button is no longer offered.
                appPref.nextSleepTimerElapsedRealTime = -1;
            });
        }
        return builder.build();
    }
}
