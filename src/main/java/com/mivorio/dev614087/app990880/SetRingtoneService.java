/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, the optional asset folder and the sound type from extras. copyToSoundFolder then writes
 * the bytes into the public folder that getSoundDirectory picks, insertIntoMediaStore replaces the
 * file's MediaStore row and returns its content uri, and RingtoneManager makes that uri the
 * default for the type. The three steps must run in this order because each one consumes the
 * previous result. An exception in any of them turns the outcome into the error action, and
 * exactly one action per intent goes out through the LocalBroadcastManager obtained in onCreate.
 */
package com.mivorio.dev614087.app990880;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Copies a track into the public ringtone, notification or alarm folder, registers it with the
 * MediaStore and makes it the default sound of that type. Reports RINGTONE_SET or ERROR as a local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The type extra holds a RingtoneManager TYPE_ constant and falls back to TYPE_RINGTONE when
     * the intent lacks it.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Only the action differs between the two result broadcasts; onHandleIntent also adds
     * CATEGORY_DEFAULT, so receiving filters should list that category.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app990880.SetRingtoneService.ERROR";

    /**
     * Used when the file name has no extension or MimeTypeMap does not know the extension.
     */
    private static final String DEFAULT_MIME_TYPE = "audio/mpeg";

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so it is never null when a
     * result is sent.
     */
    private LocalBroadcastManager localBroadcastManager;

    public SetRingtoneService() {
        // The name passed to IntentService labels the worker thread that runs onHandleIntent.
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A type other than notification or alarm is still copied into the ringtones folder by
        // getSoundDirectory, and its MediaStore row then has all three IS_ flags false.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action;
        try {
            File soundFile = copyToSoundFolder(item, folder, type);
            Uri soundUri = insertIntoMediaStore(soundFile, item.title, type);
            // The default is pointed at the MediaStore content uri returned above, not at the file
            // path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            action = BROADCAST_RINGTONE_SET;
        } catch (Exception e) {
            // I/O, MediaStore and settings failures (e.g. WRITE_SETTINGS not granted) all end here.
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        // The intent carries no extras, so receivers learn only success or failure.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Copies the track to the public folder of the sound type, named after the uri's last
     * segment. Remote tracks are downloaded into the external cache first.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        String fileName = Uri.parse(item.uri).getLastPathSegment();

        File soundDir = Environment.getExternalStoragePublicDirectory(getSoundDirectory(type));
        // The mkdirs result is not checked; if the folder is missing, opening the output stream
        // throws and the caller reports an error.
        soundDir.mkdirs();
        File soundFile = new File(soundDir, fileName);

        File downloadedFile = null;
        InputStream in;
        // Sources are tried in this order: an app asset (under folder when one is given), a file:
        // uri read by its path, and a downloadable uri fetched to a temporary file; any other uri
        // raises an IOException.
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else if (item.uri.startsWith("file:")) {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        } else if (item.isDownloadable()) {
            // The temporary download goes into the external cache under the same name and is
            // deleted in the finally block once copying ends.
            downloadedFile = new File(getExternalCacheDir(), fileName);
            // The download expects audio, is given text/html as the single entry of the list
            // argument, and uses a callback that asks for a 64 KiB buffer and ignores the total
            // size.
            DownloadHelper.download(item.uri, downloadedFile, "audio/*",
                    Collections.singletonList("text/html"), new DownloadHelper.ProgressCallback() {
                        @Override
                        public int computeBufferSize() {
                            return 65536;
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }
                    });
            in = new FileInputStream(downloadedFile);
        } else {
            throw new IOException("Cannot copy " + item.uri);
        }

        // The nested finally blocks close the output before the input, and they release the input
        // and the temporary download even when opening the output or writing fails.
        try {
            OutputStream out = new FileOutputStream(soundFile);
            try {
                // Copies in 64 KiB chunks until read returns -1, writing only the count bytes each
                // read returns, which may be fewer than the buffer holds.
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (downloadedFile != null) {
                downloadedFile.delete();
            }
        }
        return soundFile;
    }

    /**
     * Replaces any MediaStore row for the file with a new one flagged for the sound type.
     */
    private Uri insertIntoMediaStore(File soundFile, String title, int type) throws IOException {
        // The absolute path is the key for both the delete below and the new row's DATA column.
        String path = soundFile.getAbsolutePath();
        String fileName = soundFile.getName();

        String mimeType = null;
        // The text after the last dot is lower-cased with Locale.US before the lookup, so
        // "Tone.MP3" looks up "mp3"; a name without a dot skips the lookup.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        }
        if (mimeType == null) {
            mimeType = DEFAULT_MIME_TYPE;
        }

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting rows with the same DATA path first means a file copied again gets one row, not
        // two.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] {path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty title falls back to the file name; the title must not be null at this point.
        values.put(MediaStore.MediaColumns.TITLE, title.length() > 0 ? title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For each of the three known types exactly one flag is true, and it matches the folder
        // that getSoundDirectory chose.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri soundUri = resolver.insert(contentUri, values);
        // A null insert result becomes an IOException, so onHandleIntent reports an error instead
        // of setting a null default.
        if (soundUri == null) {
            throw new IOException("MediaStore insert failed for " + path);
        }
        return soundUri;
    }

    /**
     * Maps a RingtoneManager type to an Environment public folder name; any type that is not
     * notification or alarm maps to the ringtones folder.
     */
    private static String getSoundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
