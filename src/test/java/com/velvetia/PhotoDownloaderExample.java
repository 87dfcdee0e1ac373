package com.velvetia;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays React Native's JavaScript side, with the url, username and password given as -D properties. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDownloaderExample {

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        CountDownLatch done = new CountDownLatch(2);
        for (NativeModule module : new PhotoDownloaderPackage().createNativeModules(context)) {
            if (module.getName().equals("PhotoDownloader")) {
                String username = System.getProperty("username"), password = System.getProperty("password"), url = System.getProperty("url");
                ((PhotoDownloader) module).fetchImage(username, password, url, promise("fetchImage", done));
                ((PhotoDownloader) module).imageBase64(username, password, url, promise("imageBase64", done));
            }
        }
        done.await(30, TimeUnit.SECONDS);
    }

    private static Promise promise(String call, CountDownLatch done) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class}, (proxy, method, args) -> {
            System.out.println(call + " " + method.getName() + ": " + Arrays.toString(args));
            done.countDown();
            return null;
        });
    }
}
