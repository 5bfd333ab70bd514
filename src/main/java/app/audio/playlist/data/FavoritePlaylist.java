/*
 * The favorites list, with the base Playlist behaviour unchanged.
 */
package app.audio.playlist.data;

public class FavoritePlaylist extends Playlist {
}
