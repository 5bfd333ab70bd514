/*
 * Carries no data; subscribers respond to its type only.
 */
package app.event;

public class PlaylistsUpdateEvent {
}
