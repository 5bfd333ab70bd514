package app.audio.song;

import app.jamendo.JamendoUtil;

import java.io.File;
import java.io.Serializable;

/**
 * One track: a local file from MediaStore or a Jamendo track. Songs are equal when their idStr is
 * equal, so lists, contains, indexOf, remove and the download task map find a song by its id.
 */
public class Song implements Serializable {
    /**
     * Prefixes keep the ids of local and Jamendo songs apart.
     */
    private static final String LOCAL_PREFIX = "local_";
    public static final String JAMENDO_PREFIX = "jamendo_";

    public static final Song EMPTY_SONG = new Song();

    /**
     * MediaStore id of a local song.
     */
    public long id;
    public long albumId;
    public String idStr = "";
    public String name;
    /**
     * The artist.
     */
    public String tags;
    /**
     * File path of a local song, stream address of a Jamendo song.
     */
    public String url;
    /**
     * Cover address.
     */
    public String favicon;
    /**
     * In milliseconds.
     */
    public long duration;
    public String downloadUrl;
    public String licenseUrl;
    /**
     * Download state: 0-100 percent, -1 connecting, -2 failed.
     */
    public int process;

    public static String getIdStr(long id) {
        return LOCAL_PREFIX + id;
    }

    public boolean isJamendo() {
        return idStr.startsWith(JAMENDO_PREFIX);
    }

    /**
     * True for a Jamendo song whose downloaded file is on the device.
     */
    public boolean downloaded() {
        return isJamendo() && new File(JamendoUtil.getDownloadSongPath(this)).exists();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Song && idStr.equals(((Song) o).idStr);
    }

    @Override
    public int hashCode() {
        return idStr.hashCode();
    }
}
