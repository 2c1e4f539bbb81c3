// Stand-in for the platform server the SDK talks to (protocol: as app.network.ApiRequest and its subclasses send it; the SDK code is the
// authority). It decodes what the SDK sends and computes its answers from it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start with {@code PlatformServer.start()}, point the SDK at {@link #url()} (system property
 * "sdk.server"), {@link #stop()} when done. Every call is kept in {@link #received} with its act
 * and decoded Content; the public fields below are switches a test may set.
 */
public class PlatformServer {

    /** One call the server got: where, which act, the session it named, its decoded Content and the code answered. */
    public static class Request {
        public final String path;
        public final int act;
        public final String sessionId;
        public final int mode;
        public final JSONObject content;
        public volatile int answer = Integer.MIN_VALUE;

        Request(String path, int act, String sessionId, int mode, JSONObject content) {
            this.path = path;
            this.act = act;
            this.sessionId = sessionId;
            this.mode = mode;
            this.content = content;
        }
    }

    /** Every call received, in order. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    /** Every tag uploaded (act 40); ExtendJson is replaced by its decoded object under "Extend". */
    public final List<JSONObject> tags = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Names asked for under /files/. */
    public final List<String> files = Collections.synchronizedList(new ArrayList<String>());

    // ---- switches ----
    /** Handshakes answered 1004 (each pointing at a new path of this server) before a session is given. */
    public volatile int redirects;
    /** The handshake's 0 answer leaves SessionId out. */
    public volatile boolean omitSessionId;
    public volatile String basicConfigVersion = "1";
    public volatile String errorDescVersion = "1";
    public volatile long keepAliveMillis = 300000;
    /** Sent as SdkConfig when not empty. */
    public final JSONObject sdkConfig = new JSONObject();
    public volatile String platforms = "0,3,4,5";
    public volatile String platformSwitch = "1";
    /** Login answers carry AuthenticationType 1 (the SDK's hasEmail: with PlatformSwitch "0" an upgrade screen comes before a pay). */
    public volatile boolean authenticationType;
    /** The ad strategy key/values sent as AdConfig.ExtraItems. */
    public final Map<String, String> adExtras = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Heartbeats of a token online at least this long answer quitDialog true. */
    public volatile long quitAfterSeconds = Long.MAX_VALUE;
    /** Names under /files/ answered 404. */
    public final Set<String> missingFiles = Collections.synchronizedSet(new HashSet<String>());
    /** The error descriptions (act 14); answers with these codes carry the text as ResultMsg. */
    public final Map<String, String> errorDescs = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private final HttpServer http;
    private final ExecutorService executor;
    private final KeyPair rsa;
    private final Map<String, byte[]> sessions = new ConcurrentHashMap<String, byte[]>();
    /** AccessToken -> when it was issued. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
    /** UID -> the LoginSign issued to it. */
    private final Map<String, String> signs = new ConcurrentHashMap<String, String>();
    private int redirected;

    private PlatformServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
        errorDescs.put("Default", "Request failed");
        errorDescs.put("1003", "Session expired");
        errorDescs.put("20001", "Login expired, please log in again");
        errorDescs.put("80001", "This account cannot log in");
        errorDescs.put("95", "This account is bound to another game account");
        errorDescs.put("80031", "Please verify that you are human");
        errorDescs.put("80011", "Purchase not found");
        errorDescs.put("81001", "Invalid order");
        errorDescs.put("90001", "Invalid name or ID card number");
        adExtras.put("ad_strategy", "0");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "platform-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static PlatformServer start() {
        try {
            PlatformServer server = new PlatformServer();
            server.http.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Forgets every session (as after a restart): their SessionIDs get 1003. */
    public void dropSessions() {
        sessions.clear();
    }

    /** The calls of one act, in order. */
    public List<Request> received(int act) {
        List<Request> list = new ArrayList<Request>();
        synchronized (received) {
            for (Request request : received) {
                if (request.act == act) {
                    list.add(request);
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            JSONObject envelope = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            int act = envelope.getInt("Act");
            int mode = envelope.optInt("Mode", 0);
            String sessionId = envelope.optString("SessionID", "");
            byte[] key = sessions.get(sessionId);
            JSONObject content;
            if (mode == 1) {
                if (key == null) {
                    Request request = new Request(path, act, sessionId, mode, null);
                    received.add(request);
                    answer(exchange, request, 1003, null, null);
                    return;
                }
                content = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, key, hex(envelope.getString("Content"))), StandardCharsets.UTF_8));
            } else {
                content = envelope.optJSONObject("Content");
                if (content == null) {
                    content = new JSONObject();
                }
            }
            Request request = new Request(path, act, sessionId, mode, content);
            received.add(request);
            if (act == 1) {
                handshake(exchange, request);
            } else if (act != 40 && key == null) {
                answer(exchange, request, 1003, null, null);
            } else {
                JSONObject out = new JSONObject();
                int code = respond(request, out);
                answer(exchange, request, code, out, mode == 1 ? key : null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    /** Act 1: takes the SDK's AES key from Sign and opens a session with it. */
    private void handshake(HttpExchange exchange, Request request) throws Exception {
        JSONObject content = request.content;
        byte[] key = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            key = cipher.doFinal(hex(content.optString("Sign")));
        } catch (Exception e) {
            // Sign made with another public key.
        }
        if (key == null || key.length != 16) {
            JSONObject out = new JSONObject();
            out.put("PubKey", ((RSAPublicKey) rsa.getPublic()).getModulus().toString(16).toUpperCase(Locale.US));
            answer(exchange, request, 1002, out, null);
            return;
        }
        // Kept decoded for tests: the fields the SDK encrypted with its key.
        for (String name : new String[] {"AppKey", "IMSI", "IMEI", "AdId", "MAC1", "MAC", "OAID", "ICCID", "MCC", "MNC", "CUID_ENCRYPT"}) {
            if (content.has(name)) {
                content.put(name, new String(aes(Cipher.DECRYPT_MODE, key, hex(content.getString(name))), StandardCharsets.UTF_8));
            }
        }
        if (!request.sessionId.isEmpty() && !sessions.containsKey(request.sessionId)) {
            answer(exchange, request, 1003, null, null);
            return;
        }
        synchronized (this) {
            if (redirected < redirects) {
                redirected++;
                JSONObject out = new JSONObject();
                out.put("SdkSysBackCallUrl", url() + "/r" + redirected + "/union/game/call");
                answer(exchange, request, 1004, out, null);
                return;
            }
            redirected = 0;
            redirects = 0;
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, key);
        JSONObject out = new JSONObject();
        if (!omitSessionId) {
            out.put("SessionId", sessionId);
        }
        out.put("ServerTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        out.put("KeepAliveTime", keepAliveMillis);
        JSONObject versions = new JSONObject();
        versions.put("BasicConfigVer", basicConfigVersion);
        versions.put("ErrorDescVer", errorDescVersion);
        versions.put("PayConfigVer", "1");
        versions.put("RealNameAuthVer", "1");
        out.put("ConfigureVersion", versions);
        if (sdkConfig.length() > 0) {
            out.put("SdkConfig", sdkConfig);
        }
        answer(exchange, request, 0, out, key);
    }

    /** Every act but the handshake: fills out and returns the ResultCode. */
    private int respond(Request request, JSONObject out) throws Exception {
        JSONObject in = request.content;
        switch (request.act) {
            case 2:
                out.put("Platforms", platforms);
                out.put("GoogleClientId", "stub-google-client-id");
                out.put("LineChannelId", "stub-line-channel-id");
                out.put("PlatformSwitch", platformSwitch);
                out.put("AdConfig", adConfig());
                return 0;
            case 14:
                out.put("ErrorDescList", new JSONObject(errorDescs));
                return 0;
            case 40:
                JSONArray list = in.optJSONArray("TAGLIST");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject tag = new JSONObject(list.getJSONObject(i).toString());
                    if (tag.has("ExtendJson")) {
                        byte[] zipped = Base64.getMimeDecoder().decode(tag.getString("ExtendJson"));
                        tag.put("Extend", new JSONObject(new String(readAll(new GZIPInputStream(new ByteArrayInputStream(zipped))), StandardCharsets.UTF_8)));
                    }
                    tags.add(tag);
                }
                return 0;
            case 61:
                return login(out, "1" + digits(in.optString("DeviceID")), "guest", true);
            case 62:
                String tpUser = in.optString("TPUserId");
                if (in.optInt("CaptchaState") != 1) {
                    // The TPUserId decides: "captcha..." must pass a captcha, "bound..." is bound
                    // elsewhere, "blocked..." may not log in.
                    if (tpUser.startsWith("captcha")) {
                        out.put("riskLevel", "2");
                        out.put("riskVerifyimg", url() + "/files/captcha.png");
                        return 80031;
                    }
                    if (tpUser.startsWith("bound")) {
                        return 95;
                    }
                    if (tpUser.startsWith("blocked")) {
                        return 80001;
                    }
                }
                int answer = login(out, "2" + digits(in.optString("TPPlatform") + ":" + tpUser), in.optString("TPPlatform"), false);
                // A provider's account is shown under the provider's user id (a phone number for some).
                out.put("DisplayName", tpUser);
                return answer;
            case 63:
                String uid = in.optString("UID");
                String sign = signs.get(uid);
                if (sign == null || !sign.equals(in.optString("LoginSign"))) {
                    return 20001;
                }
                return login(out, uid, in.optString("LoginType"), uid.startsWith("1"));
            case 70:
                Long issued = tokens.get(in.optString("AccessToken"));
                if (issued == null) {
                    return 20001;
                }
                long online = (System.currentTimeMillis() - issued) / 1000;
                out.put("OnlineTime", online);
                out.put("quitDialog", online >= quitAfterSeconds);
                return 0;
            case 80:
                return in.optString("Token").isEmpty() ? 80011 : 0;
            case 81:
                return in.optString("CooperatorOrderSerial").isEmpty() || in.optLong("TotalAmount", 0) <= 0 ? 81001 : 0;
            case 90:
                return in.optString("RealName").isEmpty() || !in.optString("IdCardNo").matches("\\d{17}[\\dXx]") ? 90001 : 0;
            default:
                return 1;
        }
    }

    /** A login answer for uid with a fresh AccessToken; the LoginSign is kept for act 63. */
    private int login(JSONObject out, String uid, String loginType, boolean guest) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis());
        String sign = signs.get(uid);
        if (sign == null) {
            sign = UUID.randomUUID().toString().replace("-", "");
            signs.put(uid, sign);
        }
        out.put("UID", uid);
        out.put("AccessToken", token);
        out.put("SessionToken", UUID.randomUUID().toString().replace("-", ""));
        out.put("LoginSign", sign);
        out.put("LoginType", loginType);
        out.put("IsGuest", guest ? 1 : 0);
        out.put("AuthenticationType", authenticationType ? 1 : 0);
        out.put("DisplayName", (guest ? "Guest" : "Player") + uid.substring(Math.max(0, uid.length() - 4)));
        return 0;
    }

    private JSONObject adConfig() throws JSONException {
        JSONObject ad = new JSONObject();
        JSONObject video = new JSONObject();
        video.put("Label", "video");
        video.put("Title", "Reward video");
        video.put("Url", url() + "/files/reward.mp4");
        video.put("BackupUrl", url() + "/files/reward_backup.mp4");
        video.put("ClickUrl", url() + "/files/reward_click.html");
        ad.put("ShareItems", new JSONArray().put(video));
        JSONArray images = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            JSONObject image = new JSONObject();
            image.put("ClickUrl", url() + "/files/ad" + i + "_click.html");
            image.put("ImageUrl", url() + "/files/ad" + i + ".png");
            image.put("BackupUrl", url() + "/files/ad" + i + "_backup.png");
            images.put(image);
        }
        ad.put("DataItems", images);
        JSONArray extras = new JSONArray();
        synchronized (adExtras) {
            for (Map.Entry<String, String> entry : adExtras.entrySet()) {
                extras.put(new JSONObject().put("Label", entry.getKey()).put("Key", entry.getKey()).put("Value", entry.getValue()));
            }
        }
        ad.put("ExtraItems", extras);
        return ad;
    }

    private void answer(HttpExchange exchange, Request request, int code, JSONObject content, byte[] key) throws Exception {
        request.answer = code;
        JSONObject body = new JSONObject();
        body.put("ResultCode", code);
        body.put("ResultMsg", code == 0 ? "ok" : errorDescs.getOrDefault(String.valueOf(code), errorDescs.get("Default")));
        if (content != null) {
            body.put("Content", key == null ? content : hex(aes(Cipher.ENCRYPT_MODE, key, content.toString().getBytes(StandardCharsets.UTF_8))));
        }
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(data);
            gzip.close();
            data = zipped.toByteArray();
        }
        send(exchange, 200, "application/json; charset=utf-8", data);
    }

    /** A small PNG for image names, some bytes for .mp4, 404 for anything else or a name in missingFiles. */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        files.add(name);
        String lower = name.toLowerCase(Locale.US);
        byte[] data = null;
        if (!missingFiles.contains(name)) {
            if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp")) {
                data = Png.make(8, 8, name.hashCode());
            } else if (lower.endsWith(".mp4")) {
                data = new byte[4096];
                byte[] seed = name.getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (seed[i % seed.length] + i);
                }
            }
        }
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, lower.endsWith(".mp4") ? "video/mp4" : "image/png", data);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /** A stable digit string made from text (an id for a device or a provider's user). */
    private static String digits(String text) {
        return String.format(Locale.US, "%09d", Math.floorMod(text.hashCode(), 1000000000));
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    static byte[] hex(String text) {
        byte[] bytes = new BigInteger("1" + text, 16).toByteArray();
        byte[] out = new byte[text.length() / 2];
        System.arraycopy(bytes, bytes.length - out.length, out, 0, out.length);
        return out;
    }

    static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
