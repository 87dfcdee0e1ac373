/*
 * Exposes image download and storage helpers to JavaScript as the native module PhotoDownloader.
 * Each fetch starts a new DownloadImage task; its argument order must match the indices that
 * doInBackground reads. The promise is settled inside that task, not here.
 */
package com.velvetia;

import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.Arrays;

public class PhotoDownloader extends ReactContextBaseJavaModule {

    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";


    public PhotoDownloader(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @ReactMethod
    public void fetchImage(final String username, final String password, final String url, Promise promise) {

        // Passes the application context because the storage path needs a content resolver.
        new DownloadImage(getReactApplicationContext()).execute(url, promise, false, username, password);
    }

    @ReactMethod
    public void imageBase64(final String username, final String password, final String url, Promise promise) {
        // A null context is enough here, since the Base64 branch never reaches ImageHelper.
        new DownloadImage(null).execute(url, promise, true, username, password);
    }

    @ReactMethod
    public void deleteStorage() {
        ImageHelper.deleteDirectory();
    }

    @ReactMethod
    public void deleteImage(final String path) {
        ImageHelper.deleteFile(path);
    }

    @ReactMethod
    public void listFiles(Promise promise) {

        File folder = new File(Environment.getExternalStorageDirectory() + "/VelveTia/");

        File[] listFile = folder.listFiles();
        // A missing or unreadable folder yields an empty list instead of null.
        if (listFile == null) listFile = new File[0];

        String[] fileNames = new String[listFile.length];

        for (int i = 0; i < listFile.length; i++) {

            fileNames[i] = listFile[i].getName();
        }
        // Resolves with one string such as "[a.jpg, b.jpg]" rather than an array, so JavaScript
        // must parse it.
        promise.resolve(Arrays.toString(fileNames));
    }


    @Override
    public String getName() {
        return "PhotoDownloader";
    }


}
