/*
 * Builds Song objects from JamendoLoader track data. load() converts the ALL category. loadMore()
 * merges every raw category and drops repeats while keeping first-seen order. Each Jamendo field
 * is copied onto the matching Song field, the id is prefixed and the duration is converted to
 * milliseconds.
 */
package app.audio.radio;

import android.content.Context;

import app.audio.song.Song;

import com.lanlevan.music.JamendoLoader;
import com.lanlevan.music.data.JamendoTrack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Turns the Jamendo tracks of JamendoLoader into songs.
 */
public class RadioLoader {

    /**
     * The categories that have raw track data in JamendoLoader.
     */
    private static final String[] RAW_CATEGORIES = {
            JamendoLoader.ALTERNATIVE_ROCK, JamendoLoader.AMBIENT, JamendoLoader.BLUES,
            JamendoLoader.CLASSICAL, JamendoLoader.CHILLOUT, JamendoLoader.COUNTRY,
            JamendoLoader.DANCE_EDM, JamendoLoader.DARK, JamendoLoader.ELECTRONIC,
            JamendoLoader.EMOTIONAL, JamendoLoader.ENERGETIC, JamendoLoader.FILMSCORE,
            JamendoLoader.FOLK, JamendoLoader.HIP_HOP_RAP, JamendoLoader.Happy, JamendoLoader.HOUSE,
            JamendoLoader.INDIE, JamendoLoader.JAZZ, JamendoLoader.LOUNGE, JamendoLoader.LATIN,
            JamendoLoader.METAL, JamendoLoader.POP, JamendoLoader.PUNK, JamendoLoader.RELAXATION,
            JamendoLoader.REGGAE, JamendoLoader.RBSOUL, JamendoLoader.ROCK, JamendoLoader.SOUNDTRACK,
            JamendoLoader.SAD, JamendoLoader.WORLD
    };

    /**
     * Only the ALL category is read here.
     */
    public static List<Song> load(Context context) {
        return toSongs(JamendoLoader.loadJamendo(context, JamendoLoader.ALL));
    }

    /**
     * The songs of every category with raw data, each song once.
     */
    public static ArrayList<Song> loadMore(Context context) {
        // LinkedHashSet drops a song already seen in an earlier category, by idStr equality, and
        // keeps insertion order.
        LinkedHashSet<Song> songs = new LinkedHashSet<>();
        for (String category : RAW_CATEGORIES) {
            songs.addAll(toSongs(JamendoLoader.loadJamendo(context, category)));
        }
        return new ArrayList<>(songs);
    }

    private static ArrayList<Song> toSongs(List<JamendoTrack> tracks) {
        ArrayList<Song> songs = new ArrayList<>();
        for (JamendoTrack track : tracks) {
            Song song = new Song();
            // The prefix makes isJamendo() true and keeps Jamendo ids from colliding with local
            // ids.
            song.idStr = Song.JAMENDO_PREFIX + track.id;
            song.name = track.name;
            song.tags = track.artist_name;
            song.url = track.audio;
            song.downloadUrl = track.audiodownload;
            song.favicon = track.image;
            song.licenseUrl = track.license_ccurl;
            // The track's seconds become milliseconds, so 215 becomes 215000.
            song.duration = track.duration * 1000L;
            songs.add(song);
        }
        return songs;
    }
}
