package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

/**
 * Stand-in for one API server (production or preview) of WifiChainApi: WiFi binding, devices,
 * 米粒 balance, coin balls and tasks, invitations, profile and push ids, kept in memory.
 * Every call needs the userId and serviceToken cookies that TokenAuthority issued.
 */
final class ApiBackend {
    static final int UNAUTHORIZED = 401;
    static final int BAD_PARAM = 10001;
    static final int WIFI_TAKEN = 20001;
    static final int WIFI_OTHER_BOUND = 20002;
    static final int WIFI_NOT_BOUND = 20003;
    static final int WIFI_NOT_OWNER = 20004;
    static final int NO_BALL = 30001;
    static final int NO_TASK = 30002;
    static final int TASK_DONE = 30003;
    static final int BAD_CODE = 40001;
    static final int OWN_CODE = 40002;
    static final int CODE_USED = 40003;
    static final int NO_DEVICE = 50001;

    private final Data data;
    private final Map<String, User> users = new HashMap<>();
    /** Networks by lower-case bssid; owner is null while unbound. */
    private final Map<String, Network> networks = new HashMap<>();
    /** Issued invitation codes -> owner user id. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> pushIds = new HashMap<>();
    /** Created (unpaid) orders: orderId -> device, product, user. */
    private final Map<String, Map<String, Object>> orders = new HashMap<>();
    private int ballSequence;

    private static final class User {
        final String id;
        String phone;
        boolean invited;
        int invitedCount;
        BigDecimal balance = BigDecimal.ZERO;
        final List<Ball> balls = new ArrayList<>();
        long nextDistributionAt;
        long lastDailyLoginDay = -1;
        final Set<String> finishedTasks = new HashSet<>();

        User(String id, long now) {
            this.id = id;
            this.nextDistributionAt = now;
        }
    }

    private static final class Ball {
        final int id;
        final String num;

        Ball(int id, String num) {
            this.id = id;
            this.num = num;
        }
    }

    private static final class Network {
        String ssid;
        String bssid;
        String owner;
        Map<String, String> bindForm;
        long lastConnectTime;
        int deviceCount;
        /** Known devices by mac: name, in first-seen order. */
        final Map<String, String> deviceNames = new LinkedHashMap<>();
    }

    ApiBackend(Data data) {
        this.data = data;
    }

    synchronized Reply handle(Request request) {
        if (request.path.equals("/c/wifi/snsInit")) {
            // the guest router's answer for a known network: no user session needed
            return snsInit(request.param("ssid"));
        }
        String userId = request.cookies.get("userId");
        if (!TokenAuthority.isValidServiceToken(userId, request.cookies.get("serviceToken"))) {
            return Reply.json(401, envelope(UNAUTHORIZED, "unauthorized"));
        }
        long now = System.currentTimeMillis();
        User user = users.get(userId);
        if (user == null) {
            user = new User(userId, now);
            users.put(userId, user);
        }
        switch (request.path) {
            case "/c/wifi/bind":
                return bind(user, request, now);
            case "/c/wifi/unbind":
                return unbind(user, request);
            case "/c/wifi/boundInfo":
                return boundInfo(user, request);
            case "/c/wifi/myBound":
                return myBound(user);
            case "/c/wifi/deviceAlias":
                return deviceAlias(user, request, now);
            case "/c/mili/summary":
                return summary(user, now);
            case "/c/mili/collect":
                return collect(user, request);
            case "/c/mili/taskList":
                return taskList(user);
            case "/c/mili/finishInstall":
                return finishInstall(user, request);
            case "/c/login/showInvitation":
                if (request.param("m") != null && !request.param("m").isEmpty()) {
                    user.phone = request.param("m");
                }
                return ok(map("show", data.invitationRequired && !user.invited));
            case "/c/login/checkInvitation":
                return checkInvitation(user, request.param("code"));
            case "/c/profile/invitation":
                return ok(map("code", invitationCode(user), "desc", String.format(data.invitationDesc,
                        award(task("INVITE")), quotaLeft(user))));
            case "/c/profile/username":
                return ok(map("username", username(user.id)));
            case "/c/login/refreshLogin":
                return dailyLogin(user, now);
            case "/c/client/register":
                if (empty(request.param("pushId"))) {
                    return error(BAD_PARAM, "pushId is missing");
                }
                pushIds.put(request.param("pushId"), user.id);
                return ok(request.param("pushId"));
            case "/c/client/unregister":
                pushIds.values().removeIf(user.id::equals);
                return ok("unregistered");
            case "/c/order/create":
                return createOrder(user, request);
            case "/c/discovery/tabLink":
                return ok(map("link", data.discoveryLink, "timeToLive", 600000));
            case "/remote/ubus":
                // No router is attached to this stand-in, so no device is online.
                return error(NO_DEVICE, "device " + request.param("deviceId") + " is offline");
            default:
                return Reply.json(404, envelope(404, "no such endpoint: " + request.path));
        }
    }

    /** Push ids registered by the user (for a run that delivers a push to the signed-in user). */
    synchronized List<String> pushIdsOf(String userId) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, String> entry : pushIds.entrySet()) {
            if (entry.getValue().equals(userId)) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    // ---- WiFi ----

    private Network network(String ssid, String bssid) {
        String key = bssid.toLowerCase();
        Network network = networks.get(key);
        if (network == null) {
            network = new Network();
            network.bssid = bssid;
            networks.put(key, network);
        }
        network.ssid = ssid;
        return network;
    }

    private Network boundNetworkOf(String userId) {
        for (Network network : networks.values()) {
            if (userId.equals(network.owner)) {
                return network;
            }
        }
        return null;
    }

    private Reply bind(User user, Request request, long now) {
        String ssid = request.param("ssid");
        String bssid = request.param("bssid");
        if (empty(ssid) || empty(bssid)) {
            return error(BAD_PARAM, "ssid and bssid are required");
        }
        Network network = network(ssid, bssid);
        if (network.owner != null && !network.owner.equals(user.id)) {
            return error(WIFI_TAKEN, "该WiFi已被 " + username(network.owner) + " 绑定");
        }
        Network mine = boundNetworkOf(user.id);
        if (mine != null && mine != network) {
            return error(WIFI_OTHER_BOUND, "你已绑定WiFi " + mine.ssid + "，请先解绑");
        }
        network.owner = user.id;
        network.bindForm = new HashMap<>(request.params);
        network.lastConnectTime = now;
        return ok(envelope(0, "绑定成功"));
    }

    private Reply unbind(User user, Request request) {
        String bssid = request.param("bssid");
        Network network = empty(bssid) ? null : networks.get(bssid.toLowerCase());
        if (network == null || network.owner == null) {
            return error(WIFI_NOT_BOUND, "该WiFi未绑定");
        }
        if (!network.owner.equals(user.id)) {
            return error(WIFI_NOT_OWNER, "不能解绑他人绑定的WiFi");
        }
        network.owner = null;
        network.bindForm = null;
        return ok(envelope(0, "解绑成功"));
    }

    private Reply boundInfo(User user, Request request) {
        String ssid = request.param("ssid");
        String bssid = request.param("bssid");
        if (empty(ssid) || empty(bssid)) {
            return error(BAD_PARAM, "ssid and bssid are required");
        }
        Network network = networks.get(bssid.toLowerCase());
        String owner = network == null ? null : network.owner;
        Network mine = boundNetworkOf(user.id);
        Map<String, Object> info = map("ssid", ssid, "bssid", bssid, "bound", owner != null,
                "isMine", user.id.equals(owner), "owner", owner == null ? null : username(owner));
        String reason = null;
        if (owner != null) {
            reason = user.id.equals(owner) ? "你已绑定该WiFi" : "该WiFi已被 " + username(owner) + " 绑定";
        } else if (mine != null) {
            reason = "你已绑定WiFi " + mine.ssid + "，请先解绑";
        }
        info.put("bindable", reason == null);
        info.put("reason", reason);
        return ok(info);
    }

    private Reply myBound(User user) {
        Network network = boundNetworkOf(user.id);
        if (network == null) {
            return ok(map("hasBound", false));
        }
        return ok(map("hasBound", true, "ssid", network.ssid, "bssid", network.bssid,
                "phone", user.phone != null ? user.phone : user.id, "lastConnectTime", network.lastConnectTime,
                "deviceCount", network.deviceCount, "growthFactor", growthFactor(user)));
    }

    private Reply deviceAlias(User user, Request request, long now) {
        String ssid = request.param("ssid");
        String bssid = request.param("bssid");
        JsonArray list;
        try {
            list = new JsonParser().parse(request.param("deviceList")).getAsJsonArray();
        } catch (RuntimeException e) {
            return error(BAD_PARAM, "deviceList is not a JSON array");
        }
        if (empty(ssid) || empty(bssid)) {
            return error(BAD_PARAM, "ssid and bssid are required");
        }
        Network network = network(ssid, bssid);
        String selfMac = null;
        for (JsonElement element : list) {
            JsonObject device = element.getAsJsonObject();
            String mac = string(device, "mac");
            if (empty(mac) || mac.equals("02:00:00:00:00:00")) {
                continue;
            }
            mac = mac.toLowerCase();
            if (isSelf(device)) {
                selfMac = mac;
            }
            String name = firstOf(string(device, "name"), string(device, "hostname"));
            if (!network.deviceNames.containsKey(mac) || !empty(name)) {
                network.deviceNames.put(mac, empty(name) ? null : name);
            }
        }
        boolean mine = user.id.equals(network.owner);
        int each = mine ? data.growthPerDevice : 0;
        List<Map<String, Object>> devices = new ArrayList<>();
        for (JsonElement element : list) {
            String mac = string(element.getAsJsonObject(), "mac");
            if (empty(mac) || mac.equals("02:00:00:00:00:00")) {
                continue;
            }
            mac = mac.toLowerCase();
            boolean self = mac.equals(selfMac);
            String name = network.deviceNames.get(mac);
            if (name == null) {
                name = self ? data.selfDeviceName : "设备 " + mac.substring(Math.max(0, mac.length() - 5)).toUpperCase();
            }
            Map<String, Object> device = map("mac", mac, "ip", string(element.getAsJsonObject(), "ip"),
                    "name", name, "type", self ? 0 : 2, "award", each, "growth", each, "isSelf", self);
            devices.add(device);
        }
        // The phone itself first, then the devices in the order the network first saw them.
        List<String> order = new ArrayList<>(network.deviceNames.keySet());
        devices.sort((a, b) -> Boolean.TRUE.equals(a.get("isSelf")) ? -1 : Boolean.TRUE.equals(b.get("isSelf")) ? 1
                : order.indexOf(a.get("mac")) - order.indexOf(b.get("mac")));
        int total = each * devices.size();
        if (mine) {
            network.deviceCount = devices.size();
            network.lastConnectTime = now;
        }
        String top = mine ? devices.size() + "台设备正在为你加速，成长因子+" + total
                : network.owner != null ? "该WiFi已被 " + username(network.owner) + " 绑定"
                : "绑定该WiFi后，每台设备为你加速，成长因子+" + data.growthPerDevice;
        return ok(map("growthFactorTotal", total, "growthFactorEach", each, "topText", top,
                "bottomText", "共发现" + devices.size() + "台设备", "list", devices));
    }

    /** The guest router of a known network hands out a client info for its SNS login. */
    private Reply snsInit(String ssid) {
        for (Network network : networks.values()) {
            if (network.ssid.equals(ssid)) {
                String deviceId = "router-" + network.bssid.replace(":", "").toLowerCase();
                return Reply.json(200, map("code", 0, "message", "ok", "ssid", ssid, "deviceid", deviceId,
                        "clientinfo", BackendServer.services.issueRouterClient(deviceId)));
            }
        }
        return Reply.json(200, map("code", WIFI_NOT_BOUND, "message", "unknown network: " + ssid, "ssid", ssid));
    }

    private Reply createOrder(User user, Request request) {
        String deviceId = request.param("deviceId");
        String productId = request.param("productId");
        if (empty(deviceId) || empty(productId)) {
            return error(BAD_PARAM, "deviceId and productId are required");
        }
        String orderId = "order" + (orders.size() + 1);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        orders.put(orderId, map("userId", user.id, "deviceId", deviceId, "productId", productId, "paid", false));
        return ok(map("orderId", orderId, "partnerid", "partner", "timestamp", timestamp,
                "prepayid", "prepay-" + orderId, "noncestr", nonce, "type", productId,
                "sign", Integer.toHexString((orderId + nonce + timestamp).hashCode())));
    }

    // ---- 米粒 ----

    private int growthFactor(User user) {
        int growth = data.baseGrowthFactor;
        for (Data.Task task : data.tasks) {
            if (task.awardType == 0 && status(user, task) == 2) {
                growth += task.award;
            }
        }
        Network network = boundNetworkOf(user.id);
        return network == null ? growth : growth + network.deviceCount * data.growthPerDevice;
    }

    /** Coin balls accrue every interval, their value scaled by the growth factor. */
    private void distribute(User user, long now) {
        long interval = data.distributionIntervalSeconds * 1000;
        while (now >= user.nextDistributionAt) {
            user.nextDistributionAt += interval;
            BigDecimal value = new BigDecimal(data.ballValue).multiply(BigDecimal.valueOf(growthFactor(user)))
                    .divide(BigDecimal.valueOf(data.baseGrowthFactor), data.miliScale, RoundingMode.HALF_UP);
            for (int i = 0; i < data.ballsPerDistribution && user.balls.size() < data.maxUncollected; i++) {
                user.balls.add(new Ball(++ballSequence, value.toPlainString()));
            }
        }
    }

    private Reply summary(User user, long now) {
        distribute(user, now);
        List<Map<String, Object>> uncollected = new ArrayList<>();
        for (Ball ball : user.balls) {
            uncollected.add(map("id", ball.id, "num", ball.num, "isDraw", false));
        }
        return ok(map("mili", balance(user), "nextDistribution", user.nextDistributionAt - now,
                "uncollected", uncollected, "hasMore", uncollected.size() > 9, "growthFactor", growthFactor(user)));
    }

    private String balance(User user) {
        return user.balance.setScale(data.miliScale, RoundingMode.HALF_UP).toPlainString();
    }

    private Reply collect(User user, Request request) {
        String id = request.param("id");
        for (Ball ball : user.balls) {
            if (String.valueOf(ball.id).equals(id)) {
                user.balls.remove(ball);
                user.balance = user.balance.add(new BigDecimal(ball.num));
                return ok(envelope(0, "领取成功 +" + ball.num));
            }
        }
        return error(NO_BALL, "该米粒已领取或不存在");
    }

    private Data.Task task(String type) {
        for (Data.Task task : data.tasks) {
            if (task.type.equals(type)) {
                return task;
            }
        }
        return null;
    }

    private static int award(Data.Task task) {
        return task == null ? 0 : task.award;
    }

    private int quotaLeft(User user) {
        Data.Task invite = task("INVITE");
        return invite == null ? 0 : Math.max(0, invite.quota - user.invitedCount);
    }

    /** 1 ready, 2 finished. */
    private int status(User user, Data.Task task) {
        switch (task.type) {
            case "BIND_WIFI":
                return boundNetworkOf(user.id) != null ? 2 : 1;
            case "INVITE":
                return quotaLeft(user) > 0 ? 1 : 2;
            default:
                return user.finishedTasks.contains(task.taskId) ? 2 : 1;
        }
    }

    private Reply taskList(User user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Data.Task task : data.tasks) {
            Map<String, Object> item = map("viewType", 0, "type", task.type, "icon", task.icon,
                    "title", task.title, "awardType", task.awardType, "award", task.award, "url", task.url,
                    "appUrl", task.appUrl, "taskId", task.taskId, "packageName", task.packageName,
                    "appName", task.appName, "deepLink", task.deepLink, "hasRead", false,
                    "status", status(user, task), "downloadId", -1);
            int quotaLeft = task.type.equals("INVITE") ? quotaLeft(user) : 0;
            item.put("quotaLeft", quotaLeft);
            item.put("desc", task.desc == null ? null : String.format(task.desc, quotaLeft));
            list.add(item);
        }
        return ok(map("list", list));
    }

    private Reply finishInstall(User user, Request request) {
        String taskId = request.param("taskId");
        for (Data.Task task : data.tasks) {
            if (task.taskId.equals(taskId) && task.type.equals("DOWNLOAD")) {
                if (!user.finishedTasks.add(taskId)) {
                    return error(TASK_DONE, "任务已完成");
                }
                if (task.awardType == 1) {
                    user.balance = user.balance.add(BigDecimal.valueOf(task.award));
                }
                return ok(envelope(0, "任务完成"));
            }
        }
        return error(NO_TASK, "没有这个任务: " + taskId);
    }

    private Reply dailyLogin(User user, long now) {
        long day = now / 86400000L;
        if (user.lastDailyLoginDay == day) {
            return ok("0");
        }
        user.lastDailyLoginDay = day;
        user.balance = user.balance.add(new BigDecimal(data.dailyLoginAward));
        return ok(data.dailyLoginAward);
    }

    // ---- invitations, profile ----

    private String invitationCode(User user) {
        for (Map.Entry<String, String> entry : codes.entrySet()) {
            if (user.id.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        String code;
        do {
            code = UUID.randomUUID().toString().replace("-", "").substring(0, 6).toUpperCase();
        } while (codes.containsKey(code) || data.seedInvitationCodes.contains(code));
        codes.put(code, user.id);
        return code;
    }

    private Reply checkInvitation(User user, String code) {
        code = code == null ? "" : code.trim().toUpperCase();
        String inviter = codes.get(code);
        if (inviter == null && !data.seedInvitationCodes.contains(code)) {
            return error(BAD_CODE, "邀请码无效");
        }
        if (user.id.equals(inviter)) {
            return error(OWN_CODE, "不能使用自己的邀请码");
        }
        if (user.invited) {
            return error(CODE_USED, "你已使用过邀请码");
        }
        user.invited = true;
        User owner = inviter == null ? null : users.get(inviter);
        if (owner != null && quotaLeft(owner) > 0) {
            owner.invitedCount++;
            Data.Task invite = task("INVITE");
            if (invite.awardType == 1) {
                owner.balance = owner.balance.add(BigDecimal.valueOf(invite.award));
            }
        }
        return ok(code);
    }

    private String username(String userId) {
        Data.Card card = data.userCards.get(userId);
        if (card != null && !empty(card.miliaoNick)) {
            return card.miliaoNick;
        }
        User user = users.get(userId);
        String digits = user != null && user.phone != null ? user.phone : userId;
        return "用户" + digits.substring(Math.max(0, digits.length() - 4));
    }

    // ---- helpers ----

    private static boolean isSelf(JsonObject device) {
        for (String key : new String[] {"isSelf", "self"}) {
            if (device.has(key) && device.get(key).isJsonPrimitive() && device.get(key).getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String firstOf(String a, String b) {
        return empty(a) ? b : a;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> envelope(int code, String msg) {
        return map("code", code, "msg", msg);
    }

    private static Reply ok(Object data) {
        return Reply.ok(data);
    }

    private static Reply error(int code, String msg) {
        return Reply.envelope(code, msg, null);
    }
}
