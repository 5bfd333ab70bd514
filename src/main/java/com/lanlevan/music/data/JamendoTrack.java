package com.lanlevan.music.data;

/**
 * A track as the Jamendo API v3 and the raw track data give it; Gson fills the fields by name.
 */
public class JamendoTrack {
    public String id;
    public String name;
    public String artist_name;
    /**
     * In seconds.
     */
    public int duration;
    public String audio;
    public String audiodownload;
    public String image;
    public String license_ccurl;
}
