package com.mivorio.dev614087.app990880;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file; a missing tag is "".
 */
public final class TrackInfo {
    /**
     * Fields are never null, so callers can assign them to views directly.
     */
    public final String title;
    public final String artist;
    public final String album;
    /**
     * The year tag as text, not parsed; it may be any string the file holds.
     */
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * The tags of the file the retriever was set to.
     */
    static TrackInfo readFrom(MediaMetadataRetriever retriever) {
        // Any tag extractMetadata returns as null becomes "" through the constructor.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
