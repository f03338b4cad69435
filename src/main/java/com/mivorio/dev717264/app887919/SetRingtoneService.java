/*
 * Each intent runs on the IntentService worker thread. onHandleIntent reads the track, folder and
 * sound type, then addToMediaStore copies the bytes through openTrack into a new MediaStore entry,
 * and RingtoneManager makes that entry the default. openTrack reads an asset directly; for a
 * remote track it first waits briefly for the AudioCacheService binding started in onCreate, so
 * that a finished cache file can be reused. Success and failure each broadcast locally with the
 * caller's extras copied over, and each posts a toast to the main thread. The cache binding lasts
 * from onCreate to onDestroy and is shared by every intent handled in between.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track is copied to the
 * shared Ringtones, Notifications or Alarms folder, entered in the MediaStore and made the
 * default for its type. The user is told by a toast; RINGTONE_SET or ERROR goes out locally.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR";
    static final String EXTRA_URI = "com.mivorio.dev717264.app887919.extra.URI";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE";

    /**
     * Toasts are shown through the main looper, because onHandleIntent runs on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // A downloaded remote track is copied from the cache file instead of being fetched again.
    private AudioCacheService cacheService;
    /**
     * Released exactly once: either when the cache service connects, or right away when binding
     * fails. It is never reset, so after a disconnect openTrack no longer waits and finds
     * cacheService null.
     */
    private final CountDownLatch cacheConnected = new CountDownLatch(1);
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's weak reference may already be cleared; cacheService then stays null and
            // remote tracks are read from their URLs.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A false return means no connection will ever arrive, so the latch is released here to
        // keep openTrack from waiting out its full timeout.
        if (!bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE))
            cacheConnected.countDown();
    }

    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent; there is then nothing to set, and no broadcast or
        // toast goes out.
        if (intent == null)
            return;

        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // An intent without a sound type sets the ringtone.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String soundName = getString(getSoundNameId(type));
        // A missing title appears as empty text in the toasts.
        final String title = (item.title != null) ? item.title : "";

        try {
            final Uri uri = addToMediaStore(item, folder, type);
            // Reached only once the copy and the MediaStore entry have succeeded; a failure here
            // still lands in the ERROR branch.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Copying the request's extras lets receivers tell which item and type the result
            // belongs to.
            result.putExtras(intent);
            result.putExtra(EXTRA_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);

            showToast(getString(R.string.sound_set, title, soundName));
        } catch (IOException | RuntimeException e) {
            // SecurityException (no WRITE_SETTINGS or storage permission) is a RuntimeException.
            Intent result = new Intent(ERROR);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtras(intent);
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);

            showToast(getString(R.string.unable_to_set_sound, title, soundName));
        }
    }

    /**
     * Maps a RingtoneManager type to the name shown in the toasts; any type other than
     * notification or alarm is called a ringtone.
     */
    private static int getSoundNameId(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            return R.string.notification_sound;
        if (type == RingtoneManager.TYPE_ALARM)
            return R.string.alarm_sound;
        return R.string.ringtone;
    }

    /**
     * Same mapping as getSoundNameId. The folder name serves as the public directory before
     * Android 10 and as the relative path from Android 10 on.
     */
    private static String getSoundFolder(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            return Environment.DIRECTORY_NOTIFICATIONS;
        if (type == RingtoneManager.TYPE_ALARM)
            return Environment.DIRECTORY_ALARMS;
        return Environment.DIRECTORY_RINGTONES;
    }

    /**
     * Copies the track into the shared folder for its type and enters it in the MediaStore as a
     * sound of that type only. Before Android 10 the file is written directly and an earlier entry
     * for the same file is replaced; from Android 10 on the MediaStore creates the file.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // For an asset the uri is a bare name such as bell.mp3, whose last segment is the name
        // itself; for a URL it is the final path part. The copied file takes this name.
        final String fileName = Uri.parse(item.uri).getLastPathSegment();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // A name without a recognised extension yields no type, so audio/mpeg is assumed; bell.mp3
        // gives the extension mp3 and its registered type.
        if (mimeType == null)
            mimeType = "audio/mpeg";

        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name, so the entry is never untitled.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (item.artist != null)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // At most one of the three sound flags is true, so the file is offered only for its own
        // type; IS_MUSIC false keeps it out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundFolder(type));
            // IS_PENDING 1 hides the entry from other apps while its bytes are still being
            // written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            // A rejected insert becomes an IOException, so onHandleIntent reports it as ERROR.
            if (uri == null)
                throw new IOException("MediaStore insert failed for " + fileName);

            // copy closes both streams, so the output is complete before IS_PENDING is cleared.
            copy(openTrack(item, folder), resolver.openOutputStream(uri));

            // The entry becomes visible to other apps once the file is complete.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }

        final File dir = Environment.getExternalStoragePublicDirectory(getSoundFolder(type));
        // The mkdirs result is not checked; if the folder is missing, the FileOutputStream below
        // throws FileNotFoundException, an IOException, and the error path runs.
        dir.mkdirs();
        final File file = new File(dir, fileName);
        copy(openTrack(item, folder), new FileOutputStream(file));

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // SIZE is read after copy has closed the output, so it is the full length of the file.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Deleting any earlier row with the same DATA path means setting the same track twice
        // leaves one entry, not two.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });

        final Uri uri = resolver.insert(table, values);
        if (uri == null)
            throw new IOException("MediaStore insert failed for " + file.getAbsolutePath());
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int n;
            // Reads up to 8192 bytes at a time until read returns -1 at the end of the stream.
            // Both streams are closed even when a read or write fails, so callers pass freshly
            // opened streams and keep no reference to them.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * An asset is read from the playlist's asset folder. A remote track is read from its cache
     * file once downloaded, otherwise from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // The asset path is the playlist folder, a slash and the item name; for example
        // Audio460556/playlist_1 and bell.mp3 give Audio460556/playlist_1/bell.mp3.
        if (item.isAsset())
            return getAssets().open(folder + "/" + item.uri);

        try {
            // Waits at most five seconds for the cache binding and carries on without it on
            // timeout. An interrupt ends the wait early, and the flag is set again so the
            // interrupt is not lost.
            cacheConnected.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Read once into a local, because onServiceDisconnected can null the field at any time.
        final AudioCacheService cache = cacheService;
        // The cache file is used only if the cache reports it ready and the file still exists;
        // otherwise the track is read from its URL.
        if (cache != null && cache.isCacheReady(item.uri)) {
            final File cached = new File(cache.getItemPath(item.uri));
            if (cached.exists())
                return new FileInputStream(cached);
        }

        // A uri that is not a valid URL makes this throw MalformedURLException, an IOException,
        // which onHandleIntent reports as ERROR.
        return new URL(item.uri).openStream();
    }

    private void showToast(final String text) {
        // Posted to the main looper because the worker thread has no Looper for Toast; the
        // application context outlives this service.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
