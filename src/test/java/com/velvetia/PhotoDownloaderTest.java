/*
 * Checks PhotoDownloader against an in-process HTTP server on a free local port that serves one
 * 3x2 PNG behind Basic auth at /basic and /refuse, and behind Digest auth at /digest. Each test
 * calls the module with one mocked promise, and resolved() or rejected() waits up to ten seconds
 * for its outcome. Storage tests use the VelveTia folder under external storage.
 */
package com.velvetia;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.*;

import java.io.*;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PhotoDownloaderTest {

    private HttpServer server;
    private String url;
    private final File folder = new File(Environment.getExternalStorageDirectory() + "/VelveTia/");
    private final Promise promise = mock(Promise.class);
    private PhotoDownloader module;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the URL uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 3x2 PNG, so tests can check the dimensions of what the module stores or returns.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String path : new String[]{"/basic", "/refuse", "/digest"}) {
            server.createContext(path, exchange -> {
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            }).setAuthenticator(path.equals("/digest") ? new DigestServer() : new BasicAuthenticator(path) {
                public boolean checkCredentials(String user, String password) {
                    return user.equals("user") && password.equals("secret");
                }
            });
        }
        server.start();
        module = (PhotoDownloader) new PhotoDownloaderPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Accepts a request only if its Authorization header contains the MD5 response for user,
     * secret, realm digest, nonce n0nce and qop auth, rebuilt from the client's nc, cnonce and
     * uri. Anything else, a missing header included, gets a Digest challenge and 401.
     */
    static class DigestServer extends Authenticator {
        public Result authenticate(HttpExchange exchange) {
            String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (header.contains(md5(md5("user:digest:secret") + ":n0nce:" + param(header, "nc") + ":"
                    + param(header, "cnonce") + ":auth:" + md5("GET:" + param(header, "uri"))))) {
                return new Success(new HttpPrincipal("user", "digest"));
            }
            exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"digest\", nonce=\"n0nce\", qop=\"auth\"");
            return new Retry(401);
        }

        private static String param(String header, String name) {
            // Returns the value after name=, quoted or not, up to a quote or comma; if name is
            // absent the whole header comes back.
            return header.replaceAll(".*\\b" + name + "=\"?([^\",]*).*", "$1");
        }

        private static String md5(String text) {
            try {
                // %032x restores the leading zeros that BigInteger drops.
                return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private String resolved() {
        ArgumentCaptor<String> value = ArgumentCaptor.forClass(String.class);
        // timeout(10000) keeps checking for up to ten seconds, so a resolve that arrives later
        // from another thread still counts.
        verify(promise, timeout(10000)).resolve(value.capture());
        return value.getValue();
    }

    private String rejected() {
        ArgumentCaptor<Throwable> error = ArgumentCaptor.forClass(Throwable.class);
        verify(promise, timeout(10000)).reject(error.capture());
        return error.getValue().getMessage();
    }

    @Test
    public void fetchImageStoresTheImageThroughMediaStore() throws Exception {
        OutputStream stored = mock(OutputStream.class);
        Uri uri = Uri.parse("content://media/external_primary/images/media/1");
        // The shadow resolver gives the mock stream to whoever writes to this URI and records each
        // insert, whose width and height are read below.
        var resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerOutputStream(uri, stored);
        module.fetchImage("user", "secret", url + "/basic", promise);
        assertEquals(uri.toString(), resolved());
        verify(stored).close();
        android.content.ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("3x2", values.get("width") + "x" + values.get("height"));
        // A fresh connection to /refuse under the name localhost, with no credentials of its own,
        // must still get 401 after the fetch.
        URL otherHost = new URL(url.replace("127.0.0.1", "localhost") + "/refuse");
        assertEquals(401, ((HttpURLConnection) otherHost.openConnection()).getResponseCode());
    }

    @Test
    public void imageBase64ResolvesWithAPng() {
        module.imageBase64("user", "secret", url + "/basic", promise);
        byte[] png = Base64.decode(resolved(), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals("3x2", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void digestAuthChecksThePassword() {
        module.imageBase64("user", "wrong", url + "/digest", promise);
        rejected();
        // The first call only rejected, so the one resolve verified next comes from this call.
        module.imageBase64("user", "secret", url + "/digest", promise);
        resolved();
    }

    @Test
    public void basicOnlyServerRefusesAWrongPassword() {
        module.fetchImage("user", "wrong", url + "/refuse", promise);
        // The exact wording is asserted, so changing the module's message breaks this test.
        assertEquals("Error fetch image with httpAuth and digestAuth", rejected());
    }

    @Test
    public void aUrlWithoutAnImageIsRejected() {
        module.imageBase64("user", "secret", url + "/missing", promise);
        // /missing has no context, so the server answers 404; the rejection message must name
        // FileNotFoundException.
        assertTrue(rejected().contains("FileNotFoundException"));
    }

    @Test
    public void listFilesNamesTheStoredFiles() throws Exception {
        module.listFiles(promise);
        assertEquals("[]", resolved());
        // Clears the first resolve so the next verify does not match "[]" again.
        reset(promise);
        folder.mkdirs();
        new File(folder, "a.jpg").createNewFile();
        module.listFiles(promise);
        assertEquals("[a.jpg]", resolved());
    }

    @Test
    public void deleteImageRemovesTheFile() throws Exception {
        folder.mkdirs();
        File file = new File(folder, "a.jpg");
        file.createNewFile();
        module.deleteImage(file.getPath());
        assertFalse(file.exists());
    }

    @Test
    public void deleteStorageEmptiesTheFolder() throws Exception {
        folder.mkdirs();
        new File(folder, "a.jpg").createNewFile();
        module.deleteStorage();
        // The folder must survive, since list() gives null for a missing folder and this line
        // would throw.
        assertEquals(0, folder.list().length);
    }
}
