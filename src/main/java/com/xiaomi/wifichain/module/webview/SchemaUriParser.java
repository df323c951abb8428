package com.xiaomi.wifichain.module.webview;

import android.net.Uri;

import java.util.HashMap;

/**
 * Parses the app's links: {@code wifichain://<path>?pushid=<id>&param=<p>&<key>=<value>...}.
 * The path is the link's authority; the query gives the parameters.
 */
public class SchemaUriParser {
    private final String uriString;
    private String scheme;
    private String path;
    private HashMap<String, String> params;

    public SchemaUriParser(String uriString) {
        this.uriString = uriString;
        this.scheme = uriString == null ? null : Uri.parse(uriString).getScheme();
    }

    public void parse() {
        if (uriString == null) {
            return;
        }
        Uri uri = Uri.parse(uriString);
        path = uri.getAuthority();
        if (uri.isHierarchical() && !uri.getQueryParameterNames().isEmpty()) {
            params = new HashMap<>();
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
        }
    }

    public String getScheme() {
        return scheme;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the query parameters, or null when the link has none
     */
    public HashMap<String, String> getParams() {
        return params;
    }

    public String getPushId() {
        return params == null ? null : params.get("pushid");
    }

    public String getParam() {
        return params == null ? null : params.get("param");
    }
}
