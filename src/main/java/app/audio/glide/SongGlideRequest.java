/*
 * Builds Glide cover requests from either a song or an address. The source is the address when
 * there is no song, the fallback drawable when ignoreMediaStore is set, and otherwise the
 * MediaStore album art for the song's albumId. build() gives a drawable request, while
 * generatePalette(...).build() gives a bitmap request transcoded into BitmapPaletteWrapper. Both
 * use DEFAULT_COVER as placeholder and error image.
 */
package app.audio.glide;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import app.ToolsApplication;
import app.audio.glide.palette.BitmapPaletteTranscoder;
import app.audio.glide.palette.BitmapPaletteWrapper;
import app.audio.song.Song;
import app.radio.lanlevan.R;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.RequestManager;

/**
 * Cover requests: a local song's MediaStore album art, or a cover address; the fallback cover
 * shows while loading and on failure.
 */
public class SongGlideRequest {
    public static final int DEFAULT_COVER = R.drawable.ic_fallback_cover;
    /**
     * Base URI for album art; albumId 42 becomes .../albumart/42.
     */
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    public static class Builder {
        private final RequestManager requestManager;
        private final Song song;
        private final String url;
        /**
         * Stays false unless checkIgnoreMediaStore is called before a build method.
         */
        private boolean ignoreMediaStore;

        private Builder(RequestManager requestManager, Song song, String url) {
            this.requestManager = requestManager;
            this.song = song;
            this.url = url;
        }

        public static Builder from(RequestManager requestManager, Song song) {
            return new Builder(requestManager, song, null);
        }

        public static Builder from(RequestManager requestManager, String url) {
            return new Builder(requestManager, null, url);
        }

        /**
         * With ignoreMediaStoreArtwork set, a local song shows the fallback cover.
         */
        public Builder checkIgnoreMediaStore(Context context) {
            ignoreMediaStore = ToolsApplication.appPref.ignoreMediaStoreArtwork;
            return this;
        }

        public PaletteBuilder generatePalette(Context context) {
            return new PaletteBuilder(this, context);
        }

        public DrawableRequestBuilder<?> build() {
            return createBaseRequest().placeholder(DEFAULT_COVER).error(DEFAULT_COVER);
        }

        private DrawableTypeRequest<?> createBaseRequest() {
            // Requests made from an address ignore the MediaStore setting.
            if (song == null) {
                return requestManager.load(url);
            }
            if (ignoreMediaStore) {
                return requestManager.load(DEFAULT_COVER);
            }
            // Appends the song's album id to the album art URI.
            return requestManager.loadFromMediaStore(ContentUris.withAppendedId(ALBUM_ART, song.albumId));
        }
    }

    public static class PaletteBuilder {
        private final Builder builder;
        private final Context context;

        /**
         * Keeps the Builder itself, so its source and flag are read only when build() runs.
         */
        private PaletteBuilder(Builder builder, Context context) {
            this.builder = builder;
            this.context = context;
        }

        public BitmapRequestBuilder<?, BitmapPaletteWrapper> build() {
            // Decodes as a bitmap, then transcodes so the palette is computed alongside it.
            return builder.createBaseRequest().asBitmap()
                    .transcode(new BitmapPaletteTranscoder(context), BitmapPaletteWrapper.class)
                    .placeholder(DEFAULT_COVER).error(DEFAULT_COVER);
        }
    }
}
