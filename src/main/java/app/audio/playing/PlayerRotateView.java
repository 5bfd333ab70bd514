/*
 * Frame layout spun by an endless linear rotation animator. doStart begins or resumes the turn,
 * and stop pauses it at the current angle.
 */
package app.audio.playing;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * The cover disc: it turns while the track plays and halts where it is when stopped.
 */
public class PlayerRotateView extends FrameLayout {
    /**
     * One cycle is a full turn, from 0 to 360 degrees.
     */
    private final ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);

    public PlayerRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 20,000 ms per turn, repeated forever at constant speed.
        animator.setDuration(20000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
    }

    public void doStart() {
        // Calling start() again would restart from 0 degrees, so a started animator is resumed
        // instead.
        if (!animator.isStarted()) {
            animator.start();
        } else {
            animator.resume();
        }
    }

    public void stop() {
        // Pausing keeps the current angle for the next resume.
        animator.pause();
    }
}
