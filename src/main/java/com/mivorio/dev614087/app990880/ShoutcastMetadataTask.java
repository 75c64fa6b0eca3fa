/*
 * Fetches <address>/7.html on the AsyncTask background thread, reads at most MAX_CHARS characters
 * in the charset named by Content-Type (UTF-8 otherwise), and parses the comma-separated body into
 * a ShoutcastInfo. Errors go to callback.onError directly from doInBackground, so onError runs on
 * the background thread, while onLoaded runs on the main thread through onPostExecute. onCancelled
 * is the only place that changes the callback after construction, and it clears it.
 */
package com.mivorio.dev614087.app990880;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Shoutcast stream's status page (<stream>/7.html). On failure the callback's onError
 * gets the address as passed to execute and a code: -1 not a status page, -2 network failure,
 * -3 malformed address; onLoaded then gets ShoutcastInfo.empty().
 */
public class ShoutcastMetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements AudioMetadataTaskBase {

    /**
     * onError has an empty default, so an implementer only has to supply onLoaded.
     */
    public interface LoadCallback {
        void onLoaded(ShoutcastInfo info);

        default void onError(String url, int code) {
        }
    }

    /**
     * The read loop stops once this many characters are buffered, whatever the response holds.
     */
    private static final int MAX_CHARS = 16384;
    /**
     * The pattern is lazy and DOTALL, so the body may span lines and only the first body pair is
     * used; it ignores case, so <BODY> also matches.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Captures the charset value, optionally quoted, up to a quote, semicolon or whitespace; for
     * example, 'text/html; charset="ISO-8859-1"' yields ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private LoadCallback callback;

    public ShoutcastMetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        String url = params[0];
        String address = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;

        URLConnection connection;
        try {
            connection = new URL(address + "/7.html").openConnection();
        } catch (MalformedURLException e) {
            callback.onError(url, -3);
            return ShoutcastInfo.empty();
        } catch (IOException e) {
            callback.onError(url, -2);
            return ShoutcastInfo.empty();
        }
        // A scheme that opens a non-HTTP connection, such as file:, is reported as a malformed
        // address.
        if (!(connection instanceof HttpURLConnection)) {
            callback.onError(url, -3);
            return ShoutcastInfo.empty();
        }

        HttpURLConnection http = (HttpURLConnection) connection;
        String page;
        try {
            http.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            http.setConnectTimeout(10000);
            http.setReadTimeout(20000);

            String charset = "UTF-8";
            String contentType = http.getContentType();
            if (contentType != null) {
                Matcher matcher = CHARSET.matcher(contentType);
                if (matcher.find()) {
                    charset = matcher.group(1);
                }
            }

            // An unknown charset name makes InputStreamReader throw UnsupportedEncodingException,
            // which is an IOException, so it is reported as code -2.
            Reader reader = new InputStreamReader(http.getInputStream(), charset);
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                // Each read asks for no more than the characters still allowed, so the page never
                // exceeds MAX_CHARS; with 16000 characters already buffered, the next read asks
                // for at most 384.
                while (text.length() < MAX_CHARS
                        && (count = reader.read(buffer, 0, Math.min(buffer.length, MAX_CHARS - text.length()))) != -1) {
                    text.append(buffer, 0, count);
                }
                page = text.toString();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            callback.onError(url, -2);
            return ShoutcastInfo.empty();
        } catch (IllegalArgumentException e) {
            // e.g. a port out of range, found only on connecting
            callback.onError(url, -3);
            return ShoutcastInfo.empty();
        } finally {
            // Disconnect runs on every path out of the try, including the early error returns.
            http.disconnect();
        }

        // The body holds: current listeners, online, peak, max, unique listeners, bitrate, song title.
        Matcher body = BODY.matcher(page);
        if (body.find()) {
            // The limit of 7 keeps commas inside the song title, so "5,1,9,32,4,128,A, B" gives
            // the title "A, B". Fewer than six fields, or a non-numeric field among the first six,
            // falls through to error -1.
            String[] fields = body.group(1).split(",", 7);
            if (fields.length >= 6) {
                try {
                    return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
                            Integer.parseInt(fields[1].trim()),
                            Integer.parseInt(fields[2].trim()),
                            Integer.parseInt(fields[3].trim()),
                            Integer.parseInt(fields[4].trim()),
                            Integer.parseInt(fields[5].trim()),
                            fields.length > 6 ? fields[6] : "");
                } catch (NumberFormatException e) {
                    // not a status page
                }
            }
        }
        // Reached when there is no body, when there are too few fields, or when a number fails to
        // parse.
        callback.onError(url, -1);
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        // A null result is replaced with empty(), so onLoaded never receives null.
        callback.onLoaded(result != null ? result : ShoutcastInfo.empty());
    }

    @Override
    protected void onCancelled() {
        // Releases the callback; AsyncTask does not call onPostExecute for a task that was
        // cancelled.
        callback = null;
    }
}
