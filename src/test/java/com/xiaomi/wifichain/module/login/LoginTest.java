/*
 * Robolectric tests of the phone login screen against the backend server. Each flow enters a phone
 * number, requests a code, reads the code back from the Robolectric log, types it with the terms
 * box ticked and clicks login. setUp grants READ_PHONE_STATE and gives each test a phone number no
 * earlier test in the run has used. The tests cover number validation and the countdown,
 * registering and keeping the login across a restart, a wrong code, the accounts cookie on the
 * OAuth page, and the invitation code screen.
 */
package com.xiaomi.wifichain.module.login;

import static com.xiaomi.wifichain.wifi.device.WifiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.wifichain.base.TestChainApplication;
import com.xiaomi.wifichain.block.task.invite.InvitationInputActivity;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.main.MainActivity;

import backend.BackendServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Phone number, SMS code, login or register, and the invitation code after it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Static so it keeps counting across the instances JUnit creates for each test. Formatted to
     * four digits, 0 gives 13900000000 and 1 gives 13900000001.
     */
    private static int nextPhone = 0;
    private LoginLocalActivity login;
    private String phone;

    @Before
    public void setUp() {
        BackendServer.start();
        // Granted before the screen is built, so the permission is already held while the screen
        // is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login = Robolectric.buildActivity(LoginLocalActivity.class).setup().get();
        phone = String.format("1390000%04d", nextPhone++);
    }

    /** The stand-in sends no SMS: it writes the code to the app log. */
    private String sendCode() throws Exception {
        login.loginPhoneEdit.setText(phone);
        login.getCodeBtn.performClick();
        // Polls the log until a line for this phone appears, then reads the code from it.
        waitFor(() -> codeInLog() != null);
        return codeInLog();
    }

    private String codeInLog() {
        // The pattern includes this test's phone number, so codes logged for other numbers are
        // ignored. The first matching line wins.
        Pattern pattern = Pattern.compile("SMS code for " + phone + ": (\\d+)");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            Matcher matcher = pattern.matcher(item.msg);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private Intent logIn(String code) throws Exception {
        login.loginCodeEdit.setText(code);
        login.confirmCheckbox.setChecked(true);
        // Asserts the button is enabled once a code is typed and the terms box is ticked, since a
        // click on a disabled button would start nothing.
        assertTrue(login.loginBtn.isEnabled());
        login.loginBtn.performClick();
        // Ends on either outcome: a started activity on success, or a visible code error on
        // failure. In the failure case the return below is null.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                || login.loginCodeErrorTv.getVisibility() == View.VISIBLE);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void aNumberOfTheWrongLengthIsRefusedAndAGoodOneGetsTheCountdown() throws Exception {
        // Seven digits is too short, so the click only toasts. The looper is idled before a real
        // code is sent.
        login.loginPhoneEdit.setText("1390000");
        login.getCodeBtn.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();

        sendCode();
        waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // Right after a send, the label shows 59 seconds and the button is disabled.
        assertEquals("59秒", login.getCodeBtn.getText().toString());
        assertFalse(login.getCodeBtn.isEnabled());
    }

    @Test
    public void theRightCodeRegistersANewNumberAndTheLoginSurvivesARestart() throws Exception {
        // The first login of a new number goes to the invitation screen.
        Intent next = logIn(sendCode());
        assertEquals(InvitationInputActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(LoginManager.getInstance().isLoggedIn());
        String userId = LoginManager.getInstance().getPassportInfo().getUserId();

        // The same user id after the restart shows that the sign-in outlives it.
        TestChainApplication.restart();
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertEquals(userId, LoginManager.getInstance().getPassportInfo().getUserId());
    }

    @Test
    public void aWrongCodeShowsTheCodeError() throws Exception {
        String code = sendCode();
        // Picks whichever of 0000 and 1111 differs from the real code, so the typed code is always
        // wrong. For example, a real code of 0000 leads to typing 1111.
        assertEquals(null, logIn(code.equals("0000") ? "1111" : "0000"));
        assertEquals(View.VISIBLE, login.loginCodeErrorTv.getVisibility());
        assertFalse(LoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void theOAuthPageReloadsWithTheAccountsCookie() throws Exception {
        logIn(sendCode());
        String page = XMPassport.URL_ACCOUNT_OAUTH_BASE + "/oauth2/authorize";
        MiAuthWebActivity auth = Robolectric.buildActivity(MiAuthWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MiAuthWebActivity.class).putExtra("url", page)).setup().get();
        // The page's WebView is the first child of the activity's container.
        WebView web = (WebView) auth.mContainer.getChildAt(0);
        waitFor(() -> page.equals(shadowOf(web).getLastLoadedUrl()));
        String userId = LoginManager.getInstance().getPassportInfo().getUserId();
        // The cookie for the page must carry the signed-in user's id.
        assertTrue(CookieManager.getInstance().getCookie(page).contains("userId=" + userId));
    }

    @Test
    public void aValidInvitationCodeOpensMainAndAWrongOneShowsTheServersMessage() throws Exception {
        logIn(sendCode());
        InvitationInputActivity invitation = Robolectric.buildActivity(InvitationInputActivity.class).setup().get();
        android.widget.EditText edit = invitation.findViewById(com.xiaomi.wifichain.R.id.invitation_code_edit);
        View confirm = invitation.findViewById(com.xiaomi.wifichain.R.id.invitation_confirm_btn);

        // An unknown code must show the server's message and leave the screen open, after which
        // WIFI2018 is accepted.
        edit.setText("NOSUCH");
        confirm.performClick();
        waitFor(() -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(invitation.isFinishing());

        edit.setText("WIFI2018");
        confirm.performClick();
        // A valid code finishes the invitation screen and starts MainActivity.
        waitFor(invitation::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(invitation).getNextStartedActivity().getComponent().getClassName());
    }
}
