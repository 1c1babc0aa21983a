package com.melrilia.anittaapps.apv;

/**
 * The tags read from an audio file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
