/*
 * Guides the user through binding the Wi-Fi network the device is on, in three steps: entering the
 * password twice, a guidance step, and connecting and binding. initData refuses to start unless
 * the current network can be read, then shows step 1. showStep switches the visible panel and sets
 * currentStep, which onViewClicked and onResume branch on. At step 2 the network is checked
 * against the saved configurations: if it is still saved the user is sent to the system Wi-Fi
 * settings, otherwise connectWifi adds it with the entered password and connects. StepAnimHandler
 * cycles the step-2 picture until its queue is cleared.
 */
package com.xiaomi.wifichain.block.task.bind;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.OnClick;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.base.BaseActivity;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.stat.StatKey;
import com.xiaomi.wifichain.common.stat.StatReporter;
import com.xiaomi.wifichain.common.util.PermissionHelper;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.util.WifiUtils;
import com.xiaomi.wifichain.common.widget.titlebar.TitleBar;
import com.xiaomi.wifichain.wifi.connect.WifiConnector;

import java.lang.ref.WeakReference;
import java.util.List;

public class BindWiFiActivity extends BaseActivity {

    @BindView(R.id.title_bar)
    TitleBar titleBar;
    @BindView(R.id.success_iv)
    ImageView successIv;
    @BindView(R.id.step_iv)
    ImageView stepIv;
    @BindView(R.id.step_name_Layout)
    View stepNameLayout;
    @BindView(R.id.step_1_name_tv)
    TextView step1NameTv;
    @BindView(R.id.step_2_name_tv)
    TextView step2NameTv;
    @BindView(R.id.step_3_name_tv)
    TextView step3NameTv;

    /*第一步*/
    @BindView(R.id.step_1_ssid_tv)
    TextView step1SsidTv;
    @BindView(R.id.wifi_bind_password_edit)
    EditText psdEdit;
    @BindView(R.id.wifi_bind_password_confirm_edit)
    EditText psdConfirmEdit;
    @BindView(R.id.error_tv)
    TextView errorTv;
    @BindView(R.id.step_1_btn)
    TextView step1Btn;
    @BindView(R.id.step_1_layout)
    LinearLayout step1Layout;
    @BindView(R.id.psd_input_layout)
    View step1PsdLayout;


    /*第三步*/
    @BindView(R.id.step_3_btn)
    TextView step3Btn;

    /*第二步*/
    @BindView(R.id.step_2_btn)
    TextView step2Btn;
    @BindView(R.id.step_2_iv)
    ImageView step2Iv;
    @BindView(R.id.step_2_layout)
    View step2Layout;

    @BindView(R.id.step_3_input_psd_layout)
    LinearLayout step3InputPsdLayout;
    @BindView(R.id.step_3_ssid_tv)
    TextView step3SsidTv;
    @BindView(R.id.step_3_desc)
    TextView step3DescTv;
    @BindView(R.id.step_3_loading_pb)
    ProgressBar step3LoadingPb;
    @BindView(R.id.step_3_status_iv)
    ImageView step3StatusIv;
    @BindView(R.id.step_3_layout)
    RelativeLayout step3Layout;
    @BindView(R.id.wifi_bind_password_toggle)
    ToggleButton psdToggle;
    @BindView(R.id.wifi_bind_password_confirm_toggle)
    ToggleButton psdConfirmToggle;

    /**
     * Created lazily by showStep(2) or by the permission grant, so it can still be null and each
     * use checks it first.
     */
    StepAnimHandler stepAnimHandler;
    /**
     * 0 until initData shows step 1; showStep keeps it in line with the visible panel.
     */
    private int currentStep = 0;
    /**
     * Read from the current connection in initData; the bind callbacks read both ssid and bssid.
     */
    String ssid;
    String bssid;
    /**
     * Id of the network the device is on when the screen opens; isWifiSaved looks for a
     * configuration with this id.
     */
    int connectedNetworkId;
    /**
     * Capabilities string of the first scan result whose SSID equals ssid, or null when none
     * matches.
     */
    private String capabilities;
    /**
     * Set from psdEdit only after it matched the confirmation field; connectWifi passes it to
     * addWifiNetwork.
     */
    private String password;//wifi密码
    /**
     * Replaced on each resume at step 2 so onRequestPermissionsResult can forward results to the
     * latest request.
     */
    private PermissionHelper permissionRequester;
    /**
     * Read from the "type" extra, 0 when the extra is absent.
     */
    int entryType;//入口


    // 第二步图片每3秒轮换一帧
    static class StepAnimHandler extends Handler {

        /**
         * frameIndex % 3 picks the frame, so indexes 0, 1, 2, 3, 4 show frames 1, 2, 3, 1, 2.
         */
        private int[] frameIds = new int[]{R.drawable.bind_step_2_1,
                R.drawable.bind_step_2_2,
                R.drawable.bind_step_2_3};
        private int frameIndex = 0;
        /**
         * A weak reference, so pending delayed messages do not keep a finished activity alive.
         */
        private WeakReference<BindWiFiActivity> activityRef;

        public StepAnimHandler(BindWiFiActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BindWiFiActivity activity = activityRef.get();
            // Returning here also skips the re-queue, which ends the loop once the activity is
            // finishing or destroyed.
            if (activity == null || activity.isFinishedOrDestroyed()) {
                return;
            }

            activity.step2Iv.setImageResource(frameIds[frameIndex % 3]);
            frameIndex++;
            // Re-queues itself, so the frame changes every 3000 ms until
            // removeCallbacksAndMessages clears the queue.
            sendEmptyMessageDelayed(0, 3000);
        }
    }

    @Override
    protected void onStateChanged(boolean hasFocus) {

    }

    /**
     * Shows step 3 in its waiting state before starting the connection, so any failure text,
     * status icon or button left from an earlier attempt is reset each time.
     */
    private void connectWifi() {
        showStep(3);
        step3DescTv.setText("检查密码是否正确");
        step3DescTv.setTextColor(getResources().getColor(R.color.white_50_transparent));
        step3SsidTv.setText(getString(R.string.task_bind_step_3_ssid_binding, ssid));
        step1PsdLayout.setVisibility(View.GONE);
        step3LoadingPb.setVisibility(View.VISIBLE);
        step3StatusIv.setVisibility(View.GONE);
        step3Btn.setVisibility(View.GONE);
        // The connection outcome goes to BindWiFiActivity$3, which is given this activity, while
        // the connector itself gets the application context.
        WifiConnector connector = new WifiConnector(ChainApplication.appContext, new BindWiFiActivity$3(this));
        int networkId = WifiUtils.addWifiNetwork(context, ssid, password);
        AppLogger.debug("networkId = " + networkId);
        connector.connect(networkId, ssid);
    }

    /**
     * Enables the step-1 button only when both fields hold at least 8 characters, and dims it to
     * 30% otherwise. For example, abcd1234 and abc leave it disabled. Returns true when enabled.
     * Whether the two values match is checked later, on click.
     */
    private boolean updateNextButtonState() {
        String pwd = psdEdit.getText().toString();
        String confirmPwd = psdConfirmEdit.getText().toString();
        boolean disable = TextUtils.isEmpty(pwd) || pwd.length() < 8 || TextUtils.isEmpty(confirmPwd) || confirmPwd.length() < 8;
        step1Btn.setEnabled(!disable);
        step1Btn.setAlpha(disable ? 0.3f : 1.0f);
        return !disable;
    }

    /**
     * Switches editText between visible and hidden password input when the toggle found by
     * toggleId changes. The caret position is read before the input type changes and set again
     * afterwards, so the caret stays where it was.
     */
    private void bindPasswordToggle(int toggleId, EditText editText) {
        ToggleButton toggleButton = (ToggleButton) findViewById(toggleId);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int index = editText.getSelectionStart();
                editText.setInputType(isChecked ?
                        (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) :
                        (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                editText.setSelection(index);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_wifi_layout;
    }

    /**
     * The entry type travels in the "type" extra, which parseIntent reads back.
     */
    public static void start(Context context, int entryType) {
        Intent intent = new Intent(context, BindWiFiActivity.class);
        intent.putExtra("type", entryType);
        context.startActivity(intent);
    }

    /**
     * Both password fields share one watcher, so an edit in either re-checks the button state and
     * hides any mismatch error.
     */
    @Override
    protected void initViews() {
        titleBar.getBuilder().setTransparentBg();
        bindPasswordToggle(R.id.wifi_bind_password_toggle, psdEdit);
        bindPasswordToggle(R.id.wifi_bind_password_confirm_toggle, psdConfirmEdit);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                updateNextButtonState();
                errorTv.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        psdConfirmEdit.addTextChangedListener(textWatcher);
        psdEdit.addTextChangedListener(textWatcher);
    }

    /**
     * currentStep is recorded first, so an unknown value changes it yet leaves every view as it
     * was. Steps 1 and 2 fall through to hide the step-3 panel; step 3 returns early after showing
     * it.
     */
    private void showStep(int step) {
        currentStep = step;
        if (step == 1) {
            stepIv.setImageResource(R.drawable.bind_step_1);
            step1NameTv.setTextColor(getResources().getColor(R.color.common_textcolor_5));
            step2NameTv.setTextColor(getResources().getColor(R.color.white_30_transparent));
            step3NameTv.setTextColor(getResources().getColor(R.color.white_30_transparent));
            step1Layout.setVisibility(View.VISIBLE);
            step2Layout.setVisibility(View.GONE);
        } else if (step == 2) {
            if (stepAnimHandler == null) {
                stepAnimHandler = new StepAnimHandler(this);
            }
            // Clearing queued messages before scheduling keeps a repeated call from running two
            // animation loops; the first frame change comes after 3000 ms.
            stepAnimHandler.removeCallbacksAndMessages(null);
            stepAnimHandler.sendEmptyMessageDelayed(0, 3000);
            stepIv.setImageResource(R.drawable.bind_step_2);
            step1NameTv.setTextColor(getResources().getColor(R.color.white_30_transparent));
            step2NameTv.setTextColor(getResources().getColor(R.color.common_textcolor_5));
            step3NameTv.setTextColor(getResources().getColor(R.color.white_30_transparent));
            step1Layout.setVisibility(View.GONE);
            step2Layout.setVisibility(View.VISIBLE);
        } else if (step == 3) {
            // Entering step 3 stops the step-2 animation; entering step 1 does not.
            if (stepAnimHandler != null) {
                stepAnimHandler.removeCallbacksAndMessages(null);
            }
            stepIv.setImageResource(R.drawable.bind_step_3);
            step1NameTv.setTextColor(getResources().getColor(R.color.white_30_transparent));
            step2NameTv.setTextColor(getResources().getColor(R.color.white_30_transparent));
            step3NameTv.setTextColor(getResources().getColor(R.color.common_textcolor_5));
            step1Layout.setVisibility(View.GONE);
            step2Layout.setVisibility(View.GONE);
            step3Layout.setVisibility(View.VISIBLE);
            return;
        } else {
            return;
        }
        step3Layout.setVisibility(View.GONE);
    }

    /**
     * Reports whether a saved configuration has both the id of the network seen at startup and the
     * quoted SSID. It answers true when WifiManager is missing or any exception occurs, for
     * example a null configuration list making size() throw. Callers then take the go-to-settings
     * path.
     */
    private boolean isWifiSaved() {
        boolean added = true;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager == null) {
                AppLogger.debug("wifiManager null.......");
                return true;
            }
            List<WifiConfiguration> confs = wifiManager.getConfiguredNetworks();
            AppLogger.debug("size = " + confs.size());
            added = false;
            for (int i = 0; i < confs.size(); i++) {
                WifiConfiguration configuration = confs.get(i);
                AppLogger.debug(configuration.SSID + ", " + configuration.BSSID + ", " + configuration.networkId);
                // Saved configurations hold SSIDs wrapped in double quotes, so ssid is wrapped
                // before comparing; Home is compared as "Home" with the quotes included.
                if (configuration.networkId == connectedNetworkId && ("\"" + ssid + "\"").equals(configuration.SSID)) {
                    AppLogger.debug("isExist num = " + i);
                    added = true;
                }
            }
        } catch (Exception e) {
            return true;
        }
        return added;
    }

    /**
     * Each guard shows a toast and finishes: no Wi-Fi connection, an empty SSID, or no
     * WifiManager, no connection info, or a negative network id, which means there is no current
     * network.
     */
    @Override
    protected void initData() {
        if (!WifiUtils.isWifiConnected(getContext())) {
            ToastUtil.show("连接WiFi后再试试");
            finish();
            return;
        }
        ssid = WifiUtils.getCurrentSsid(getContext());
        bssid = WifiUtils.getCurrentBssid(getContext());
        if (TextUtils.isEmpty(ssid)) {
            ToastUtil.show("无法获取WiFi信息，换个WiFi试试");
            finish();
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getNetworkId() < 0) {
            ToastUtil.show("获取WiFi信息出错，换个WiFi试试");
            finish();
            return;
        }
        connectedNetworkId = wifiManager.getConnectionInfo().getNetworkId();
        AppLogger.debug("networkId = " + connectedNetworkId);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        capabilities = null;
        // Takes the first scan result with the same SSID; capabilities stays null when the results
        // are empty or none matches.
        for (ScanResult scanResult : scanResults) {
            if (!TextUtils.isEmpty(ssid) && ssid.equals(scanResult.SSID)) {
                capabilities = scanResult.capabilities;
                break;
            }
        }
        // Step 1 is shown only after every check passes, so currentStep stays 0 when the screen
        // finishes early.
        showStep(1);
        step1SsidTv.setText(getString(R.string.task_bind_step_1_input_ssid, ssid));
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        entryType = getIntent().getIntExtra("type", 0);
    }

    /**
     * Stops the animation while hidden; onResume starts it again at step 2 once permission is
     * granted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (stepAnimHandler != null) {
            stepAnimHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Forwards only when a helper exists, which happens only after a resume at step 2.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionRequester != null) {
            permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only at step 2, each resume asks for coarse location. When granted, it relabels step2Btn by
     * whether the network is still saved and restarts the animation. Coming back from settings
     * after the network was removed therefore changes the label to next step.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (currentStep == 2) {
            permissionRequester = new PermissionHelper(this);
            permissionRequester.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                    R.string.permission_fine_location_wifi, R.string.permission_fine_location_wifi)
                    .setCallback(new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            if (!isWifiSaved()) {
                                step2Btn.setText(R.string.common_next_step);
                            } else {
                                step2Btn.setText(R.string.common_go_setting);
                            }
                            if (stepAnimHandler == null) {
                                stepAnimHandler = new StepAnimHandler(BindWiFiActivity.this);
                            }
                            stepAnimHandler.removeCallbacksAndMessages(null);
                            stepAnimHandler.sendEmptyMessageDelayed(0, 3000);
                        }

                        @Override
                        public void onDenied() {

                        }
                    });
            permissionRequester.request();
        }
    }

    /**
     * All three buttons land here, and the view id picks the action.
     */
    @OnClick({R.id.step_1_btn,
            R.id.step_2_btn,
            R.id.step_3_btn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.step_1_btn:
                StatReporter.report(StatKey.wifi_guide_after_password);
                password = psdEdit.getText().toString();
                String confirmPwd = psdConfirmEdit.getText().toString();
                // A mismatch shows errorTv and stays on the current step; the next edit in either
                // field hides it again.
                if (!password.equals(confirmPwd)) {
                    errorTv.setVisibility(View.VISIBLE);
                    break;
                }
                // From step 1 the click moves to step 2, and from step 3 it starts a new
                // connection with the password just entered; at any other step it only stores the
                // password.
                if (currentStep == 1) {
                    currentStep = 2;
                    showStep(2);
                    break;
                }
                if (currentStep == 3) {
                    connectWifi();
                }
                break;
            case R.id.step_3_btn:
                finish();
                break;
            // If the network is still saved, the user is sent to the system Wi-Fi settings, trying
            // an explicit settings component, then ACTION_WIFI_SETTINGS, then the pick-network
            // action. Otherwise the device connects directly with the step-1 password.
            case R.id.step_2_btn:
                if (isWifiSaved()) {
                    StatReporter.report(StatKey.wifi_guide_go_setting);
                    try {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e2) {
                            Intent intent = new Intent();
                            intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                            startActivity(intent);
                            e2.printStackTrace();
                            break;
                        }
                        e.printStackTrace();
                    }
                } else {
                    StatReporter.report(StatKey.wifi_guide_after_del_wifi);
                    connectWifi();
                }
                break;
            default:
                break;
        }
    }
}
