/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.passport.uicontroller;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.NotificationAuthResult;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** A background sign-in step whose UI callback runs on the main thread once it completes. */
public class MiPassportLoginFuture<V> extends FutureTask<V> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final UICallback callback;

    MiPassportLoginFuture(Callable<V> task, UICallback callback) {
        super(task);
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void done() {
        if (callback != null && !isCancelled()) {
            MAIN.post(() -> callback.call(this));
        }
    }

    public abstract static class UICallback<F> {
        protected abstract void call(F future);
    }

    public abstract static class AddOrUpdateUICallback extends UICallback<AddOrUpdateAccountFuture> {
    }

    public abstract static class NotificationAuthUICallback extends UICallback<NotificationAuthFuture> {
    }

    public abstract static class NotificationLoginUICallback extends UICallback<NotificationLoginFuture> {
    }

    public static class AddOrUpdateAccountFuture extends MiPassportLoginFuture<Boolean> {
        AddOrUpdateAccountFuture(Callable<Boolean> task, AddOrUpdateUICallback callback) {
            super(task, callback);
        }
    }

    public static class NotificationAuthFuture extends MiPassportLoginFuture<NotificationAuthResult> {
        NotificationAuthFuture(Callable<NotificationAuthResult> task, NotificationAuthUICallback callback) {
            super(task, callback);
        }
    }

    public static class NotificationLoginFuture extends MiPassportLoginFuture<AccountInfo> {
        NotificationLoginFuture(Callable<AccountInfo> task, NotificationLoginUICallback callback) {
            super(task, callback);
        }

        /** Rethrows the failure of the login step as the exception the sign-in service gave. */
        public void interpretExecutionException(ExecutionException e) throws IOException, RemoteException,
                InvalidUserNameException, InvalidResponseException, AccessDeniedException,
                InvalidCredentialException, NeedNotificationException, IllegalDeviceException {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof InvalidUserNameException) throw (InvalidUserNameException) cause;
            if (cause instanceof InvalidResponseException) throw (InvalidResponseException) cause;
            if (cause instanceof AccessDeniedException) throw (AccessDeniedException) cause;
            if (cause instanceof InvalidCredentialException) throw (InvalidCredentialException) cause;
            if (cause instanceof NeedNotificationException) throw (NeedNotificationException) cause;
            if (cause instanceof IllegalDeviceException) throw (IllegalDeviceException) cause;
            throw new RemoteException(String.valueOf(cause));
        }
    }
}
