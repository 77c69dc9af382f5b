/*
 * Holds one audio file's four tags as public final fields that the constructor sets once and
 * callers read directly.
 */
package com.fenvavio.songmoiradellatorrenew;

/**
 * The tags read from an audio file; a tag the file lacks is null.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
