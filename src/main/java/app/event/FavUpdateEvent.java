/*
 * Marker event with no fields; receiving it is the whole signal.
 */
package app.event;

public class FavUpdateEvent {
}
