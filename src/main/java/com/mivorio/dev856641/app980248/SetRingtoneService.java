/*
 * Runs each request on the IntentService worker thread, one at a time. The request sets the sound
 * type, which picks both the target folder and the name used in messages. It opens the track
 * source and streams it to a file. It then registers that file in the media store and makes the
 * new entry the default for the type. Every failure after the live-stream check deletes the copied
 * file and ends with the error broadcast; success ends with the set broadcast.
 */
package com.mivorio.dev856641.app980248;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset, or a
 * remote file downloaded over HTTP) into the public Ringtones, Notifications or Alarms folder,
 * adds it to the media store as that kind of sound and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR with a message. A live stream is refused.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev856641.app980248.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.mivorio.dev856641.app980248.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra this is a ringtone request.
        int ringtoneType = intent.getIntExtra("com.mivorio.dev856641.app980248.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        int typeNameId = R.string.ringtone;
        // Any type other than notification or alarm keeps the Ringtones folder and the ringtone
        // name.
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeNameId = R.string.notification_sound;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeNameId = R.string.alarm_sound;
        }
        if (item.type.isLiveStream()) {
            // The type name goes into the message, for example the alarm-sound string for an alarm
            // request.
            broadcastError(getString(R.string.unable_to_set_live_stream, getString(typeNameId)));
            return;
        }

        File folder = Environment.getExternalStoragePublicDirectory(directory);
        folder.mkdirs();
        // The file takes the last segment of the source path: a source of "audio/song.mp3" gives
        // "song.mp3". A copy of the same name in that folder is overwritten.
        File file = new File(folder, Uri.parse(item.source).getLastPathSegment());
        try {
            InputStream in;
            if (item.isAsset()) {
                // As the screens open assets: a null or empty folder leaves the source unchanged.
                String assetPath = item.source;
                if (audioFolder != null && !"".equals(audioFolder)) {
                    assetPath = audioFolder + "/" + assetPath;
                }
                in = getAssets().open(assetPath);
            } else {
                in = new URL(item.source).openStream();
            }
            // Both streams are closed by copy, even when it fails.
            copy(in, file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For each of the three known types exactly one of these flags is true, and IS_MUSIC
            // is always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert becomes an IOException so that it gets the same cleanup and error
            // broadcast as a failed copy.
            if (uri == null) {
                throw new IOException("Unable to add " + path + " to the media store");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partial or unregistered copy. If the file was never created, the delete
            // simply returns false.
            file.delete();
            broadcastError(e.getMessage());
            return;
        }

        Intent broadcast = new Intent("com.mivorio.dev856641.app980248.SetRingtoneService.RINGTONE_SET");
        // A receiver's filter must list CATEGORY_DEFAULT, since intent-filter matching requires
        // every category on the intent to be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Streams in chunks of up to 8192 bytes until read returns -1.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            // The outer finally closes the input even when opening the file fails.
            in.close();
        }
    }

    /**
     * The message travels in the ERROR_MESSAGE extra, under the same default category as the
     * success broadcast.
     */
    private void broadcastError(String errorMessage) {
        Intent broadcast = new Intent("com.mivorio.dev856641.app980248.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev856641.app980248.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
