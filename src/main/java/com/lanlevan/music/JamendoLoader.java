/*
 * Builds lists of Jamendo tracks for a music category from bundled raw resources and, when those
 * fall short, from the Jamendo tracks API. Each bundled resource is RC4-decrypted, then gunzipped
 * through GZipUtils, then parsed by Gson; one resource holds a map from playlist name to tracks,
 * and the others hold a plain track list. loadJamendo resolves a category first through
 * playlistMap (category to playlist names, then names to tracks), then through jamendoRawId, and
 * otherwise through searchJamendo. Parsed data is cached in static fields shared by all callers:
 * the playlist map once it is loaded, and the combined list of bundled tracks used for keyword
 * matching.
 */
package com.lanlevan.music;

import android.content.Context;

import com.lanlevan.music.data.JamendoTrack;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Jamendo加载器
 *
 */

@SuppressWarnings("all")
public class JamendoLoader {
    /**
     * Gson target for a tracks API reply; search reads only results, and a reply without that
     * array yields no tracks.
     */
    private class JamendoResponse
    {
        public JamendoResponseHeader headers;
        public JamendoTrack[] results;
    }

    /**
     * Header block of the API reply; Gson fills these fields, but no method of this class reads
     * them.
     */
    private class JamendoResponseHeader
    {
        public String status;
        public String error_message;
        public String warnings;
        public String results_count;
        public String next;
    }

    /**
     * Category keys. Each value is used as-is as a key in playlistMap and jamendoRawId, so it must
     * match those maps exactly, including case. A key in neither map, such as TRAP, goes to
     * searchJamendo and is matched as lowercase text, e.g. "trap".
     */
    public static final String WORKOUT = "workout";
    public static final String WINTER = "winter";
    public static final String DUBSTEP = "Dubstep";
    public static final String TRAP = "Trap";
    public static final String HOUSE = "House";
    public static final String TECHNO = "Techno";

    /**
     * Key whose playlist list is the large set of general playlists; loadJamendo returns only
     * those playlist tracks for it and never searches.
     */
    public static final String ALL = "all";

    public static final String FOLK = "Folk";
    public static final String ENERGETIC = "ENERGETIC";
    public static final String RBSOUL ="Rhythm and Blues";
    public static final String AMBIENT = "Ambient";
    public static final String EMOTIONAL = "EMOTIONAL";
    public static final String INDIE = "Indie";
    public static final String ROCK = "Rock";
    public static final String CHILLOUT = "CHILLOUT";
    public static final String RNB = "RNB";
    public static final String JAZZ = "Jazz";
    public static final String CLASSICAL = "Classical";
    public static final String ELECTRONIC = "Electronic";
    public static final String TRANCE = "Trance";
    public static final String DANCE_EDM = "DanceEDM";
    public static final String RELAXATION = "Relaxation";
    public static final String WORLD = "World";
    public static final String Happy = "happy";
    public static final String SAD = "SAD";
    public static final String DARK = "DARK";
    public static final String POP = "Pop";
    public static final String ALTERNATIVE_ROCK = "AlternativeRock";
    public static final String DISCO = "Disco";
    public static final String PIANO = "Piano";
    public static final String BLUES ="Blues";
    public static final String METAL = "Metal";
    public static final String SOUNDTRACK = "Soundtrack";


    public static final String LOUNGE ="Lounge";
    public static final String PUNK ="PUNK";
    public static final String HIP_HOP_RAP ="HipHopRap";
    public static final String FILMSCORE ="FILMSCORE";
    /**
     * The holiday and season keys from here to Autumn, plus ValentineDay and Traffic, appear only
     * in playlistMap, so loadJamendo answers them with their playlists plus a keyword search on
     * the key text, e.g. "halloween".
     */
    public static final String HappyNewYear ="Happy New Year";
    public static final String Halloween ="Halloween";
    public static final String Christmas ="Christmas";
    public static final String Thanksgiving ="Thanksgiving";
    public static final String Spring = "Spring";
    public static final String Summer ="Summer";
    public static final String Autumn = "Autumn";
    public static final String LATIN = "Latin";
    public static final String ValentineDay ="Valentine Day";
    public static final String REGGAE = "Reggae";
    public static final String VOCAL = "Vocal";
    public static final String COUNTRY = "Country";
    public static final String Traffic = "Traffic";

    /**
     * Maps some category keys to a title string; POP and ROCK share the title "top".
     */
    private static HashMap<String,String> jamendoTopMediaTitle = new HashMap<>();
    static {
        jamendoTopMediaTitle.put(CLASSICAL,"Classical");
        jamendoTopMediaTitle.put(ELECTRONIC,"Electronic");
        jamendoTopMediaTitle.put(HIP_HOP_RAP,"Hip Hop & Rap");
        jamendoTopMediaTitle.put(JAZZ,"Jazz");
        jamendoTopMediaTitle.put(LOUNGE,"Lounge");
        jamendoTopMediaTitle.put(METAL,"Metal");
        jamendoTopMediaTitle.put(POP,"top");
        jamendoTopMediaTitle.put(RELAXATION,"Relaxation");
        jamendoTopMediaTitle.put(ROCK,"top");
        jamendoTopMediaTitle.put(SOUNDTRACK,"Soundtrack");
        jamendoTopMediaTitle.put(WORLD,"World");
    }
    /**
     * Maps a category key to the raw resource that holds that category's encrypted, gzipped track
     * list, which load reads. ALTERNATIVE_ROCK and ROCK point to the same resource, so
     * loadAllTracks, which walks every value, loads it twice and its tracks appear twice in the
     * combined list.
     */
    private static HashMap<String,Integer> jamendoRawId = new HashMap<>();
    static {
        jamendoRawId.put(ALTERNATIVE_ROCK, R.raw.ro);
        jamendoRawId.put(AMBIENT, R.raw.am);
        jamendoRawId.put(BLUES,R.raw.b);
        jamendoRawId.put(CLASSICAL, R.raw.c);
        jamendoRawId.put(CHILLOUT, R.raw.ch);
        jamendoRawId.put(COUNTRY,R.raw.co);
        jamendoRawId.put(DANCE_EDM,R.raw.d);
        jamendoRawId.put(DARK,R.raw.dk);
        jamendoRawId.put(ELECTRONIC, R.raw.e);
        jamendoRawId.put(EMOTIONAL, R.raw.em);
        jamendoRawId.put(ENERGETIC, R.raw.en);
        jamendoRawId.put(FILMSCORE,R.raw.fi);
        jamendoRawId.put(FOLK,R.raw.fo);
        jamendoRawId.put(HIP_HOP_RAP,R.raw.h);
        jamendoRawId.put(Happy,R.raw.ha);
        jamendoRawId.put(HOUSE,R.raw.ho);
        jamendoRawId.put(INDIE,R.raw.i);
        jamendoRawId.put(JAZZ,R.raw.j);
        jamendoRawId.put(LOUNGE,R.raw.l);
        jamendoRawId.put(LATIN,R.raw.la);

        jamendoRawId.put(METAL,R.raw.m);
        jamendoRawId.put(POP, R.raw.p);
        jamendoRawId.put(PUNK,R.raw.pu);
        jamendoRawId.put(RELAXATION,R.raw.re);
        jamendoRawId.put(REGGAE, R.raw.rg);
        jamendoRawId.put(RBSOUL ,R.raw.rn);
        jamendoRawId.put(ROCK, R.raw.ro);
        jamendoRawId.put(SOUNDTRACK,R.raw.s);
        jamendoRawId.put(SAD,R.raw.sa);
        jamendoRawId.put(WORLD,R.raw.w);
    }

    /**
     * Set while loadAllTracks is building the combined list; a second caller that arrives
     * meanwhile gets an empty list instead of waiting or loading again.
     */
    private static volatile boolean loading = false;
    /**
     * Cache of every bundled track, used by searchJamendo for keyword matching. It is assigned
     * only after it is complete, and an empty list does not count as cached, so a later call
     * rebuilds it.
     */
    private static volatile ArrayList<JamendoTrack> allTracks;
    /**
     * Category key to playlist names. The names are keys into playlistTracksMap, and one name can
     * sit under several categories, e.g. "From Nashville to Memphis" under BLUES, COUNTRY and
     * RBSOUL.
     */
    private static  HashMap<String,ArrayList<String>> playlistMap = new HashMap<>();
    static {
        // Both readers silently skip a name that has no entry in playlistTracksMap, so a name here
        // adds tracks only if the playlist resource has a matching key.
        addToPlaylistMap(playlistMap,ALL, new String[]{
                "2019 by Taylor","Best of October 2019","Best of September 2019","Best of August 2019",
                "Best of July 2019","Best of June 2019","Best of May 2019","Best of April 2019",
                "Best of March 2019","Best of February 2019","Best of January 2019",
                "Best of December 2018", "Best of November 2018", "Best of October 2018",
                "Best of September 2018", "Best of August 2018", "Best of July 2018",
                "Best of June 2018", "Best of May 2018", "Best of April 2018",
                "Best of March 2018", "Best of February 2018", "Best of January 2018",
                "Best of December 2017", "Best of November 2017", "Best of October 2017",
                "Best of September 2017", "Best of August 2017", "Best of July 2017",
                "Best of June 2017", "Best of May 2017", "Best of April 2017",
                "Best of March 2017", "Best of February 2017", "Best of January 2017",
                "Best Of 2016", "Best of December 2016", "Best of November 2016",
                "Best of October 2016", "Best of September 2016", "Best of August 2016",
                "Best of July 2016", "June 2016", "May 2016",
                "Jordan's Top 2016", "Robin's Top 2016", "Casey's top 2016",
                "The very best of 2015... so far!", "Sparks and Stars", "To Infinity... and Beyond!",
                "Easter Holidays", "Don't Hold The Door", "Life Lessons & Resolutions",
                "Unforgettable Russia", "Blame It On The Glitch", "World Is Calling: Traditional Recipes",
                "The Breakbeat Goes On", "Zentitude",
                "Icy Mindscapes", "Dreamy Flow", "Sip That Caïpirinha",
                "Straight Chillin'", "Election Day", "Road Trippin'",
                "Olympic Games: Rio 2016", "Ultimate Freeride", "Most Underrated Songs Of 2015",
                "All-time finest", "Movember"
        });


        addToPlaylistMap(playlistMap, Halloween, new String[]{"Stranger Than Halloween","Halloween", "Stranger Than Summer"});
        addToPlaylistMap(playlistMap, ValentineDay,new String[]{"Valentine's Day"});
        addToPlaylistMap(playlistMap,HappyNewYear,new String[]{"Before The Wild Night"});
        addToPlaylistMap(playlistMap,Christmas,new String[]{"Oh deer, it's Christmas!","Advent Calendar",
                "Not So Silent Night", "4 Songs Snowmen Like To Listen To"});
        addToPlaylistMap(playlistMap,Thanksgiving,new String[]{"Thanksgiving"});
        addToPlaylistMap(playlistMap,Spring,new String[]{"Spring Is Calling"});
        addToPlaylistMap(playlistMap,Summer,new String[]{"Summer 2015","Summer Jams"});
        addToPlaylistMap(playlistMap,Autumn,new String[]{"Autumn Acoustic"});
        addToPlaylistMap(playlistMap, WINTER,new String[]{"Ode to Winter", "Ultimate Freeride"});

        addToPlaylistMap(playlistMap, ALTERNATIVE_ROCK,new String[]{"Not So Silent Night"});
        addToPlaylistMap(playlistMap, AMBIENT,new String[]{"Look Up To The Stars","Sweet Dreams","Stories From The Sea","Feel Good"});
        addToPlaylistMap(playlistMap, BLUES,new String[]{"From Nashville to Memphis"});
        addToPlaylistMap(playlistMap, CLASSICAL,new String[]{"Back To Classics","Cinematic Landscapes"});
        addToPlaylistMap(playlistMap, COUNTRY,new String[]{"From Nashville to Memphis"});
        addToPlaylistMap(playlistMap, CHILLOUT,new String[]{"Chillout Party","Late Night Wind Down"});
        addToPlaylistMap(playlistMap, DANCE_EDM,new String[]{"EDM Bangers","Overdrive Dance","Deep Is My House"});
        addToPlaylistMap(playlistMap, DUBSTEP,new String[]{"Cinematic Dubstep","Dub The Riddim"});
        addToPlaylistMap(playlistMap, ELECTRONIC,new String[]{"Party With Friends","Fasten Your Seat Belt","Before The Wild Night"});
        addToPlaylistMap(playlistMap, EMOTIONAL,new String[]{"Long Live the King","Romantic Sunset","Running on Sinking Sand"});
        addToPlaylistMap(playlistMap, ENERGETIC,new String[]{"New Resolutions","Power Workout"});
        addToPlaylistMap(playlistMap, FOLK,new String[]{"That's Folk, Folks!", "Electro Funk Frenzy", "5 songs to enjoy in the sun"});
        addToPlaylistMap(playlistMap, Happy,new String[]{"Feel Good", "Escape To A Reverie","City Stroll"});
        addToPlaylistMap(playlistMap, HIP_HOP_RAP,new String[]{"Hip-hop indie stars", "Night Commute"});
        addToPlaylistMap(playlistMap, HOUSE,new String[]{"Deep Is My House"});
        addToPlaylistMap(playlistMap, INDIE,new String[]{"Hipster BBQ", "Back to School","Girls On The Rise"});
        addToPlaylistMap(playlistMap, JAZZ,new String[]{"BE the BOP", "Midnight Jazz"});
        addToPlaylistMap(playlistMap, LATIN,new String[]{"100% Reggaeton", "Spanish Guitar Masters", "Salsa Picante", "Latin Flavor"});
        addToPlaylistMap(playlistMap, LOUNGE,new String[]{"Stories From The Sea"});
        addToPlaylistMap(playlistMap, METAL,new String[]{"The 5 Sickest Metal Tracks", "Best Of Metal"});
        addToPlaylistMap(playlistMap, PIANO,new String[]{"Cinematic Landscapes",  "Ode to Winter"});
        addToPlaylistMap(playlistMap, POP,new String[]{"Morning Commute",  "5 songs to enjoy in the sun"});
        addToPlaylistMap(playlistMap, RBSOUL,new String[]{"From Nashville to Memphis"});
        addToPlaylistMap(playlistMap, REGGAE,new String[]{"100% Reggaeton",  "International Reggae"});
        addToPlaylistMap(playlistMap, RELAXATION,new String[]{"Lazy Sundays","Sweet Dreams", "Autumn Acoustic",  "Post-Rock Textures"});
        addToPlaylistMap(playlistMap, ROCK,new String[]{"International Rock",  "French Rock","Play It Loud"});
        addToPlaylistMap(playlistMap, TRANCE,new String[]{"Psyched In A Trance"});
        addToPlaylistMap(playlistMap, TECHNO,new String[]{"Ode to Winter"});
        addToPlaylistMap(playlistMap,Traffic,new String[]{"Traffic Jam"});
        addToPlaylistMap(playlistMap, VOCAL,new String[]{"World Is Calling: Traditional Recipes",  "That's Folk, Folks!"});
        addToPlaylistMap(playlistMap, WORLD,new String[]{"Fasten Your Seat Belt"});

        addToPlaylistMap(playlistMap, WORKOUT,new String[]{"Power Workout"});
    }

    /**
     * Wraps the names in a fresh list and stores it under key. put replaces any earlier list, so a
     * second call with the same key drops the first set instead of merging with it.
     */
    private static void addToPlaylistMap(HashMap<String, ArrayList<String>> playlistMap, String key, String[] playlists) {
        ArrayList<String> strings = new ArrayList<>();
        Collections.addAll(strings, playlists);
        playlistMap.put(key,strings);
    }
    /**
     * Reads the raw resource fully, decrypts it with RC4 and then gunzips it, so the resource must
     * be gzip data encrypted under this key. Any failure, such as a missing resource, a wrong key
     * or bad JSON, is printed and becomes an empty list, so callers cannot tell a failed load from
     * an empty one.
     */
    private static ArrayList<JamendoTrack> load(Context context,int id){
        try {
            long start = System.currentTimeMillis();
            InputStream inputStream = context.getResources().openRawResource(id);
            byte[] bytes = readDataByte(inputStream);
            byte[] rc4 = RC4.rc4(bytes, "YOUR_TRACKS_RC4_KEY");
            byte[] decompress = GZipUtils.decompress(rc4);

            Gson gson = new Gson();
            // Decodes the bytes with the platform default charset.
            String jsonStr = new String(decompress);

           // The assignment below casts the result to ArrayList, which works because Gson builds
           // an ArrayList for a plain Collection type. If the JSON is empty, Gson returns null,
           // list.size() throws, and the catch returns an empty list.
           Type type = new TypeToken<Collection<JamendoTrack>>() {}.getType(); //新建了一个ArrayList来接受json字符串
           ArrayList<JamendoTrack> list =  gson.fromJson(jsonStr, type);
           long spend = System.currentTimeMillis() - start;
            // Logs the elapsed milliseconds and the track count; LogUtil discards both.
            LogUtil.log("radio","load radio time:"+spend+" track size:"+list.size());
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Builds the combined list of bundled tracks in this order: tracks of every playlist named in
     * playlistMap, then each resource in jamendoRawId, then R.raw.a. A playlist listed under
     * several categories, or a resource shared by two keys, is added once per listing, so the list
     * can hold duplicates.
     */
    private static ArrayList<JamendoTrack > loadAllTracks(Context context){
        // A non-empty cache is returned as it is; an empty one falls through and is rebuilt.
        if(allTracks != null && allTracks.size()>0){
            return allTracks;
        }
        // Returns an empty list instead of blocking; searchJamendo then finds no local matches and
        // searches online.
        if(loading){
            return new ArrayList<>();
        }
        loading = true;
        // Built in a local list and published whole, so no other thread sees it while it grows.
        ArrayList<JamendoTrack> allTracks = new ArrayList<>();

        // Loads the shared playlist map on first use; loadJamendo does the same, so whichever
        // method runs first fills it.
        if(playlistTracksMap == null){
            playlistTracksMap = loadPlaylist(context);
        }
        Collection<ArrayList<String>> values = playlistMap.values();
        for(ArrayList<String> list: values){
            for(String playlist : list){
                ArrayList<JamendoTrack> tracks = playlistTracksMap.get(playlist);
                if(tracks != null){
                    allTracks.addAll(tracks);
                }
            }
        }

        Collection<Integer> rawIds = jamendoRawId.values();
        for(Integer id:rawIds){
            allTracks.addAll(load(context, id));
        }

        // R.raw.a is not in jamendoRawId and is loaded only here, so its tracks are reached only
        // through keyword matching.
        allTracks.addAll(load(context,R.raw.a));
        // Published only after every step above has added its tracks.
        JamendoLoader.allTracks = allTracks;
        loading = false;
        return allTracks;
    }

    /**
     * Returns the tracks for one category key, gathered in a fresh list: first the tracks of each
     * playlist mapped to the key, then nothing more for ALL, the category's raw resource, or
     * keyword matches from searchJamendo. For example, "Jazz" gives the tracks of "BE the BOP" and
     * "Midnight Jazz" followed by the R.raw.j list, while "Trap" has neither playlists nor a
     * resource and is answered by searchJamendo alone. category must not be null, because
     * category.equals would throw.
     */
    public static List<JamendoTrack> loadJamendo(Context context,String category) {
        LogUtil.log("load jamendo:"+category);
        ArrayList<JamendoTrack> allTracks = new ArrayList<>();

        if(playlistTracksMap == null) {
            playlistTracksMap = loadPlaylist(context);
        }

        if(playlistMap.containsKey(category)){
            ArrayList<String> playlist = playlistMap.get(category);
            if(playlist != null) {
                for (String name : playlist) {
                    ArrayList<JamendoTrack> jamendoTracks = playlistTracksMap.get(name);

                    if (jamendoTracks != null) {
                        allTracks.addAll(jamendoTracks);
                    }
                }
            }
        }

        if(category.equals(ALL)){
            return allTracks;
        }

        // Keys that have a resource never reach the keyword search, even when that resource failed
        // to load and returned nothing.
        if(jamendoRawId.containsKey(category)) {
            Integer raw = jamendoRawId.get(category);
            if(raw != null) {
                allTracks.addAll(load(context, raw));
            }
            return allTracks;
        }
        allTracks.addAll(searchJamendo(context,category));
        return allTracks;
    }

    /**
     * Playlist name to its tracks, loaded once from R.raw.pl and shared by loadJamendo and
     * loadAllTracks. A failed load stores an empty map rather than null, so no later call retries
     * it.
     */
    private static HashMap<String, ArrayList<JamendoTrack>> playlistTracksMap;
    /**
     * Uses the same decode chain as load, with its own key, but the JSON here is an object keyed
     * by playlist name. Failures are printed and yield an empty map. This includes empty JSON,
     * where Gson returns null and map.size() throws.
     */
    private static HashMap<String, ArrayList<JamendoTrack>> loadPlaylist(Context context){
        try {
            long start = System.currentTimeMillis();
            InputStream inputStream = context.getResources().openRawResource(R.raw.pl);

            byte[] bytes = readDataByte(inputStream);
            byte[] rc4 = RC4.rc4(bytes, "YOUR_PLAYLIST_RC4_KEY");
            byte[] uncompress = GZipUtils.decompress(rc4);

            String jsonStr = new String(uncompress);


            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, ArrayList<JamendoTrack>>>() {
            }.getType();
            HashMap<String, ArrayList<JamendoTrack>> map = gson.fromJson(jsonStr, type);
            long spend = System.currentTimeMillis() - start;
            LogUtil.log("radio", "load playlist time:" + spend + " track size:" + map.size());
            return map;
        }catch (Exception e){
            e.printStackTrace();
        }
        return new HashMap<>();
    }

    /**
     * Reads the stream to its end in 8 KB chunks, closes it, and decodes all the bytes with the
     * given charset name; search uses it for the API reply body.
     */
    private static String readData(InputStream inputStream, String encoding) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int readLen = 0;
        byte[] buff = new byte[8192];

        while ((readLen = inputStream.read(buff)) != -1) {
            outputStream.write(buff, 0, readLen);
        }
        byte[] bytes = outputStream.toByteArray();
        outputStream.close();
        inputStream.close();

        return new String(bytes, encoding);
    }

    /**
     * Uses the same read loop as readData but returns the raw bytes, since the bundled resources
     * are encrypted binary data rather than text.
     */
    private static byte[] readDataByte(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int readLen = 0;
        byte[] buff = new byte[8192];

        while ((readLen = inputStream.read(buff)) != -1) {
            outputStream.write(buff, 0, readLen);
        }
        byte[] bytes = outputStream.toByteArray();
        outputStream.close();
        inputStream.close();

        return bytes;
    }


    /**
     * Queries the Jamendo tracks API for name, asking for up to 200 results boosted by monthly
     * downloads. Only an HTTP 200 reply is parsed. Any other status, a network error or an
     * unparsable body gives an empty list. The connection is disconnected in every case, including
     * the early return.
     */
    private static ArrayList<JamendoTrack> search(String name) {
        LogUtil.log("search:"+name);
        HttpURLConnection connection=null;
        ArrayList<JamendoTrack> tracks = new ArrayList<>();
        String url = "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_CLIENT_ID&format=jsonpretty&limit=200&boost=downloads_month&search=";
        try{
            // 搜索词需编码，避免注入额外的查询参数
            URL urlObj = new URL(url + URLEncoder.encode(name, "utf-8"));
            connection = (HttpURLConnection)urlObj.openConnection();

            // 设置基本参数
            connection.setConnectTimeout(30000);
            // Connect and read each wait up to 30000 ms. The call blocks its thread while waiting,
            // and Android rejects network I/O on the main thread.
            connection.setReadTimeout(30000);

            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = connection.getInputStream();
                String result = "";
                try {
                    result = readData(inputStream, "utf-8");
                    Gson gson = new Gson();
                    Type type = new TypeToken<JamendoResponse>() {
                    }.getType();
                    try {
                        JamendoResponse res = gson.fromJson(result, type);

                        // If the body is empty or the reply has no results array, res or
                        // res.results is null and this line throws; the inner catch handles it and
                        // the list stays empty.
                        Collections.addAll(tracks, res.results);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return tracks;
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if(connection != null)
                connection.disconnect();
        }
        return tracks;
    }

    /**
     * Lowercases the keyword and matches it against each bundled track's name and artist_name,
     * then falls back to the online search when there are few local matches. Every track's name
     * and artist_name must be non-null, because a null one throws out of this method.
     */
    private static List<JamendoTrack> searchJamendo(Context context, String category) {
        String keyword = category.toLowerCase();
        List<JamendoTrack> tracks = new ArrayList<>();
        ArrayList<JamendoTrack> allTracks = loadAllTracks(context);
        // Copying gives the loop its own list, so the scan does not walk the shared cache
        // directly.
        ArrayList<JamendoTrack> allTracksCopy = new ArrayList<>(allTracks);
        for(JamendoTrack track: allTracksCopy){
            if(track.name.toLowerCase().contains(keyword) || track.artist_name.toLowerCase().contains(keyword)){
                tracks.add(track);
            }
            // Checked after each add, so the scan stops at 201 matches, not 200.
            if(tracks.size() > 200){
                break;
            }
        }
        // With 0 to 7 local matches, the online results are appended; for example, 5 local matches
        // plus up to 200 from the API. The two sets are not merged, so a track can appear twice.
        if(tracks.size() < 8){
            tracks.addAll(search(category));
        }

        return tracks;
    }
}
