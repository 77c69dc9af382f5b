/*
 * Holds one playlist track as public mutable fields and passes it between components as a
 * Parcelable. Tracks are compared by uri, type and title, not by identity. The player uses that
 * comparison to decide whether a PLAY targets the track it already holds. The type enum maps the
 * playlist's tags to kinds of source and answers the questions the player and the cache ask about
 * each kind.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it comes from (uri and type), and what the list and the share
 * text show about it.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track's uri points at. The tag is the string used in the track type arrays; the
     * enum name is what the playlist file stores.
     */
    public enum TrackType {
        ASSET("asset"),
        FILE("file"),
        URL("url"),
        LIVE_STREAM("stream"),
        PODCAST("podcast");

        /**
         * Lower-case tag matched by parse; for LIVE_STREAM it differs from the enum name, since
         * its tag is "stream".
         */
        private final String tag;

        TrackType(final String tag) {
            this.tag = tag;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * A podcast feed is fetched and replaced by the tracks it lists.
         */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * The type with this tag, case-insensitive; null for none.
         */
        public static TrackType parse(final String type) {
            // Linear scan over the five constants. A null type matches none, because
            // equalsIgnoreCase returns false for null, so parse(null) gives null.
            for (TrackType t : values()) {
                if (t.tag.equalsIgnoreCase(type))
                    return t;
            }
            return null;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder with no uri: it is the same track as no item, itself included.
     */
    public static AudioItem empty() {
        // The type is FILE, so type checks on the placeholder answer false without a null test.
        // The null uri makes isSameTrack false against any item.
        return new AudioItem(null, "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The uri is a web address, so the share text can carry it.
     */
    public boolean isWebUrl() {
        String u = uri != null ? uri.toLowerCase(Locale.US) : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * A remote audio file, which the cache service can download.
     */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /**
     * Same uri, type and title. An item without a uri matches nothing.
     */
    public boolean isSameTrack(final AudioItem other) {
        // Titles are compared null-safely: two items with the same uri and type but titles "A" and
        // null count as different tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Null-safe on both sides: a null a gives false, and a null b fails inside isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    /**
     * Takes the file's artist, album and year tags; a tag the file lacks leaves the field as it is.
     * The title stays the playlist's, which identifies the track.
     */
    public void applyMetadata(final TrackInfo info) {
        artist = info.artist != null ? info.artist : artist;
        album = info.album != null ? info.album : album;
        year = info.year != null ? info.year : year;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order here must match the reads in createFromParcel: uri, title, description,
        // artist, album, year, then type.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels as its enum name so that valueOf can read it back; null is written when
        // there is no type.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates constructor arguments left to right, so the first three strings land
            // in uri, title and description, in write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws for a name that no constant has.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
