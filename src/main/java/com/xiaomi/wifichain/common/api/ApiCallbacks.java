package com.xiaomi.wifichain.common.api;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.wifichain.common.api.model.MinaResponse;

import retrofit2.Response;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * The handle of one API request. Answers are read on the login source's scheduler: code 0 gives
 * the data, another code or a failed call an ApiError, and an unauthorized answer goes to the
 * login source, which resumes the request after a token refresh or fails it. The callback, which
 * may be null, is called on the main thread exactly once unless the request is cancelled.
 */
public class ApiCallbacks<T> {
    public interface Callback<T> {
        void onSuccess(T data);

        void onError(ApiError error);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final LoginSource loginSource;
    private final Callback<T> callback;
    private Observable<Response<MinaResponse<T>>> observable;
    private Subscription subscription;
    private boolean retried;
    private volatile boolean cancelled;
    private volatile boolean finished;

    public ApiCallbacks(LoginSource loginSource, Callback<T> callback) {
        this.loginSource = loginSource;
        this.callback = callback;
    }

    void setObservable(Observable<Response<MinaResponse<T>>> observable) {
        this.observable = observable;
    }

    void start() {
        subscription = observable.observeOn(loginSource.getScheduler()).subscribe(
                new Action1<Response<MinaResponse<T>>>() {
                    @Override
                    public void call(Response<MinaResponse<T>> response) {
                        onResponse(response);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        fail(new ApiError(-1, String.valueOf(throwable.getMessage())));
                    }
                });
    }

    private void onResponse(Response<MinaResponse<T>> response) {
        MinaResponse<T> body = response.body();
        if (response.code() == 401) {
            // A request that is still refused after one refresh fails instead of looping.
            if (retried) {
                fail(ApiError.UNAUTHORIZED);
            } else {
                retried = true;
                loginSource.retryRequest(this);
            }
        } else if (!response.isSuccessful() || body == null) {
            fail(new ApiError(response.code(), response.message()));
        } else if (body.code != 0) {
            fail(new ApiError(body.code, body.msg));
        } else {
            finish(body.data, null);
        }
    }

    /**
     * Sends the request again, after the login source refreshed the token.
     */
    void resume() {
        if (!cancelled && !finished) {
            start();
        }
    }

    void fail(ApiError error) {
        finish(null, error);
    }

    private synchronized void finish(final T data, final ApiError error) {
        if (finished) {
            return;
        }
        finished = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null || cancelled) {
                    return;
                }
                if (error == null) {
                    callback.onSuccess(data);
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
        if (subscription != null) {
            subscription.unsubscribe();
        }
        loginSource.removeRetry(this);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }
}
