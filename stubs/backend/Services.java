/*
 * Answers the requests that BackendServer does not route to an API backend, choosing a reply by
 * the key of host plus path and returning null when nothing matches so the caller can answer 404.
 * Every request goes through the synchronized handle, and the test accessors are synchronized too,
 * so uploads, stored images, router clients, the prepared flag, rented routers, the held version
 * and the refusal status are seen consistently across server threads. Images from a batch upload
 * are stored under generated names and served back at the URLs the upload returns. A router rent
 * succeeds only after issueRouterClient has issued a client info and the prepare endpoint has been
 * called, and each client info can be used once.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import static backend.ApiBackend.empty;
import static backend.ApiBackend.map;

/**
 * Stand-in for the app's other servers: log and image upload (log.example), feedback tags
 * (log.service.example), user cards (api.accounts.example), upgrade files (api.upgrade.example,
 * ci.build.example), the guest router and its rent service, and the app's web pages.
 */
final class Services {
    /** One received feedback log upload. */
    public static final class LogUpload {
        /** The SHA-1 user id the app sent. */
        public String id;
        /** extra_data decoded: msg, email, imageList, tags, version, deviceInfo... */
        public JsonObject extra;
        /** The zipped log files by name (empty without payload). */
        public Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private static final String IMAGE_PREFIX = "/log/image/file/";
    private final Data data;
    private final List<LogUpload> logUploads = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** Router client infos issued by snsInit -> router device id; rented ones are removed. */
    private final Map<String, String> routerClients = new HashMap<>();
    private boolean routerPrepared;
    private final List<String> rentedRouters = new ArrayList<>();
    private String heldVersion;
    /** Non-zero: the HTTP status that log and image uploads get (a server refusing them). */
    private int uploadStatus;

    Services(Data data) {
        this.data = data;
        this.heldVersion = data.upgrade.version;
    }

    synchronized List<LogUpload> logUploads() {
        return new ArrayList<>(logUploads);
    }

    synchronized void refuseUploads(int status) {
        uploadStatus = status;
    }

    /** Null: the upgrade files answer code 404. */
    synchronized void holdVersion(String version) {
        heldVersion = version;
    }

    synchronized boolean routerPrepared() {
        return routerPrepared;
    }

    synchronized List<String> rentedRouters() {
        return new ArrayList<>(rentedRouters);
    }

    synchronized String issueRouterClient(String deviceId) {
        String clientInfo = UUID.randomUUID().toString().replace("-", "");
        routerClients.put(clientInfo, deviceId);
        return clientInfo;
    }

    /** Null when no service of this host has the path. */
    synchronized Reply handle(Request request) throws IOException {
        String key = request.host + request.path;
        if (key.startsWith("log.example" + IMAGE_PREFIX)) {
            byte[] image = images.get(request.path.substring(IMAGE_PREFIX.length()));
            return image == null ? null : new Reply(200, "image/jpeg", image);
        }
        if (key.startsWith("api.accounts.example/avatar/")) {
            return new Reply(200, "image/png", png(request.path.hashCode() | 0xFF000000));
        }
        if (key.startsWith("api.upgrade.example/download/")) {
            String version = request.path.replaceAll(".*/app-(.*)\\.apk$", "$1");
            return new Reply(200, "application/vnd.android.package-archive", apk(version));
        }
        if (request.host.equals("web.wifichain.com")) {
            String title = data.webPages.get(request.path.replaceAll("^/|/$", ""));
            return title == null ? null : html(title);
        }
        if (uploadStatus != 0 && key.startsWith("log.example/log/")) {
            return new Reply(uploadStatus, "text/plain", "upload refused".getBytes(StandardCharsets.UTF_8));
        }
        switch (key) {
            case "log.example/log/common/wifichainAndroid":
                return logUpload(request);
            case "log.example/log/image/batch/wifichainAndroid":
                return imageUpload(request);
            case "log.service.example/get/usertags":
                JsonElement tags = data.feedbackTags.get(request.param("appId"));
                return tags == null ? Reply.envelope(ApiBackend.BAD_PARAM, "unknown appId", null)
                        : Reply.ok(map("list", tags));
            case "api.accounts.example/pass/usersCard":
                return userCards(request.param("ids"));
            case "api.upgrade.example/rs/grayupgrade/v2/appAndroid":
            case "ci.build.example/jenkins/job/app-android-daily/lastSuccessfulBuild/artifact/Archive/app.json":
                return upgrade(request);
            case "guest.router.example/cgi-bin/luci/api/misns/prepare":
                routerPrepared = true;
                return Reply.json(200, map("code", 0, "msg", "ok"));
            case "guest.router.example/wifishare.html":
                return html("WiFi认证");
            case "api.router.example/wifirent/api/ad_apply_rent":
                String deviceId = routerClients.get(request.param("clientInfo"));
                if (!routerPrepared || deviceId == null || !deviceId.equals(request.param("deviceId"))) {
                    return Reply.json(200, map("code", ApiBackend.BAD_PARAM, "msg", "unknown router client"));
                }
                routerClients.remove(request.param("clientInfo"));
                rentedRouters.add(deviceId);
                return Reply.json(200, map("code", 0, "msg", "放行成功"));
            default:
                return null;
        }
    }

    private static boolean signed(Request request, String... fields) {
        for (String field : fields) {
            if (empty(request.param(field))) {
                return false;
            }
        }
        return true;
    }

    private Reply logUpload(Request request) throws IOException {
        if (!signed(request, "_n", "_t", "id", "_s", "extra_data")) {
            return Reply.envelope(ApiBackend.BAD_PARAM, "signature fields missing", null);
        }
        LogUpload upload = new LogUpload();
        upload.id = request.param("id");
        String extra = request.param("extra_data");
        upload.extra = new JsonParser().parse(extra.matches("([0-9a-fA-F]{2})+")
                ? new String(hex(extra), StandardCharsets.UTF_8) : extra).getAsJsonObject();
        if (!empty(request.param("payload"))) {
            upload.files = unzip(base64(request.param("payload")));
        }
        logUploads.add(upload);
        return Reply.envelope(0, "ok", null);
    }

    private Reply imageUpload(Request request) throws IOException {
        if (!signed(request, "_n", "_t", "id", "_s", "payload")) {
            return Reply.envelope(ApiBackend.BAD_PARAM, "signature fields missing", null);
        }
        List<String> urls = new ArrayList<>();
        for (Map.Entry<String, byte[]> image : unzip(base64(request.param("payload"))).entrySet()) {
            String name = UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "-" + image.getKey();
            images.put(name, image.getValue());
            urls.add("https://log.example" + IMAGE_PREFIX + name);
        }
        return Reply.ok(map("list", urls));
    }

    private Reply userCards(String ids) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : empty(ids) ? Collections.<String>emptyList() : java.util.Arrays.asList(ids.split(","))) {
            Data.Card card = data.userCards.get(id);
            list.add(map("userId", id, "miliaoNick", card == null ? "" : card.miliaoNick,
                    "aliasNick", card == null ? "用户" + id.substring(Math.max(0, id.length() - 4)) : card.aliasNick,
                    "miliaoIcon", card == null ? data.defaultAvatar : card.miliaoIcon));
        }
        return Reply.ok(map("list", list));
    }

    private Reply upgrade(Request request) {
        if (!signed(request, "version", "time", "s")) {
            return Reply.envelope(ApiBackend.BAD_PARAM, "version, time and s are required", null);
        }
        if (heldVersion == null) {
            return Reply.envelope(404, "no version is held", null);
        }
        byte[] apk = apk(heldVersion);
        Map<String, Object> appInfo = map("needUpgrade", compare(heldVersion, request.param("version")) > 0,
                "version", heldVersion, "desc", data.upgrade.desc, "channel", data.upgrade.channel,
                "link", "https://api.upgrade.example/download/app-" + heldVersion + ".apk", "size", apk.length,
                "hash", md5(apk), "changelogUrl", data.upgrade.changelogUrl);
        return Reply.ok(map("conflict", false, "appInfo", appInfo));
    }

    /** The held version's package: a few bytes standing in for the real APK. */
    private static byte[] apk(String version) {
        return ("app stand-in package, version " + version).getBytes(StandardCharsets.UTF_8);
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static Reply html(String title) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1></body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Base64 in either alphabet, with or without padding and line breaks. */
    private static byte[] base64(String text) {
        String s = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/').replace("=", "");
        while (s.length() % 4 != 0) {
            s += "=";
        }
        return Base64.getDecoder().decode(s);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                if (!entry.isDirectory()) {
                    files.put(entry.getName().replaceAll(".*/", ""), out.toByteArray());
                }
            }
        }
        return files;
    }

    /** A 64x64 avatar of one colour (the account service's portraits are not here). */
    private static byte[] png(int argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 64; y++) {
            raw.write(0);
            for (int x = 0; x < 64; x++) {
                raw.write(argb >> 16);
                raw.write(argb >> 8);
                raw.write(argb);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            raw.writeTo(out);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
