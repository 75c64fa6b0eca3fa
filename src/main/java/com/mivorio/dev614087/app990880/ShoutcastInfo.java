package com.mivorio.dev614087.app990880;

/**
 * Status of a Shoutcast stream as read from its status page; empty() stands for "no status".
 */
public final class ShoutcastInfo {

    /**
     * The one instance empty() returns: all counts 0 and name "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String name;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null name is stored as "", so getName never returns null.
        this.name = name != null ? name : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song title the stream is playing, "" when none.
     */
    public String getName() {
        return name;
    }
}
