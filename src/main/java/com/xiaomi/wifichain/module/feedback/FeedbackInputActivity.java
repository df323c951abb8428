/*
 * Collects a feedback message, an optional type-and-question tag pair and an optional single
 * image, then submits them in two steps. The image is uploaded first, and its urls go into the log
 * upload together with the message, the two tags and compressed logs. A message-only submission
 * skips the image step. Every outcome ends in onSubmitted, which closes the progress dialog and
 * either finishes the page or keeps it open for another try.
 */
package com.xiaomi.wifichain.module.feedback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity2;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.feedback.ImageUploader;
import com.xiaomi.wifichain.common.feedback.LogUploader;
import com.xiaomi.wifichain.common.util.FileUtils;
import com.xiaomi.wifichain.common.util.NotificationUtils;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The user describes a problem, picks its type and question, may add images, and submits: the
 * images go up first, then the message, the tags, the image urls and the zipped logs.
 */
public class FeedbackInputActivity extends BaseActivity2 {
    /**
     * The two request codes tell apart the tag picker result and the image picker result in
     * onActivityResult.
     */
    private static final int REQUEST_TAG = 3131;
    private static final int REQUEST_IMAGE = 3133;

    private EditText contentEt;
    private TextView tagTv;
    private ImageView imageIv;

    /**
     * After a tag pick this holds exactly two entries: the broad tag id, then the child tag id. It
     * stays empty if no tag was picked.
     */
    private final List<String> tags = new ArrayList<>();
    /**
     * Holds at most one path, because each new pick replaces the last.
     */
    private final List<String> imagePaths = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.feedback_input_activity;
    }

    @Override
    protected void initViews() {
        ((TitleBar) findViewById(R.id.title_bar)).setTitle("意见反馈").apply();
        contentEt = (EditText) findViewById(R.id.feedback_content_et);
        tagTv = (TextView) findViewById(R.id.feedback_tag_tv);
        imageIv = (ImageView) findViewById(R.id.feedback_image_iv);
    }

    @Override
    protected void initListeners() {
        tagTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag picker answers with the four extras read in onActivityResult.
                startActivityForResult(new Intent(activity, FeedbackTagTypeActivity.class), REQUEST_TAG);
            }
        });
        imageIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that handles ACTION_PICK for images can answer, and it returns a content
                // Uri.
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_IMAGE);
            }
        });
        findViewById(R.id.feedback_submit_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Nothing is loaded up front, because all the page state comes from user input.
     */
    @Override
    protected void initData(boolean isFirst) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result changes nothing, so an earlier choice is kept.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_TAG) {
            // Clearing first makes a second tag pick replace the pair instead of adding to it.
            tags.clear();
            tags.add(data.getStringExtra("wideTagId"));
            tags.add(data.getStringExtra("childTagId"));
            // Shown as "broad - child", for example "A - B".
            tagTv.setText(data.getStringExtra("wideTag") + " - " + data.getStringExtra("childTag"));
        } else if (requestCode == REQUEST_IMAGE && data.getData() != null) {
            String path = FileUtils.getFilePath(activity, data.getData());
            // If the Uri cannot be turned into a file path, the pick is ignored and any earlier
            // image stays.
            if (path != null) {
                imagePaths.clear();
                imagePaths.add(path);
                // The preview is decoded with 256 by 256 passed as the bounds. If decoding fails,
                // the path is still kept for upload but the old preview stays on screen.
                Bitmap thumbnail = NotificationUtils.decodeBitmap(path, 256, 256);
                if (thumbnail != null) {
                    imageIv.setImageBitmap(thumbnail);
                }
            }
        }
    }

    private void submit() {
        // Trimming makes a message of only spaces count as empty.
        final String message = contentEt.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            ToastUtil.show("请描述您遇到的问题");
            return;
        }
        // The dialog opens before either upload and is closed only in onSubmitted.
        showProgressDialog("正在提交");
        if (imagePaths.isEmpty()) {
            // With no image, the image list is passed as null.
            uploadLogs(message, null);
            return;
        }
        // The log upload starts only from onSuccess. An image failure ends the submission without
        // sending the message or the logs.
        new ImageUploader.Builder(activity)
                .setImagePaths(imagePaths)
                .setCallback(new ImageUploader.ImageUploadCallback() {
                    @Override
                    public void onFailure(Throwable error) {
                        onSubmitted(error);
                    }

                    @Override
                    public void onSuccess(List<String> urls) {
                        uploadLogs(message, urls);
                    }
                }).build().upload();
    }

    /**
     * The tags go as picked, so they may be an empty list. setCompress(true) asks the uploader to
     * zip the logs.
     */
    private void uploadLogs(String message, List<String> imageUrls) {
        new LogUploader.Builder(activity)
                .setMessage(message)
                .setTags(tags)
                .setImageList(imageUrls)
                .setCompress(true)
                .setCallback(new LogUploader.LogUploadCallback() {
                    @Override
                    public void onSuccess() {
                        onSubmitted(null);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        onSubmitted(error);
                    }
                }).build().upload();
    }

    /**
     * The uploaders answer on their worker threads.
     */
    private void onSubmitted(final Throwable error) {
        // Dialog, toast and finish calls must run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (error == null) {
                    ToastUtil.show("反馈成功，感谢您的反馈");
                    // The page closes only on success. On failure the text and the picks stay, so
                    // submitting again resends everything.
                    finish();
                } else {
                    AppLogger.error("feedback upload failed", error);
                    ToastUtil.show("反馈失败，请稍后重试");
                }
            }
        });
    }
}
