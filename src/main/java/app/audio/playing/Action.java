/*
 * Playback commands passed to AudioService.performAction, as the mini player does.
 */
package app.audio.playing;

public enum Action {

    PlaySingle, PlayList, PlayPause, NextTrack, PreviousTrack, ShiftToTrack, SwitchCycleMode,

}
