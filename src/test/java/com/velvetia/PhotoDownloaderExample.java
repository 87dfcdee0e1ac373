/*
 * Runs fetchImage and imageBase64 once each against whatever server the properties name, printing
 * every call each one makes on its promise rather than asserting anything.
 */
package com.velvetia;

import static org.mockito.Mockito.mock;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays JavaScript: -Durl, -Dusername and -Dpassword give the request. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDownloaderExample {

    @Test
    public void run() throws Exception {
        PhotoDownloader module = (PhotoDownloader) new PhotoDownloaderPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        String username = System.getProperty("username"), password = System.getProperty("password"), url = System.getProperty("url");
        // One count per call, but any method invoked on either mock counts down.
        CountDownLatch done = new CountDownLatch(2);
        module.fetchImage(username, password, url, promise("fetchImage", done));
        module.imageBase64(username, password, url, promise("imageBase64", done));
        // The await result is ignored, so after 30 seconds the run ends normally even with a
        // promise unsettled.
        done.await(30, TimeUnit.SECONDS);
    }

    private static Promise promise(String call, CountDownLatch done) {
        // This default answer covers every Promise method, resolve and reject alike; null suits
        // their void returns.
        return mock(Promise.class, invocation -> {
            System.out.println(call + " " + invocation.getMethod().getName() + ": " + Arrays.toString(invocation.getArguments()));
            done.countDown();
            return null;
        });
    }
}
