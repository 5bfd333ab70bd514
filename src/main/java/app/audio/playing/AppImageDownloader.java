package app.audio.playing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image downloader that also loads embedded audio artwork ("audio://") and
 * application icons ("package://").
 */
public class AppImageDownloader extends BaseImageDownloader {
    public static final String PREFIX_AUDIO = "audio://";
    public static final String PREFIX_VIDEO = "video://";
    public static final String PREFIX_PACKAGE = "package://";
    /**
     * One retriever serves the downloader's whole lifetime, which is why its use below is
     * synchronized.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private PackageManager packageManager;

    public AppImageDownloader(Context context) {
        super(context);
        packageManager = context.getPackageManager();
    }

    @Override
    public InputStream getStream(String imageUri, Object extra)
            throws IOException {
        Log.d("image", "getStream:" + imageUri);
        // The empty branch only keeps video URIs out of the checks below, so they reach
        // super.getStream.
        if (imageUri.startsWith(AppImageDownloader.PREFIX_VIDEO)) {

            // video URIs are handled by the default downloader

        } else if (imageUri.startsWith(AppImageDownloader.PREFIX_AUDIO)) {
            try {
                // Any exception from the retriever, or from wrapping the result, is rethrown as a
                // plain IOException.
                // The loader's worker threads share the retriever, so one request uses it at a time.
                synchronized (retriever) {
                    retriever.setDataSource(imageUri.substring(PREFIX_AUDIO.length()));
                    byte[] data = retriever.getEmbeddedPicture();
                    // When the file has no embedded picture, data is null, so the stream
                    // constructor throws a NullPointerException, and the catch turns that into an
                    // IOException.
                    return new ByteArrayInputStream(data);
                }
            } catch (Exception e) {
                throw new IOException();
            }
        } else if (imageUri.startsWith(PREFIX_PACKAGE)) {
            try {
                final String packageName = imageUri.substring(PREFIX_PACKAGE.length());
                Drawable drawable = packageManager.getApplicationIcon(packageName);
                // Only bitmap-backed icons can be encoded; any other drawable type ends in the
                // IOException below.
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    return new ByteArrayInputStream(baos.toByteArray());
                }
                throw new IOException();
            } catch (Exception e) {
                throw new IOException();
            }
        }
        return super.getStream(imageUri, extra);
    }
}
