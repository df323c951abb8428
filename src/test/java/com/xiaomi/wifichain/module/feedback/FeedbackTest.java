/*
 * Robolectric tests of the feedback flow: the input screen, the type and question pickers it opens
 * for results, picking an image, and uploading to the backend server. setUp starts the server,
 * writes a small log file into the app's log directory and builds the input screen. Results
 * between screens are passed by hand: each child's result code and intent are fed back to its
 * parent with receiveResult. Outcomes are checked through toasts, whether the input screen
 * finishes, and the uploads the server records. tearDown sets refuseUploads back to 0, the value
 * the tests use for accepting uploads, so a refusal set in one test does not carry into the next.
 */
package com.xiaomi.wifichain.module.feedback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.feedback.ImageUploader;
import com.xiaomi.wifichain.mine.MineTests;
import com.xiaomi.wifichain.storage.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private FeedbackInputActivity input;

    @Before
    public void setUp() throws IOException {
        BackendServer.start();
        File logs = new File(StoragePaths.getLogDir());
        logs.mkdirs();
        // The successful upload test expects this file among the uploaded files.
        Files.write(new File(logs, "log-test.txt").toPath(), "a line of the app log".getBytes("UTF-8"));
        input = Robolectric.buildActivity(FeedbackInputActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        BackendServer.refuseUploads(0);
    }

    /**
     * Intents kept from the last pickFirstType call, so a test can send each picker's result back
     * to the screen that opened it.
     */
    private Intent toType;
    private FeedbackTagTypeActivity type;
    private Intent toQuestion;

    /** Opens the type screen from the input screen, picks the first type and opens its questions. */
    private FeedbackTagQuestionActivity pickFirstType() {
        input.findViewById(R.id.feedback_tag_tv).performClick();
        // Takes the intent the input screen started for a result and builds the type screen from
        // that same intent.
        toType = shadowOf(input).getNextStartedActivityForResult().intent;
        type = Robolectric.buildActivity(FeedbackTagTypeActivity.class, toType).setup().get();
        RecyclerView types = type.findViewById(R.id.tag_recyclerView);
        // Waits until the adapter holds three types and at least one row has been laid out,
        // because there is nothing to click before that.
        MineTests.waitFor("the types", () -> types.getAdapter().getItemCount() == 3 && types.getChildCount() > 0);
        types.getChildAt(0).performClick();
        toQuestion = shadowOf(type).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FeedbackTagQuestionActivity.class, toQuestion).setup().get();
    }

    private void type(String message) {
        ((EditText) input.findViewById(R.id.feedback_content_et)).setText(message);
    }

    private void pickImage(File file) {
        input.findViewById(R.id.feedback_image_iv).performClick();
        // The picker is never run. The pending request is answered at once with RESULT_OK and a
        // file Uri for the image.
        shadowOf(input).receiveResult(shadowOf(input).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void messageWithTypeQuestionAndImageIsUploaded() throws Exception {
        MineTests.signIn();
        FeedbackTagQuestionActivity question = pickFirstType();
        RecyclerView questions = question.findViewById(R.id.tag_recyclerView);
        MineTests.idle();
        // Clicks the second question row. Together with the first type, this is the choice behind
        // the tags 1 and 12 checked below.
        questions.getChildAt(1).performClick();
        question.findViewById(R.id.ok_tv).performClick();
        MineTests.idle();
        // Results travel up one screen at a time: the question result goes to the type screen,
        // which must then finish, and the type screen's result goes on to the input screen.
        shadowOf(type).receiveResult(toQuestion, shadowOf(question).getResultCode(), shadowOf(question).getResultIntent());
        assertTrue(type.isFinishing());
        shadowOf(input).receiveResult(toType, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());

        pickImage(image("screen.png"));
        type("绑定时一直失败");
        // Counting before the submit places this test's upload at index before, even if the shared
        // server already recorded other uploads.
        int before = BackendServer.logUploads().size();
        input.findViewById(R.id.feedback_submit_tv).performClick();

        MineTests.waitFor("the upload", () -> input.isFinishing());
        assertEquals("反馈成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, BackendServer.logUploads().size());
        JsonObject extra = BackendServer.logUploads().get(before).extra;
        assertEquals("绑定时一直失败", extra.get("msg").getAsString());
        assertEquals("[\"1\",\"12\"]", extra.get("tags").toString());
        // The image URL must start with the server's image upload path, which shows the picked
        // image was uploaded and its URL included.
        assertTrue(extra.get("imageList").getAsJsonArray().get(0).getAsString().startsWith("https://log.example/log/image/file/"));
        // files is keyed by file name, so this checks that the log written in setUp was attached.
        assertTrue(BackendServer.logUploads().get(before).files.containsKey("log-test.txt"));
    }

    @Test
    public void confirmingNoQuestionToasts() {
        FeedbackTagQuestionActivity question = pickFirstType();
        // Confirming with no question chosen must only toast and leave the question screen open.
        question.findViewById(R.id.ok_tv).performClick();
        MineTests.idle();
        assertEquals("请选择问题", ShadowToast.getTextOfLatestToast());
        assertFalse(question.isFinishing());
    }

    /** Uploads are signed with the user's id: signed out, none is made. */
    @Test
    public void failedUploadIsShown() {
        type("无法连接");
        input.findViewById(R.id.feedback_submit_tv).performClick();
        MineTests.waitFor("the failure", () -> "反馈失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(input.isFinishing());
    }

    private File image(String name) throws IOException {
        File image = new File(input.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    /**
     * Volatile because the upload callback may run on another thread while waitFor reads these on
     * the test thread.
     */
    private volatile Throwable error;
    private volatile List<String> urls;

    private void uploadImage(String name) throws IOException {
        // Both are reset before each upload, so the wait passes only on this upload's outcome.
        error = null;
        urls = null;
        new ImageUploader.Builder(input).setImagePaths(Collections.singletonList(image(name).getPath()))
                .setCallback(new ImageUploader.ImageUploadCallback() {
                    @Override
                    public void onFailure(Throwable e) {
                        // A null error is replaced, so the wait still ends and the failure is not
                        // taken for success.
                        error = e != null ? e : new AssertionError("failure without an error");
                    }

                    @Override
                    public void onSuccess(List<String> list) {
                        urls = list;
                    }
                }).build().upload();
        MineTests.waitFor("the image upload", () -> error != null || urls != null);
    }

    @Test
    public void refusedLogUploadIsShown() {
        MineTests.signIn();
        // A non-zero value makes the server refuse uploads with that status, here 503. The submit
        // must then show the failure toast and keep the screen open.
        BackendServer.refuseUploads(503);
        type("无法连接");
        input.findViewById(R.id.feedback_submit_tv).performClick();
        MineTests.waitFor("the failure", () -> "反馈失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(input.isFinishing());
    }

    @Test
    public void refusedImageUploadFailsWithItsStatus() throws Exception {
        MineTests.signIn();
        BackendServer.refuseUploads(503);
        uploadImage("first.png");
        // The failure passed to onFailure is an ApiError that carries the refused status.
        assertEquals(503, ((ApiError) error).getCode());
    }

    /** The images of an upload that failed are not sent again with the next one. */
    @Test
    public void nextUploadSendsItsOwnImagesOnly() throws Exception {
        MineTests.signIn();
        BackendServer.refuseUploads(503);
        uploadImage("first.png");
        // 0 lets uploads through again before the second upload.
        BackendServer.refuseUploads(0);
        uploadImage("second.png");
        assertEquals(1, urls.size());
        // Only second.png's URL comes back, so first.png from the refused upload was not sent
        // again.
        assertTrue(urls.get(0).endsWith("second.png"));
    }

    @Test
    public void signedOutImageUploadIsShownAsFailure() throws Exception {
        // No sign-in here: with an image picked and no user, the submit still ends in the failure
        // toast and the screen stays open.
        pickImage(image("screen.png"));
        type("无法连接");
        input.findViewById(R.id.feedback_submit_tv).performClick();
        MineTests.waitFor("the failure", () -> "反馈失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(input.isFinishing());
    }
}
