package com.mivorio.dev614087.app990880;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies an http(s) or file: uri into a file, reporting progress to a callback that may stop it.
 */
public final class DownloadHelper {

    public interface ProgressCallback {
        int computeBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Throws FileNotFoundException for an HTTP error, an unacceptable content type, an unknown
     * length (a stream) or an empty body. A stopped or failed download leaves no partial file.
     */
    static void download(String uri, File dest, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        long length;
        if (uri.startsWith("file:")) {
            final File source = new File(Uri.parse(uri).getPath());
            // A missing source gives length 0 here, and FileInputStream then throws
            // FileNotFoundException. An empty file is caught later by the total == 0 check.
            length = source.length();
            in = new FileInputStream(source);
        } else {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // 3xx codes pass this check; HttpURLConnection follows same-protocol redirects by
            // default.
            if (code >= 400) {
                connection.disconnect();
                throw new FileNotFoundException("HTTP " + code + ": " + uri);
            }
            final String contentType = connection.getContentType();
            // Parameters are stripped and case is folded: "Text/HTML; charset=utf-8" becomes
            // "text/html", which the set must hold in lowercase.
            final String mimeType = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
            // getContentLength returns -1 when the length is unknown or above the int range, so
            // such files are refused below.
            length = connection.getContentLength();
            if ((unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) || length <= 0) {
                connection.disconnect();
                throw new FileNotFoundException("Not a downloadable file (" + mimeType + ", " + length + " bytes): " + uri);
            }
            in = connection.getInputStream();
        }
        boolean complete = false;
        try {
            final OutputStream out = new FileOutputStream(dest);
            try {
                cb.setTotalBytes(length);
                // step is the number of bytes between reports. With step 65536 and full 8192-byte
                // reads, a report comes every 8th read; a step of 0 or less reports after every
                // read.
                final int step = cb.computeBufferSize();
                final byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total - reported >= step) {
                        reported = total;
                        if (cb.onProgress(total)) {
                            // A stop returns normally, but complete stays false, so the outer
                            // finally deletes dest.
                            return;
                        }
                    }
                }
                if (total == 0) {
                    throw new FileNotFoundException("No data: " + uri);
                }
                // Set only after a full copy that read data; every other exit deletes dest.
                complete = true;
            } finally {
                // Closed before the outer finally deletes the file.
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                dest.delete();
            }
        }
    }
}
