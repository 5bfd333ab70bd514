/*
 * Launches the system audio-effect panel for the player's session, with a toast when no app can
 * handle the intent.
 */
package app.audio.util.util;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.support.annotation.NonNull;

import app.audio.playing.AudioService;
import app.radio.lanlevan.R;
import app.util.CommonToast;

public class NavigationUtil {

    /**
     * Opens the system's audio-effect panel for the music session, or says that there is none.
     */
    public static void openEqualizer(@NonNull Activity activity) {
        Intent effects = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        // Session 0 is sent when the service is not running.
        effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                AudioService.sInstance != null ? AudioService.sInstance.getAudioSessionId() : 0);
        effects.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getPackageName());
        effects.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
        // Checking resolveActivity first avoids an ActivityNotFoundException on devices without an
        // effects app.
        if (effects.resolveActivity(activity.getPackageManager()) == null) {
            CommonToast.info(R.string.no_equalizer);
            return;
        }
        activity.startActivityForResult(effects, 0);
    }
}
