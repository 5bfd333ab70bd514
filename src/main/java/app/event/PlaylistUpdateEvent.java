/*
 * Empty event class; subscribers act on its arrival alone.
 */
package app.event;

public class PlaylistUpdateEvent {
}
