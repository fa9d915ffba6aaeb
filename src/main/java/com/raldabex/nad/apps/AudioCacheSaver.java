/*
 * Writes one cache map to a private file in the background and reports the outcome by broadcast.
 * The map's parcelled bytes replace the file's contents. That is the form AudioCacheLoader reads
 * back. Exactly one broadcast follows each intent: SAVED on success, or ERROR, which carries the
 * file name.
 */
package com.raldabex.nad.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map into the app's private file FILENAME, in the map's parcelled form.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.raldabex.nad.apps.AudioCacheSaver.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldabex.nad.apps.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastError(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.raldabex.nad.apps.AudioCacheSaver.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldabex.nad.apps.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.raldabex.nad.apps.extra.AUDIO_CACHE");
        Parcel parcel = Parcel.obtain();
        // openFileOutput rejects a name that contains a path separator with an
        // IllegalArgumentException. The RuntimeException branch turns that into an ERROR
        // broadcast.
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            // writeToParcel is called directly, with no class-name header, because the loader
            // calls CREATOR directly on the same bytes.
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastError(fileName);
            // The return skips the SAVED broadcast. The finally block still recycles the parcel
            // first.
            return;
        } finally {
            parcel.recycle();
        }
        broadcastSaved(fileName);
    }
}
