package com.xiaomi.wifichain.common.api.interceptor;

import com.xiaomi.wifichain.common.feedback.AppLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each request and its answer. A request with the header "Not-Log-Request-Body: true" (an
 * upload) is logged without its body; the header itself is not sent.
 */
public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        boolean logBody = !"true".equals(request.header("Not-Log-Request-Body"));
        request = request.newBuilder().removeHeader("Not-Log-Request-Body").build();
        String body = "";
        if (logBody && request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            body = " " + buffer.readUtf8();
        }
        AppLogger.info("--> " + request.method() + " " + request.url() + body);
        long start = System.currentTimeMillis();
        Response response = chain.proceed(request);
        AppLogger.info("<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + " ms)");
        return response;
    }
}
