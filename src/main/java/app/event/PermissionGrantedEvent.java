/*
 * Fieldless event; delivery of the type alone carries the signal.
 */
package app.event;

public class PermissionGrantedEvent {
}
