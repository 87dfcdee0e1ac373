// Stand-in for the barebones-digest library, which no reachable registry serves: answers an HTTP
// Digest challenge (RFC 2617, MD5, qop auth or none) for DownloadImage.
package com.albroco.barebonesdigest;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigestAuthentication {

    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

    private final Map<String, String> challenge = new HashMap<>();
    private String username;
    private String password;

    public static DigestAuthentication fromResponse(HttpURLConnection connection) {
        DigestAuthentication auth = new DigestAuthentication();
        for (int i = 0; connection.getHeaderField(i) != null; i++) {
            String value = connection.getHeaderField(i);
            if ("WWW-Authenticate".equalsIgnoreCase(connection.getHeaderFieldKey(i))
                    && value.regionMatches(true, 0, "Digest ", 0, 7)) {
                Matcher m = PARAM.matcher(value.substring(7));
                while (m.find()) {
                    auth.challenge.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
                }
                break;
            }
        }
        return auth;
    }

    public DigestAuthentication username(String username) {
        this.username = username;
        return this;
    }

    public DigestAuthentication password(String password) {
        this.password = password;
        return this;
    }

    public boolean canRespond() {
        String algorithm = challenge.get("algorithm");
        String qop = challenge.get("qop");
        // Unlike barebones-digest, which also answers MD5-sess challenges, this stub only responds
        // when the algorithm is MD5 or absent.
        return challenge.containsKey("realm") && challenge.containsKey("nonce") && username != null && password != null
                && (algorithm == null || algorithm.equalsIgnoreCase("MD5"))
                && (qop == null || qop.matches("(?i)(.*[,\\s])?auth([,\\s].*)?"));
    }

    public String getAuthorizationForRequest(String method, String uri) {
        String nonce = challenge.get("nonce");
        String ha1 = md5(username + ":" + challenge.get("realm") + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String header = "Digest username=\"" + username + "\", realm=\"" + challenge.get("realm")
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
        String response;
        if (challenge.containsKey("qop")) {
            String cnonce = new BigInteger(64, new SecureRandom()).toString(16);
            // This stub always sends nonce count 00000001, whereas the library raises the count
            // each time it answers the same challenge again.
            header += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"";
            response = md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2);
        } else {
            response = md5(ha1 + ":" + nonce + ":" + ha2);
        }
        header += ", response=\"" + response + "\"";
        if (challenge.containsKey("algorithm")) header += ", algorithm=" + challenge.get("algorithm");
        if (challenge.containsKey("opaque")) header += ", opaque=\"" + challenge.get("opaque") + "\"";
        return header;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
