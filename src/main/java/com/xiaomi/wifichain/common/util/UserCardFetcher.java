package com.xiaomi.wifichain.common.util;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.v;
import okhttp3.x;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.d_2;
import rx.j;
import rx.schedulers.Schedulers;

@Deprecated
public class UserCardFetcher {
    /**
     * Keyed by user id and shared across threads; entries are never removed.
     */
    private static Map<String, UserCard> userCards = new ConcurrentHashMap<>();

    public static class UserCard {
        public String userId;
        public String nickname;
        public String avatarUrl;
    }

    /**
     * A cached id returns its card at once. Otherwise the request runs on a new thread when
     * subscribed, and two calls for the same uncached id may both fetch.
     */
    public static d_2<UserCard> fetchUserCard(final String userId) {
        if (userCards.containsKey(userId)) {
            return d_2.b(userCards.get(userId));
        }
        d_2<UserCard> obs = d_2.a(new d_2.a_2<UserCard>() {
            @Override
            public void a(j<? super UserCard> subscriber) {
                v client = new v.a_2().a();
                x request = new x.a_2().a(String.format("http://api.accounts.example/pass/usersCard?ids=%s", userId)).a();
                try {
                    String json = client.a(request).b().g().string();
                    JSONObject response = new JSONObject(json);
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list = data.getJSONArray("list");
                    // Only the first list entry is read; an empty list throws JSONException, which
                    // goes to the error path.
                    JSONObject item = list.getJSONObject(0);
                    String nickname = item.optString("miliaoNick");
                    // optString yields "" for a missing key, so an absent miliaoNick falls back to
                    // aliasNick.
                    if (TextUtils.isEmpty(nickname)) {
                        nickname = item.optString("aliasNick");
                    }
                    String avatarUrl = item.optString("miliaoIcon");
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        // Inserts "_320" before the last dot: a.jpg becomes a_320.jpg.
                        int lastIndex = avatarUrl.lastIndexOf(".");
                        String left = avatarUrl.substring(0, lastIndex);
                        String right = avatarUrl.substring(lastIndex);
                        avatarUrl = left + "_320" + right;
                    }
                    UserCard userCard = new UserCard();
                    userCard.userId = userId;
                    userCard.nickname = nickname;
                    userCard.avatarUrl = avatarUrl;
                    // The card is cached before delivery, so it is stored even when nothing is
                    // emitted.
                    userCards.put(userId, userCard);
                    if (!subscriber.b()) {
                        try {
                            subscriber.a_(userCard);
                        } catch (Throwable t) {
                            subscriber.a(t);
                            return;
                        }
                        subscriber.c();
                    }
                } catch (IOException e) {
                    subscriber.a(e);
                } catch (JSONException e) {
                    subscriber.a(e);
                }
            }
        }).b(Schedulers.newThread());
        return obs;
    }

}
