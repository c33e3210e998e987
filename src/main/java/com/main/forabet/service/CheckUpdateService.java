/*
 * Downloads the update named by the stored update_url and file_name into the external files
 * directory, working on its own thread. The body is copied into a ".part" file first. Only after a
 * complete copy is it renamed to the real name, so MainActivity's isFile check never finds half a
 * download. Errors are logged. The service stops itself in every case, and START_NOT_STICKY keeps
 * it from being restarted if it is killed.
 */
package com.main.forabet.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.main.forabet.data.Storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

// Downloads the update that the config names into the external files dir, then stops
public class CheckUpdateService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Storage storage = new Storage(this);
        String url = storage.getString("update_url");
        File file = new File(getExternalFilesDir(null), storage.getString("file_name"));
        new Thread(() -> {
            File part = new File(file.getPath() + ".part");
            // An empty or malformed URL makes Request.Builder throw IllegalArgumentException,
            // which the catch below handles like an I/O failure.
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful()) {
                    Files.copy(response.body().byteStream(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    part.renameTo(file);
                }
            } catch (IOException | IllegalArgumentException e) {
                Timber.e(e);
            }
            // stopSelf(startId) stops the service only if no newer start request has arrived since
            // this one.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
