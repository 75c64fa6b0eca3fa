package com.mivorio.dev614087.app990880;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri is an asset name relative to the playlist folder, a network
 * address or a file: path.
 */
public final class AudioItem implements Parcelable {

    /**
     * expandable marks the playlist types and live the stream types; LIVE_STREAM_PLAYLIST is both.
     */
    public enum TrackType {
        ASSET(false, false),
        FILE(false, false),
        PLAYLIST(true, false),
        LIVE_STREAM(false, true),
        LIVE_STREAM_PLAYLIST(true, true);

        private final boolean expandable;
        private final boolean live;

        TrackType(boolean expandable, boolean live) {
            this.expandable = expandable;
            this.live = live;
        }

        public boolean isExpandable() {
            return expandable;
        }

        public boolean isLive() {
            return live;
        }
    }

    /**
     * Every field is "", so this item's matches() is always false.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE, "", "", "");

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String uri, String title, String description, TrackType type, String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        // An ASSET is never downloadable, even with an http uri. rtsp: and file: uris are not
        // downloadable either.
        return type != TrackType.ASSET && (uri.startsWith("http:") || uri.startsWith("https:"));
    }

    public boolean hasUri() {
        // rtsp: counts here but not in isDownloadable; asset names and file: paths return false.
        return uri.startsWith("http:") || uri.startsWith("https:") || uri.startsWith("rtsp:");
    }

    // The empty item has no uri, so it is the same track as nothing.
    public boolean matches(AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null on either side is never the same track.
        return a != null && a.matches(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Assumes no field is null, since each is compared with equals.
        return uri.equals(other.uri) && title.equals(other.title) && description.equals(other.description)
                && type == other.type && artist.equals(other.artist) && album.equals(other.album)
                && year.equals(other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, type, artist, album, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The read order in CREATOR must match this write order. type goes by name, so renaming a
        // constant makes valueOf throw on read.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
