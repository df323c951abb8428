/*
 * Stand-in for the sign-in SDK's phone login controller (the sign-in service is not here). It sends
 * no SMS: the code it expects is made here and written to the app log (AccountLog), so a run can
 * read it. Numbers, codes, tickets and registered users live in this process; tokens come from
 * backend.TokenAuthority, which the backend replacement checks. Each call ends in exactly one
 * callback, delivered on the main thread.
 */
package com.xiaomi.passport.uicontroller;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.accountsdk.utils.AccountLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import backend.TokenAuthority;

public class PhoneLoginController {
    static final int SMS_LIMIT_PER_HOUR = 5;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, List<Long>> sends = new HashMap<>();
    private static final Map<String, String> tickets = new HashMap<>();
    private static final Map<String, String> users = new HashMap<>();
    private static long nextUserId = 1000001;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public enum ErrorCode {
        ERROR_UNKNOWN, ERROR_USER_EXISTS, ERROR_NON_EXIST_USER
    }

    public interface SendPhoneTicketCallback {
        void onSentSuccess();

        void onSentFailed(ErrorCode errorCode, String message);

        void onActivatorTokenExpired();

        void onNeedCaptchaCode(String captchaUrl);

        void onSMSReachLimit();

        void onPhoneNumInvalid();
    }

    public interface PhoneUserInfoCallback {
        void onNotRecycledRegisteredPhone(RegisterUserInfo info);

        void onProbablyRecycleRegisteredPhone(RegisterUserInfo info);

        void onRecycledOrNotRegisteredPhone(RegisterUserInfo info);

        void onPhoneNumInvalid();

        void onTicketOrTokenInvalid();

        void onQueryFailed(ErrorCode errorCode, String message);
    }

    public interface PhoneRegisterCallback {
        void onRegisterSuccess(AccountInfo accountInfo);

        void onRegisterFailed(ErrorCode errorCode, String message);

        void onRegisterReachLimit();

        void onTokenExpired();
    }

    public interface TicketLoginCallback {
        void onLoginSuccess(AccountInfo accountInfo);

        void onLoginFailed(ErrorCode errorCode, String message);

        void onNeedNotification(String userId, String notificationUrl);

        void onTicketOrTokenInvalid();

        void onPhoneNumInvalid();
    }

    static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    public void sendPhoneTicket(final SendPhoneTicketParams params, final SendPhoneTicketCallback callback) {
        mainHandler.post(() -> {
            if (!isValidPhone(params.phone)) {
                callback.onPhoneNumInvalid();
                return;
            }
            long now = System.currentTimeMillis();
            synchronized (PhoneLoginController.class) {
                List<Long> times = sends.get(params.phone);
                if (times == null) {
                    times = new ArrayList<>();
                    sends.put(params.phone, times);
                }
                for (Iterator<Long> it = times.iterator(); it.hasNext(); ) {
                    if (now - it.next() > 3600 * 1000L) {
                        it.remove();
                    }
                }
                if (times.size() >= SMS_LIMIT_PER_HOUR) {
                    callback.onSMSReachLimit();
                    return;
                }
                times.add(now);
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                codes.put(params.phone, code);
                AccountLog.w("PhoneLoginController", "SMS code for " + params.phone + ": " + code);
            }
            callback.onSentSuccess();
        });
    }

    public void queryPhoneUserInfo(final QueryPhoneInfoParams params, final PhoneUserInfoCallback callback) {
        mainHandler.post(() -> {
            if (!isValidPhone(params.phone)) {
                callback.onPhoneNumInvalid();
                return;
            }
            RegisterUserInfo info;
            synchronized (PhoneLoginController.class) {
                String code = codes.get(params.phone);
                if (code == null || !code.equals(params.ticket)) {
                    info = null;
                } else {
                    codes.remove(params.phone);
                    String ticket = UUID.randomUUID().toString();
                    tickets.put(ticket, params.phone);
                    info = new RegisterUserInfo(users.get(params.phone), ticket);
                }
            }
            if (info == null) {
                callback.onTicketOrTokenInvalid();
            } else if (info.userId != null) {
                callback.onNotRecycledRegisteredPhone(info);
            } else {
                callback.onRecycledOrNotRegisteredPhone(info);
            }
        });
    }

    public void register(final PhoneTokenRegisterParams params, final PhoneRegisterCallback callback) {
        mainHandler.post(() -> {
            String userId;
            synchronized (PhoneLoginController.class) {
                if (params.phone == null || !params.phone.equals(tickets.get(params.ticketToken))) {
                    userId = null;
                } else if (users.containsKey(params.phone)) {
                    callback.onRegisterFailed(ErrorCode.ERROR_USER_EXISTS, "该手机号已注册");
                    return;
                } else {
                    tickets.remove(params.ticketToken);
                    userId = String.valueOf(nextUserId++);
                    users.put(params.phone, userId);
                }
            }
            if (userId == null) {
                callback.onTokenExpired();
            } else {
                callback.onRegisterSuccess(signIn(userId));
            }
        });
    }

    public void ticketLogin(final PhoneTicketLoginParams params, final TicketLoginCallback callback) {
        mainHandler.post(() -> {
            if (!isValidPhone(params.phone)) {
                callback.onPhoneNumInvalid();
                return;
            }
            String userId;
            synchronized (PhoneLoginController.class) {
                if (!params.phone.equals(tickets.get(params.ticketToken))) {
                    callback.onTicketOrTokenInvalid();
                    return;
                }
                tickets.remove(params.ticketToken);
                userId = users.get(params.phone);
            }
            if (userId == null) {
                callback.onLoginFailed(ErrorCode.ERROR_NON_EXIST_USER, "用户不存在");
            } else {
                callback.onLoginSuccess(signIn(userId));
            }
        });
    }

    private static AccountInfo signIn(String userId) {
        return new AccountInfo(userId, XMPassport.encryptUserId(userId), TokenAuthority.issuePassToken(userId),
                TokenAuthority.issueServiceToken(userId), newSecurity(), newSecurity());
    }

    private static String newSecurity() {
        return Long.toHexString(RANDOM.nextLong());
    }
}
