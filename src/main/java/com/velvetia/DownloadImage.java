/*
 * Downloads one image over HTTP in the background and settles a React Native promise with it. The
 * five task parameters arrive as url, promise, base64 flag, username and password, in that order.
 * After a digest retry on a 401, the body is decoded into a Bitmap and becomes either a PNG Base64
 * string or the URI that ImageHelper.storeImage returns; any exception rejects the promise with
 * its text.
 */
package com.velvetia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.albroco.barebonesdigest.DigestAuthentication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import java.io.ByteArrayOutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class DownloadImage extends AsyncTask {

    private final ReactContext context;

    public DownloadImage(ReactContext context) {

        this.context = context;

    }

    /**
     * Always returns null; the result travels only through the promise.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        String url = params[0].toString();
        Promise promise = (Promise) params[1];
        Boolean base64 = (Boolean) params[2];
        final String username = params[3].toString();
        final String password = params[4].toString();


        try {
            // setDefault replaces the JVM-wide authenticator, so the latest task's credentials
            // answer challenges for every connection in the process.
            Authenticator.setDefault(new Authenticator() { //for http auth
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Returns null for challenges from other hosts, so the credentials are offered
                    // only to the requested host.
                    if (!Uri.parse(url).getHost().equalsIgnoreCase(getRequestingHost())) return null;
                    return new PasswordAuthentication(username, password.toCharArray());
                }
            });

            URL address = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setUseCaches(false);
            connection.connect();

            // Basic auth was refused, retry with digest auth
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

                // The challenge header must be read from the 401 response before disconnect closes
                // it.
                DigestAuthentication auth = DigestAuthentication.fromResponse(connection);
                connection.disconnect();
                auth.username(username)
                        .password(password);

                if (auth.canRespond()) {
                    connection = (HttpURLConnection) address.openConnection();
                    // The digest is computed for GET on the URL's path alone; getPath leaves out
                    // any query string.
                    connection.setRequestProperty("Authorization",
                            auth.getAuthorizationForRequest("GET",
                                    connection.getURL().getPath()));
                    connection.connect();
                } else {
                    promise.reject(new Throwable("Error fetch image with httpAuth and digestAuth"));
                    return null;
                }
            }

            // decodeStream returns null for a body that is not a decodable image; the later
            // compress or storeImage call then throws, and the catch block rejects the promise.
            Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            connection.disconnect();

            if (base64) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

                promise.resolve(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
            } else {
                System.out.println(bitmap);
                promise.resolve(ImageHelper.storeImage(context, bitmap));
            }
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(new Throwable(e.toString()));
        }
        return null;
    }


}
