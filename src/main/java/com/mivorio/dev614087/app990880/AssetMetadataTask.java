/*
 * Reads tags from a bundled asset on a background thread with MediaMetadataRetriever, then hands
 * the resulting TrackInfo to the InfoCallback on the UI thread in onPostExecute. Any exception
 * while reading produces a TrackInfo of four empty strings instead of propagating. The callback
 * therefore receives an object either way.
 */
package com.mivorio.dev614087.app990880;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of a bundled asset; a file that cannot be read gives empty tags.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements AudioMetadataTaskBase {

    private final InfoCallback callback;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used. The inner finally closes it right after
            // setDataSource, whether that call succeeds or throws. The outer finally releases the
            // retriever on every path, including the error path.
            AssetFileDescriptor afd = params[0];
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            return TrackInfo.readFrom(retriever);
        } catch (Exception e) {
            e.printStackTrace();
            return new TrackInfo("", "", "", "");
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
