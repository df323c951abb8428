package com.xiaomi.wifichain.common.api;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;

/**
 * A cookie in a set: two holders are equal when name, domain and path match, so a newer cookie
 * replaces the older one.
 */
public class CookieHolder {
    private final Cookie cookie;

    private CookieHolder(Cookie cookie) {
        this.cookie = cookie;
    }

    public static List<CookieHolder> of(List<Cookie> cookies) {
        List<CookieHolder> holders = new ArrayList<>(cookies.size());
        for (Cookie cookie : cookies) {
            holders.add(new CookieHolder(cookie));
        }
        return holders;
    }

    public Cookie getCookie() {
        return cookie;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CookieHolder)) {
            return false;
        }
        Cookie that = ((CookieHolder) other).cookie;
        return that.name().equals(cookie.name()) && that.domain().equals(cookie.domain())
                && that.path().equals(cookie.path());
    }

    @Override
    public int hashCode() {
        return (cookie.name().hashCode() * 31 + cookie.domain().hashCode()) * 31 + cookie.path().hashCode();
    }
}
