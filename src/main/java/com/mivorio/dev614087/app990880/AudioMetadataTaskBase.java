package com.mivorio.dev614087.app990880;

/**
 * A running track-info task; AsyncTask's own cancel implements it.
 */
public interface AudioMetadataTaskBase {
    /**
     * Same signature as AsyncTask.cancel, so an AsyncTask subclass satisfies it without extra
     * code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
