// Stand-in for the Xiaomi login-validation service (https://mis.migc.xiaomi.com/api/biz/service/loginvalidate),
// a sign-in service that is not rebuilt. An HTTPS server on 127.0.0.1 that checks the request's signature with
// the app secret it was started with and that uid and session are a pair MiCommplatform.miLogin handed out,
// then answers that account's age as a test set it with MiCommplatform.setAge.
package com.xiaomi.gamecenter.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs a loopback HTTPS endpoint whose validate handler parses the form body into a sorted map,
 * removes signature, and compares it with the lowercase hex HMAC-SHA1, keyed by the start-time
 * secret, of the remaining pairs joined as key=value with '&'. A matching signature then needs
 * MiCommplatform to have paired uid with session; only then is the test-set age looked up. Every
 * answer is JSON with HTTP status 200.
 */
public class LoginValidateServer {
    public static final int OK = 200;
    public static final int BAD_SIGNATURE = 401;
    public static final int UNKNOWN_SESSION = 404;
    public static final int AGE_UNKNOWN = 406;
    public static final int MINOR = 407;
    public static final int ADULT = 408;

    private final String appSecret;
    private final HttpsServer server;

    private LoginValidateServer(int port, String appSecret, File keystore, char[] password) throws Exception {
        this.appSecret = appSecret;
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/biz/service/loginvalidate", this::validate);
        server.start();
    }

    /** Serves on 127.0.0.1:port with the key in that keystore (its store and key password the same). */
    public static LoginValidateServer start(int port, String appSecret, File keystore, char[] password)
            throws Exception {
        return new LoginValidateServer(port, appSecret, keystore, password);
    }

    private void validate(HttpExchange ex) throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String signature = params.remove("signature");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            signed.append(signed.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        String reply;
        if (signature == null || !signature.equals(hmacSha1Hex(signed.toString()))) {
            reply = "{\"errcode\":" + BAD_SIGNATURE + "}";
        } else if (!MiCommplatform.isLoggedIn(params.get("uid"), params.get("session"))) {
            reply = "{\"errcode\":" + UNKNOWN_SESSION + "}";
        } else {
            Integer age = MiCommplatform.getAge(params.get("uid"));
            reply = age == null ? "{\"errcode\":" + OK + ",\"adult\":" + AGE_UNKNOWN + "}"
                    : "{\"errcode\":" + OK + ",\"adult\":" + (age < 18 ? MINOR : ADULT) + ",\"age\":" + age + "}";
        }
        System.out.println("loginvalidate " + params + " -> " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String hmacSha1Hex(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
