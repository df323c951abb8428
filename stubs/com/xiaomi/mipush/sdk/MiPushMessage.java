/*
 * Stand-in for the MiPush SDK's MiPushMessage, under the SDK's shrunk member names:
 * c() content, d() alias, e() topic, m() extras (never null), a(Map) sets the extras.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    String content;
    String alias;
    String topic;
    private Map<String, String> extra = new HashMap<>();

    public String c() {
        return content;
    }

    public String d() {
        return alias;
    }

    public String e() {
        return topic;
    }

    public Map<String, String> m() {
        return extra;
    }

    public void a(Map<String, String> extra) {
        this.extra = extra == null ? new HashMap<String, String>() : extra;
    }
}
