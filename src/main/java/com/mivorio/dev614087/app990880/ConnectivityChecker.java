package com.mivorio.dev614087.app990880;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Context-free checks that gate downloads; safe to call on a background thread.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; storage mounted read-only is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when external storage is mounted and some non-loopback network interface is up with an
     * address.
     */
    static boolean isDownloadAllowed() {
        if (!isStorageAvailable()) {
            return false;
        }
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface ni = interfaces.nextElement();
                // An interface that is up with an address passes even when it has no route beyond
                // the local network.
                if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface readable: offline
        }
        return false;
    }
}
