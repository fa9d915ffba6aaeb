/*
 * Loads one cache file in the background and reports the outcome by broadcast. onHandleIntent
 * reads the FILENAME extra and passes it to read, which takes the file's bytes, unmarshalls them
 * into a Parcel, rewinds it and rebuilds the map through AudioCacheMap.CREATOR. On success the map
 * and the file name go out in a LOADED broadcast. On any IOException or RuntimeException an ERROR
 * broadcast carries only the file name.
 */
package com.raldabex.nad.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap. A file that does not exist
 * yet loads as a new empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcastLoaded(String fileName, AudioCacheMap cache) {
        Intent intent = new Intent();
        intent.setAction("com.raldabex.nad.apps.AudioCacheLoader.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldabex.nad.apps.extra.FILENAME", fileName);
        intent.putExtra("com.raldabex.nad.apps.extra.AUDIO_CACHE", cache);
        sendBroadcast(intent);
    }

    private void broadcastError(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.raldabex.nad.apps.AudioCacheLoader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldabex.nad.apps.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        File file = getFileStreamPath(fileName);
        // With no file yet, the first load gives an empty map instead of an error.
        if (!file.exists()) {
            return new AudioCacheMap();
        }
        byte[] data;
        try (FileInputStream in = openFileInput(fileName)) {
            data = in.readAllBytes();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so without this rewind
            // createFromParcel would read nothing valid.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // Runs even when createFromParcel throws, so the Parcel goes back to the pool on both
            // paths.
            parcel.recycle();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.raldabex.nad.apps.extra.FILENAME");
        try {
            broadcastLoaded(fileName, read(fileName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastError(fileName);
        }
    }
}
