/*
 * Reads an invitation code from a text field and checks it with the server when the confirm button
 * is tapped. On success it opens MainActivity and closes this screen. On error the screen stays
 * open and a toast shows the server's message.
 */
package com.xiaomi.wifichain.block.task.invite;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity2;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.main.MainActivity;

/**
 * Shown after login when the server asks for an invitation code: the code is checked on the
 * server, and a valid one opens the main screen.
 */
public class InvitationInputActivity extends BaseActivity2 {
    private EditText codeEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invitation_input;
    }

    @Override
    protected void initViews() {
        codeEdit = (EditText) findViewById(R.id.invitation_code_edit);
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.invitation_confirm_btn).setOnClickListener(v -> checkCode());
    }

    /**
     * Nothing to load here; the screen waits for the user's input.
     */
    @Override
    protected void initData(boolean isFirst) {
    }

    private void checkCode() {
        // Surrounding spaces are dropped, so a field holding only spaces counts as empty: it shows
        // the hint toast and sends no request.
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show(getString(R.string.invitation_hint));
            return;
        }
        // The loading state is cleared on both paths before the result is acted on.
        showLoading();
        ApiRequests.checkInvitation(code, new ApiCallbacks.Callback<String>() {
            @Override
            public void onSuccess(String data) {
                hideLoading();
                startActivity(new Intent(activity, MainActivity.class));
                // Finishing after startActivity takes this screen off the back stack, so Back from
                // the main screen does not return to the code form.
                finish();
            }

            @Override
            public void onError(ApiError error) {
                hideLoading();
                ToastUtil.show(error.getMessage());
            }
        });
    }
}
