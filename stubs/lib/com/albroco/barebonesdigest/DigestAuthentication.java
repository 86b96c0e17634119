// Stand-in for bare-bones-digest's DigestAuthentication (no registry serves it): RFC 2617 HTTP Digest, MD5, qop=auth or no qop.
package com.albroco.barebonesdigest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigestAuthentication {
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))");
    private final Map<String, String> challenge; // null when the response holds no usable Digest challenge
    private String username, password;

    private DigestAuthentication(Map<String, String> challenge) {
        this.challenge = challenge;
    }

    /** Reads the first Digest challenge with MD5 and qop auth (or none) from the WWW-Authenticate headers. */
    public static DigestAuthentication fromResponse(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"WWW-Authenticate".equalsIgnoreCase(header.getKey())) continue;
            for (String value : header.getValue()) {
                int start = value.toLowerCase().indexOf("digest ");
                if (start < 0) continue;
                Map<String, String> params = new HashMap<>();
                Matcher m = PARAM.matcher(value.substring(start + 7));
                while (m.find()) params.putIfAbsent(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
                String algorithm = params.get("algorithm"), qop = params.get("qop");
                // Only MD5, or no algorithm, with qop auth or no qop is accepted here; the real
                // library also handles other algorithms such as MD5-sess.
                if (params.containsKey("realm") && params.containsKey("nonce")
                        && (algorithm == null || algorithm.equalsIgnoreCase("MD5"))
                        && (qop == null || qop.matches("(?i).*\\bauth\\b(?!-).*"))) {
                    return new DigestAuthentication(params);
                }
            }
        }
        return new DigestAuthentication(null);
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
        return challenge != null;
    }

    public String getAuthorizationForRequest(String method, String uri) {
        String realm = challenge.get("realm"), nonce = challenge.get("nonce"), opaque = challenge.get("opaque");
        String ha1 = md5(username + ":" + realm + ":" + password), ha2 = md5(method + ":" + uri);
        StringBuilder header = new StringBuilder("Digest username=\"" + username + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"");
        if (challenge.get("qop") != null) {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            String cnonce = hex(random);
            // The nonce count is always 00000001, and each call draws a new cnonce; the real
            // library counts up across requests that reuse one challenge.
            header.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append("\", response=\"")
                    .append(md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2)).append('"');
        } else {
            header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        if (opaque != null) header.append(", opaque=\"").append(opaque).append('"');
        if (challenge.get("algorithm") != null) header.append(", algorithm=MD5");
        return header.toString();
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
