/*
 * Fetches the user's invitation code and its description from the server and shows them in two
 * text views. A tap on the button sends a text message holding the code to a WeChat chat through
 * the SDK's IWXAPI. The fetched InvitationCode is kept in a field that gates sharing: until the
 * request has succeeded, taps on the share button do nothing.
 */
package com.xiaomi.wifichain.block.task.invite;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity2;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.Block;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;

/**
 * The INVITE task: shows the user's invitation code and shares it to WeChat, as the web pages
 * share.
 */
public class InvitationShareActivity extends BaseActivity2 {

    private TextView codeTv;
    private TextView descTv;
    /**
     * Null until the request succeeds. It stays null after an error, which keeps sharing disabled.
     */
    private Block.InvitationCode invitationCode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invitation_share_layout;
    }

    @Override
    protected void initViews() {
        ((TitleBar) findViewById(R.id.title_bar)).setTitle(R.string.invitation_share_title).apply();
        codeTv = (TextView) findViewById(R.id.invitation_code_tv);
        descTv = (TextView) findViewById(R.id.invitation_desc_tv);
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.invitation_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps that come before the code has arrived or after the request failed.
                if (invitationCode != null) {
                    shareToWeixin();
                }
            }
        });
    }

    @Override
    protected void initData(boolean isFirst) {
        ApiRequests.requestInvitationCode(new ApiCallbacks.Callback<Block.InvitationCode>() {
            @Override
            public void onSuccess(Block.InvitationCode data) {
                invitationCode = data;
                codeTv.setText(data.code);
                descTv.setText(data.desc);
            }

            @Override
            public void onError(ApiError error) {
                ToastUtil.show(error.getMessage());
            }
        });
    }

    private void shareToWeixin() {
        IWXAPI api = ChainApplication.getWxApi();
        // Checked first, so no request is built when the app is missing; the user gets a short
        // toast instead.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, R.string.tool_week_usage_weixin_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The share text is a string resource formatted with the code as its argument, and the
        // message description repeats that same text.
        WXTextObject textObject = new WXTextObject(getString(R.string.invitation_share_text, invitationCode.code));
        WXMediaMessage msg = new WXMediaMessage(textObject);
        msg.description = textObject.text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is the current time in milliseconds, so each share request carries
        // its own tag.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // WXSceneSession sends the message to a chat, not to the timeline or favorites.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
