/*
 * Event carrying one cycle mode number to its subscribers.
 */
package app.audio.event;

public class CycleModeEvent {
    public final int cycleMode;

    public CycleModeEvent(int cycleMode) {
        this.cycleMode = cycleMode;
    }
}
