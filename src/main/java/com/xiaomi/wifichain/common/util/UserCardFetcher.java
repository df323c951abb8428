/*
 * Looks up a user's nickname and avatar URL from an accounts web service and caches each result by
 * user id in a static map. A cached id is answered at once with Observable.just. Otherwise the
 * returned Observable makes a blocking HTTP request on a new thread for each subscription, parses
 * the first entry of the JSON list, stores the card in the cache and emits it. Network and JSON
 * failures reach the subscriber through onError.
 */
package com.xiaomi.wifichain.common.util;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

@Deprecated
public class UserCardFetcher {
    /**
     * Shared by all callers and filled only by successful fetches; nothing in this class evicts
     * entries. ConcurrentHashMap takes no null keys, so a null userId throws in containsKey.
     */
    private static Map<String, UserCard> userCards = new ConcurrentHashMap<>();

    public static class UserCard {
        public String userId;
        public String nickname;
        public String avatarUrl;
    }

    public static Observable<UserCard> fetchUserCard(final String userId) {
        if (userCards.containsKey(userId)) {
            return Observable.just(userCards.get(userId));
        }
        // Nothing runs until subscription, and each subscription makes its own request.
        return Observable.create(new Observable.OnSubscribe<UserCard>() {
            @Override
            public void call(Subscriber<? super UserCard> subscriber) {
                OkHttpClient client = new OkHttpClient.Builder().build();
                Request request = new Request.Builder().url(String.format("http://api.accounts.example/pass/usersCard?ids=%s", userId)).build();
                try {
                    // execute() blocks the subscribing thread, which subscribeOn below makes a new
                    // thread.
                    String json = client.newCall(request).execute().body().string();
                    JSONObject response = new JSONObject(json);
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list = data.getJSONArray("list");
                    // Only the first entry is read; an empty list or missing "data"/"list" throws
                    // JSONException, which goes to onError.
                    JSONObject item = list.getJSONObject(0);
                    // optString gives "" for a missing key, so the alias is used when the first
                    // nickname is absent or empty.
                    String nickname = item.optString("miliaoNick");
                    if (TextUtils.isEmpty(nickname)) {
                        nickname = item.optString("aliasNick");
                    }
                    String avatarUrl = item.optString("miliaoIcon");
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        // Inserts "_320" before the last dot, so ".../a.jpg" becomes
                        // ".../a_320.jpg".
                        int lastIndex = avatarUrl.lastIndexOf(".");
                        String left = avatarUrl.substring(0, lastIndex);
                        String right = avatarUrl.substring(lastIndex);
                        avatarUrl = left + "_320" + right;
                    }
                    UserCard userCard = new UserCard();
                    userCard.userId = userId;
                    userCard.nickname = nickname;
                    userCard.avatarUrl = avatarUrl;
                    // The card is cached before delivery, even if the subscriber has already
                    // unsubscribed.
                    userCards.put(userId, userCard);
                    if (!subscriber.isUnsubscribed()) {
                        try {
                            subscriber.onNext(userCard);
                        } catch (Throwable t) {
                            subscriber.onError(t);
                            return;
                        }
                        subscriber.onCompleted();
                    }
                } catch (IOException e) {
                    subscriber.onError(e);
                } catch (JSONException e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread());
    }

}
