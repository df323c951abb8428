/*
 * Packs the app's log files into a zip and posts it as a signed request, together with an encoded
 * JSON block of feedback details, reporting through LogUploadCallback. upload checks whether
 * uploads are disabled, zips the log directory through zipLogs when compress is set, and then
 * calls submit. submit builds the extra data, the signature and the Retrofit call. randomBytes,
 * md5 and APP_KEY are public and are also used by ImageUploader to sign its own requests.
 */
package com.xiaomi.wifichain.common.feedback;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiManager;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.service.ThirdPartyApi;
import com.xiaomi.wifichain.common.app.AppInfo;
import com.xiaomi.wifichain.common.util.DigestUtils;
import com.xiaomi.wifichain.common.util.EncodeUtil;
import com.xiaomi.wifichain.common.util.IoUtils;
import com.xiaomi.wifichain.common.util.NotificationUtils;
import com.xiaomi.wifichain.common.util.VersionUtil;
import com.xiaomi.wifichain.storage.StoragePaths;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LogUploader {

    private static String UPLOAD_URL = "https://log.example/log/common/wifichainAndroid";

    /**
     * Appended to the end of every signature string, here and in ImageUploader, with no separator
     * before it.
     */
    public static String APP_KEY = "APP_KEY_PLACEHOLDER";

    private Context context;

    private LogUploadCallback callback;

    /**
     * The constructor overwrites this default with Builder.compress, which is false unless
     * setCompress(true) was called; without that call no zip is made and no payload is sent.
     */
    boolean compress = true;

    String message;
    String email;
    String routerLogKey;
    List<String> imageList;
    List<String> tags;

    /**
     * Set only by zipLogs, and reported by upload when zipping fails.
     */
    private IOException lastException;

    private LogUploader(Builder builder) {
        this.context = builder.context;
        this.callback = builder.callback;
        this.compress = builder.compress;
        this.message = builder.message;
        this.email = builder.email;
        this.routerLogKey = builder.routerLogKey;
        this.imageList = builder.imageList;
        this.tags = builder.tags;
    }

    public static class Builder {
        private final Context context;

        private LogUploadCallback callback;

        private boolean compress;

        private String message;

        private String email;

        private String routerLogKey;

        private List<String> imageList;

        private List<String> tags;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCallback(LogUploadCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setImageList(List<String> imageList) {
            this.imageList = imageList;
            return this;
        }

        public Builder setTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setRouterLogKey(String key) {
            this.routerLogKey = key;
            return this;
        }

        public LogUploader build() {
            return new LogUploader(this);
        }
    }

    public interface LogUploadCallback {

        void onSuccess();

        void onFailure(Throwable error);

    }

    private void submit(String zipPath) {

        String nounce = EncodeUtil.encode(randomBytes(20), 16);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // With compress off, payload is null, and the payload field is also left out of the signed
        // string below.
        String payload = compress ? EncodeUtil.encodeFile(zipPath, 25) : null;
        String userId = DigestUtils.sha1(LoginManager.getInstance().getPassportInfo().getUserId());

        // Optional fields are added only when non-empty, while version and deviceInfo are always
        // included.
        JSONObject extraData = new JSONObject();
        String extraDataString = null;
        try {
            if (!TextUtils.isEmpty(email)) {
                extraData.put("email", email);
            }

            if (imageList != null && imageList.size() > 0) {
                extraData.put("imageList", new JSONArray(imageList));
            }

            if (tags != null && tags.size() > 0) {
                extraData.put("tags", new JSONArray(tags));
            }

            if (!TextUtils.isEmpty(message)) {
                extraData.put("msg", message);
            }

            if (!TextUtils.isEmpty(routerLogKey)) {
                extraData.put("routerLogKey", routerLogKey);
            }

            if (compress) {
                extraData.put("suffix", "zip");
            }
            extraData.put("version", VersionUtil.getVersion(context));

            AppInfo info = AppInfo.create(context);
            // AppInfo is serialized by Gson and parsed back into a JSONObject so that deviceInfo
            // nests as an object rather than as a quoted string.
            Gson gson = new Gson();
            String infoJson = gson.toJson(info);
            extraData.put("deviceInfo", new JSONObject(infoJson));

            extraDataString = extraData.toString();
            extraDataString = EncodeUtil.encode(extraDataString.getBytes("UTF-8"), 16);
        } catch (JSONException e) {
            // If building or encoding fails, extraDataString is left null or still holds the raw
            // JSON text, and that same value is both signed and sent.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Fields are signed in this fixed order, e.g. _n=N&_t=T&extra_data=E&id=U without
        // compress, or with &payload=P added after id, and APP_KEY appended directly; changing the
        // order or the set of fields changes sign.
        StringBuilder sb = new StringBuilder();
        sb.append("_n=").append(nounce);
        sb.append("&_t=").append(timestamp);
        sb.append("&extra_data=").append(extraDataString);
        sb.append("&id=").append(userId);
        if (compress) {
            sb.append("&payload=").append(payload);
        }
        sb.append(APP_KEY);
        String signString = sb.toString();

        String sign = "";
        try {
            sign = EncodeUtil.encode(md5(signString.getBytes("UTF-8")), 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ThirdPartyApi api = ApiManager.getServiceFactory().createService(ThirdPartyApi.class, null);
        api.uploadPayloadWithExtra(UPLOAD_URL, payload, nounce, timestamp, extraDataString, userId, sign)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Response<BaseResponse>>() {
                    @Override
                    public void call(Response<BaseResponse> response) {
                        // Any non-2xx response yields an ApiError with its code and message; any
                        // successful status counts as success without reading the body. With a
                        // null callback the outcome is dropped.
                        if (callback != null && !response.isSuccessful()) {
                            callback.onFailure(new ApiError(response.code(), response.message()));
                        } else if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (callback != null) {
                            callback.onFailure(throwable);
                        }
                    }
                });

    }

    /**
     * Truncates or creates upload.zip and fills it through IoUtils.zip with only regular files
     * whose names start with log. Because of that, the zip itself, named upload.zip, is left out
     * even though it sits in the same directory. An IOException is logged, kept in lastException
     * and turned into false, and the finally block closes zipopt before fos on both paths.
     */
    private boolean zipLogs(String logDir, String zipPath) {
        FileOutputStream fos = null;
        ZipOutputStream zipopt = null;

        try {
            fos = new FileOutputStream(zipPath, false);
            zipopt = new ZipOutputStream(fos);
            IoUtils.zip(zipopt, new File(logDir), null, new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (!pathname.isFile()) {
                        return false;
                    }

                    if (pathname.getName().startsWith("log")) {
                        return true;
                    }
                    return false;
                }
            });
            return true;
        } catch (IOException e) {
            AppLogger.logThrowable(e);
            lastException = e;
            return false;
        } finally {
            IoUtils.closeQuietly(zipopt);
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Uses java.util.Random. nextInt(256) gives 0..255, and the byte cast maps values above 127 to
     * negatives, e.g. 200 becomes -56. The 20-byte result is encoded into the nounce field.
     */
    public static byte[] randomBytes(int size) {
        byte[] ret = new byte[size];
        Random rand = new Random();
        for (int i = 0; i < size; ++i) {
            ret[i] = (byte) rand.nextInt(256);
        }
        return ret;
    }

    /**
     * Returns the 16-byte MD5 digest, or null if the platform has no MD5 provider.
     */
    public static byte[] md5(byte[] buf) {
        byte[] ret = null;
        try {
            ret = MessageDigest.getInstance("MD5").digest(buf);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Disabled uploads fail at once with ApiError.Factory.create(). Zipping runs only when
     * compress is set, because of the short-circuit &&; otherwise submit runs with a zipPath that
     * it never reads.
     */
    public void upload() {
        if (NotificationUtils.isUploadDisabled()) {
            if (callback != null) {
                callback.onFailure(ApiError.Factory.create());
            }
            return;
        }

        String logDir = StoragePaths.getLogDir();
        String zipPath = logDir + File.separator + "upload.zip";

        if (compress && !zipLogs(logDir, zipPath)) {
            if (callback != null) {
                callback.onFailure(lastException);
            }
            return;
        }
        submit(zipPath);
    }

}
