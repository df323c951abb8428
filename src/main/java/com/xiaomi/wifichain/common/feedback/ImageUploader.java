/*
 * Shrinks a list of images into JPEG copies, zips the copies and posts the zip with a signed
 * request, reporting the outcome through ImageUploadCallback. upload runs the steps in order: it
 * sets workDir and zipPath, clears the work directory, then runs compressImages, zipImages and
 * uploadImages, stopping at the first step that fails. The steps share instance state: each
 * failure stores its cause in exception, which notifyResult hands to onFailure, and the response
 * fills uploadedUrls for onSuccess. The request completes on an RxJava io thread, so upload
 * returns before any callback runs.
 */
package com.xiaomi.wifichain.common.feedback;

import android.content.Context;
import android.graphics.Bitmap;

import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiManager;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.api.model.ThirdPartyResponse;
import com.xiaomi.wifichain.common.api.service.ThirdPartyApi;
import com.xiaomi.wifichain.common.util.DigestUtils;
import com.xiaomi.wifichain.common.util.EncodeUtil;
import com.xiaomi.wifichain.common.util.FileUtils;
import com.xiaomi.wifichain.common.util.IoUtils;
import com.xiaomi.wifichain.common.util.NotificationUtils;
import com.xiaomi.wifichain.storage.StoragePaths;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import retrofit2.Response;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ImageUploader {

    private static String UPLOAD_URL = "https://log.example/log/image/batch/wifichainAndroid";

    private Context context;

    private ImageUploadCallback callback;

    String zipPath;
    String workDir;

    /**
     * The constructor replaces this default with the builder's list, so it is null unless
     * setImagePaths was called; the caller's list object is kept as is, not copied.
     */
    List<String> imagePaths = new ArrayList<>();
    private Exception exception;
    List<String> uploadedUrls;

    private ImageUploader(Builder builder) {
        this.context = builder.context;
        this.callback = builder.callback;
        this.imagePaths = builder.imagePaths;
    }

    public static class Builder {
        private final Context context;

        private ImageUploadCallback callback;

        private List<String> imagePaths;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCallback(ImageUploadCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setImagePaths(List<String> imagePaths) {
            this.imagePaths = imagePaths;
            return this;
        }

        public ImageUploader build() {
            return new ImageUploader(this);
        }
    }

    public interface ImageUploadCallback {

        void onFailure(Throwable error);

        void onSuccess(List<String> urls);

    }

    /**
     * Failure leaves workDir and its files in place for the next upload to delete. Success calls
     * onSuccess first and then removes workDir, logging but swallowing any deletion error. A null
     * callback only skips the notification.
     */
    private void notifyResult(boolean success) {
        if (!success) {
            if (callback != null) {
                callback.onFailure(exception);
            }
        } else {
            if (callback != null) {
                callback.onSuccess(uploadedUrls);
            }

            try {
                FileUtils.delete(workDir);
            } catch (Exception e) {
                AppLogger.logThrowable(e);
            }
        }
    }

    /**
     * Each source that exists is decoded by NotificationUtils.decodeBitmap with 1024 and 1024 as
     * arguments and rewritten as JPEG at quality 80 under its own base name in workDir; a missing
     * source is skipped without error. One image that cannot be decoded, or a destination that
     * cannot be opened, sets exception and aborts the whole batch. Example: /a/shot.png becomes
     * workDir + shot.png holding JPEG bytes, and because the name keeps its png ending, zipImages
     * still picks it up.
     */
    private boolean compressImages() {

        File dir = new File(workDir);
        if (!dir.exists() || !dir.isDirectory()) {// check whether the directory for saving images exist, if not, create one.
            dir.mkdirs();
        }

        for (String path : imagePaths) {
            File src = new File(path);
            FileOutputStream dest = null;
            try {
                if (src.exists()) {
                    // Sources that share a base name in different directories map to the same file
                    // here, so the later one replaces the earlier copy.
                    File destFile = new File(workDir + src.getName());
                    Bitmap destMap = NotificationUtils.decodeBitmap(path, 1024, 1024);
                    if (destMap != null) {
                        dest = new FileOutputStream(destFile);
                        destMap.compress(Bitmap.CompressFormat.JPEG, 80, dest);
                        // The bitmap is recycled in a finally block so its memory is released even
                        // when close throws; the outer finally may close the stream a second time.
                        try {
                            dest.close();
                        } catch (IOException e) {
                            AppLogger.logThrowable(e);
                        } finally {
                            destMap.recycle();
                        }
                    } else {
                        exception = new IOException("Cannot decode " + path);
                        return false;
                    }
                }
            } catch (FileNotFoundException e) {
                AppLogger.logThrowable(e);
                exception = e;
                return false;
            } finally {
                if (dest != null) {
                    try {
                        dest.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return true;
    }

    /**
     * Any earlier zip is deleted and a new one is written from workDir, with one flat entry per
     * image named by its base name. Only regular files with image endings are taken, so the zip
     * itself, ending in .zip, is never packed into itself. An IOException from any entry stores
     * exception and returns false, and the finally block closes the streams on both paths.
     */
    private boolean zipImages() {

        FileOutputStream fos = null;
        ZipOutputStream zipopt = null;

        File zipFile = new File(zipPath);
        if (zipFile.exists()) {
            zipFile.delete();
        }

        try {
            fos = new FileOutputStream(zipPath, false);
            zipopt = new ZipOutputStream(fos);

            File imageRoot = new File(workDir);
            File[] files = imageRoot.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (!pathname.isFile()) {
                        return false;
                    }

                    // The suffix check has no dot and each listed form is case-sensitive: shot.JPG
                    // and photopng pass, while shot.Jpg does not.
                    if (pathname.getName().endsWith("png")
                            || pathname.getName().endsWith("jpeg")
                            || pathname.getName().endsWith("jpg")
                            || pathname.getName().endsWith("PNG")
                            || pathname.getName().endsWith("JPEG")
                            || pathname.getName().endsWith("JPG")) {
                        return true;
                    }
                    return false;
                }
            });

            for (File f : files) {
                FileInputStream fis = new FileInputStream(f);
                try {
                    ZipEntry zipEntry = new ZipEntry(f.getName());
                    zipopt.putNextEntry(zipEntry);

                    byte[] buf = new byte[4096];
                    int readCount = 0;
                    while ((readCount = fis.read(buf)) != -1) {
                        zipopt.write(buf, 0, readCount);
                    }
                } finally {
                    IoUtils.closeQuietly(fis);
                }
            }
            return true;
        } catch (IOException e) {
            AppLogger.logThrowable(e);
            exception = e;
            return false;
        } finally {
            IoUtils.closeQuietly(zipopt);
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Signs and sends the zip. The signed string is _n=N&_t=T&id=U&payload=P with APP_KEY appended
     * directly, and its MD5 digest, encoded, becomes sign. The field order in signString is what
     * gets hashed, so reordering or adding fields changes sign. T is whole seconds, e.g. 1500 ms
     * becomes 1.
     */
    private void uploadImages() {

        String nounce = EncodeUtil.encode(LogUploader.randomBytes(20), 16);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The user id is sent as its SHA-1 digest, and that same value is what gets signed.
        String userId = DigestUtils.sha1(LoginManager.getInstance().getPassportInfo().getUserId());
        String payload = EncodeUtil.encodeFile(zipPath, 25);

        StringBuilder sb = new StringBuilder();
        sb.append("_n=").append(nounce);
        sb.append("&_t=").append(timestamp);
        sb.append("&id=").append(userId);
        sb.append("&payload=").append(payload);
        sb.append(LogUploader.APP_KEY);
        String signString = sb.toString();

        String sign = "";
        try {
            sign = EncodeUtil.encode(LogUploader.md5(signString.getBytes("UTF-8")), 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ThirdPartyApi api = ApiManager.getServiceFactory().createService(ThirdPartyApi.class, null);
        // The request runs on the RxJava io scheduler and no observeOn follows, so the callbacks
        // are not moved to the main thread.
        api.uploadImage(UPLOAD_URL, payload, nounce, timestamp, userId, sign)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Response<ThirdPartyResponse.ImageUploadResponse>>() {
                    @Override
                    public void call(Response<ThirdPartyResponse.ImageUploadResponse> response) {
                        // An error status fails the upload. If the response or its data is null,
                        // uploadedUrls stays null and onSuccess still runs with null.
                        if (response != null && !response.isSuccessful()) {
                            exception = new ApiError(response.code(), response.message());
                            notifyResult(false);
                            return;
                        }
                        if (response != null
                                && response.body().data != null) {
                            uploadedUrls = response.body().data.list;
                        }
                        notifyResult(true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Transport errors go straight to onFailure, bypassing notifyResult, so
                        // exception is not updated and workDir is kept.
                        if (callback != null) {
                            callback.onFailure(throwable);
                        }
                    }
                });

    }

    public void upload() {

        if (NotificationUtils.isUploadDisabled()) {
            exception = ApiError.Factory.create();
            notifyResult(false);
            return;
        }

        // workDir ends with a separator because compressImages joins it with bare file names; e.g.
        // an image dir /d gives /d/ and /d/uploadImage.zip.
        workDir = StoragePaths.getImageDir() + File.separator;
        zipPath = workDir + "uploadImage" + ".zip";
        // Images left there by an upload that failed are removed, so only this batch is zipped.
        FileUtils.delete(workDir);

        if (!compressImages()) {
            notifyResult(false);
            return;
        }

        if (!zipImages()) {
            notifyResult(false);
            return;
        }

        // Returns as soon as the request is subscribed; the result arrives later through the
        // callback.
        uploadImages();
    }


}
