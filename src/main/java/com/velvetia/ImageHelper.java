package com.velvetia;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageHelper {
    static String storeImage(ReactContext context, Bitmap image) {

        Long prefix = System.currentTimeMillis();
        // Yields 100000 to 199999; a Math.random() of 0.25 gives 125000, so a name looks like
        // <millis>_125000.jpg.
        int rand = (int) (Math.random() * (200000 - 100000) + 100000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: save through MediaStore
            return storeImageNewVersions(context, prefix + "_" + rand + ".jpg", image);
        } else {

            try {

                File output = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());

                // mkdirs also creates missing parents; its result is unchecked, so a failure
                // appears as the IOException from the stream below.
                if (!output.exists())
                    output.mkdirs();

                String filename = output.toString() + "/" + prefix + "_" + rand + ".jpg";

                FileOutputStream out = new FileOutputStream(filename);
                image.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.close();

                return "file://" + filename;

            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }


    static String storeImageNewVersions(ReactContext context, String filename, Bitmap image) {

        // VOLUME_EXTERNAL_PRIMARY needs API 29, which is why only the Q branch reaches this
        // method.
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.WIDTH,image.getWidth());
        values.put(MediaStore.Images.Media.HEIGHT,image.getHeight());

            try {

                // insert creates the MediaStore row first and returns its content URI; the JPEG
                // bytes are then streamed to that URI.
                Uri uri = context.getContentResolver().insert(collection, values);
                OutputStream output = context.getContentResolver().openOutputStream(uri);
                if (!image.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                    throw new IOException("Couldn't save image");
                }
                output.close();
                return uri.toString();
            } catch (IOException e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }


            }


   /**
    * Every exception is printed and swallowed, so callers never learn whether the delete happened.
    */
   static  void deleteFile(String path) {

       try {
           System.out.println("The path :D"+path);
           File file = new File(path);
           if (file.exists()) {
               System.out.println("Deleting: " + file.delete());
           }
       } catch (Exception e) {
                    e.printStackTrace();
       }
        }


    static  void deleteDirectory() {
        // Deletes only the folder's direct entries. listFiles gives null when the folder is
        // missing, and File.delete leaves non-empty subfolders in place.
        File folder = new File(Environment.getExternalStorageDirectory() + "/VelveTia/");
        File[] listFile = folder.listFiles();

            if (listFile != null) {

                for (File f : listFile)
                    f.delete();
            }
        }

}
