/*
 * Turns media-button key events into AudioService intents. onReceive takes the key event from
 * ACTION_MEDIA_BUTTON broadcasts. processKey maps it on key-down to previous, next or
 * toggle-playback and starts the service with that action. The static register and unregister
 * methods attach this receiver to the AudioManager. A quick second play/pause or headset press
 * counts as a double click and skips to the next track.
 */
package app.audio.playing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    private static final int DOUBLE_CLICK_DELAY = 600;

    /**
     * Uptime of the last play/pause or headset key-down, shared across all calls.
     */
    private static long sLastClickTime = 0;

    public static boolean processKey(Context context, KeyEvent event) {
        if (event == null) return false;
        String cmd = null;
        int action = event.getAction();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (action == KeyEvent.ACTION_DOWN) {
                    cmd = AudioService.ACTION_PREVIOUS_TRACK;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (action == KeyEvent.ACTION_DOWN) {
                    cmd = AudioService.ACTION_NEXT_TRACK;
                }
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (action == KeyEvent.ACTION_DOWN) {
                    long eventTime = SystemClock.uptimeMillis();
                    // a second press within the delay skips to the next track
                    if (eventTime - sLastClickTime < DOUBLE_CLICK_DELAY) {
                        cmd = AudioService.ACTION_NEXT_TRACK;
                    } else {
                        cmd = AudioService.ACTION_TOGGLE_PLAYBACK;
                    }
                    sLastClickTime = eventTime;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (action == KeyEvent.ACTION_DOWN) {
                    cmd = AudioService.ACTION_TOGGLE_PLAYBACK;
                }
                break;
            // Unrecognized keys return false, so onReceive leaves the broadcast running.
            // Recognized keys return true even on key-up, when no intent is sent.
            default:
                return false;
        }
        if (cmd != null) {
            Intent intent = new Intent(context, AudioService.class);
            intent.setAction(cmd);
            intent.setPackage(context.getPackageName());
            context.getApplicationContext().startService(intent);
        }
        return true;
    }

    public static void registerMediaButton(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
        } catch (Exception ignored) {
        }
    }

    public static void reloadPreference(Context context) {
        registerMediaButton(context);
    }

    public static void unregisterMediaButton(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                boolean handled = processKey(context, intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
                // Aborting an ordered broadcast stops lower-priority receivers from also reacting
                // to a key this receiver has consumed.
                if (handled && isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
