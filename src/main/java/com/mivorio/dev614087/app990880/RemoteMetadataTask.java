/*
 * Reads a track's tags with MediaMetadataRetriever on a background thread and passes the TrackInfo
 * to the callback on the main thread; any failure gives a TrackInfo of four empty strings.
 */
package com.mivorio.dev614087.app990880;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote or file: track; a source that cannot be read gives empty tags.
 */
public class RemoteMetadataTask extends AsyncTask<String, Void, TrackInfo> implements AudioMetadataTaskBase {

    private final InfoCallback callback;

    public RemoteMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is read, and it is passed with an empty header map.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.readFrom(retriever);
        } catch (Exception e) {
            e.printStackTrace();
            return new TrackInfo("", "", "", "");
        } finally {
            // release runs in finally on both paths, and its own exceptions are caught, so the
            // result still reaches onPostExecute.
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
