/*
 * Builds a developer screen of buttons made at runtime, each tied to a test action: Wi-Fi
 * reconnect, portal detection, router and order API calls, a payment request, cell info logging
 * and a four-step Wi-Fi password check. createButton appends each button to the bound layout in
 * the order initViews calls it, so the code order is the screen order. Steps 1 to 4 share the
 * ssid, bssid, password and networkId fields: step 1 fills them from the current connection, step
 * 3 looks for the saved network by them and step 4 connects with them. A network callback is
 * registered on resume and removed on pause, and the cell listener is stopped at destroy.
 */
package com.xiaomi.wifichain.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.event.OrderEvent;
import com.xiaomi.wifichain.base.BaseActivity;
import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.block.task.bind.BindWiFiActivity;
import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiManager;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.BaseResponse;
import com.xiaomi.wifichain.common.api.model.Order;
import com.xiaomi.wifichain.common.api.model.RouterResponse;
import com.xiaomi.wifichain.common.api.service.LogTagService;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.util.PermissionHelper;
import com.xiaomi.wifichain.common.util.PushUtil;
import com.xiaomi.wifichain.common.util.ToastUtil;
import com.xiaomi.wifichain.common.util.WifiUtils;
import com.xiaomi.wifichain.module.webview.CommonWebActivity;
import com.xiaomi.wifichain.wifi.connect.WifiConnector;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 快速开发界面
 */
public class QuickDevelopActivity extends BaseActivity {

    @BindView(R.id.quick_develop_layout)
    LinearLayout layout;

    @BindView(R.id.edit)
    EditText editText;

    /**
     * 需要保存的wifi信息
     */
    String ssid = null;
    /**
     * Step 1 sets bssid together with ssid. Step 1 and step 4 both overwrite password from the
     * edit text, so step 4 uses whatever is typed when it is clicked.
     */
    String bssid = null;
    String password = null;

    /**
     * 记录需要连接的wifi的networkId
     */
    int networkId;

    /**
     * The system-info button's cell listener: one at a time, stopped at destroy.
     */
    private PhoneStateListener phoneStateListener;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_quick_develop_layout;
    }

    /**
     * Static and free of activity state. It builds a LogTagService with a null second argument and
     * returns the cold prepare call. Nothing is sent until a caller subscribes, as the prepare
     * button does.
     */
    public static Observable<BaseResponse> requestPrepare() {
        return ApiManager
                .getServiceFactory()
                .createService(LogTagService.class, null)
                .prepare("http://guest.router.example:8999/cgi-bin/luci/api/misns/prepare");
    }

    @Override
    protected void onStateChanged(boolean available) {

    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onDestroy() {
        // The listener is an inner class that holds this activity. Switching it to LISTEN_NONE
        // before super.onDestroy stops the telephony service from calling into an activity that
        // has been destroyed.
        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    /**
     * The button is created and added to the layout before the listener is attached. It is not
     * returned, so callers cannot change it afterwards.
     */
    private void addButton(String text, View.OnClickListener onClickListener) {
        Button button = createButton(text);
        button.setOnClickListener(onClickListener);
    }

    /**
     * Each click starts a new explicit intent to toActivity. The class is captured once, so each
     * such button always opens the same screen.
     */
    private void addActivityButton(String text, final Class toActivity) {
        Button button = createButton(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(QuickDevelopActivity.this, toActivity));
            }
        });
    }

    /**
     * Each call appends to the end of layout, so the call order decides the on-screen order.
     * layout must already be bound, or addView throws a NullPointerException.
     */
    private Button createButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        layout.addView(button);
        return button;
    }

    @Override
    protected void initViews() {
        addButton("测试重连", new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The reconnect test keeps the current SSID and then disconnects. The network id
                // is read only to be logged and is not used for reconnecting.
                String ssid = WifiUtils.getCurrentSsid(context);
                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                int netid = WifiUtils.getNetworkId(context);
                wifiManager.disconnect();
                AppLogger.debug(netid + "");

                // A delay of 0 defers the reconnect to a later pass of the main message loop,
                // after disconnect has returned. WifiConnector is then given the saved SSID with
                // null for its other two arguments, and it reports success or a password error by
                // toast.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new WifiConnector(context, new WifiConnector.ConnectCallback() {
                            @Override
                            public void onConnected() {
                                Toast.makeText(context, "成功", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onPasswordError() {
                                Toast.makeText(context, "失败", Toast.LENGTH_LONG).show();
                            }
                        }).reconnect(ssid, null, null);
                    }
                }, 0);

            }
        });
        addButton("去认证", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the fixed web page inside the app's CommonWebActivity rather than in an
                // external browser.
                CommonWebActivity.start(context, "http://guest.router.example:8999/wifishare.html");
            }
        });
        addButton("放行AD", new View.OnClickListener() {
            @Override
            @TargetApi(24)
            public void onClick(View v) {
                // Two chained requests: it fetches init info for the current SSID on the io
                // scheduler, then, on the main thread, uses its deviceid and clientinfo to send
                // the apply request. An error in the first call is only logged, and an error in
                // the second is ignored. The second request is subscribed only after the first one
                // succeeds.
                ApiRequests.getSnsInitInfo(WifiUtils.getCurrentSsid(context))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Action1<RouterResponse.SnsInitInfo>() {
                            @Override
                            public void call(RouterResponse.SnsInitInfo snsInitInfo) {
                                AppLogger.debug("snsInitInfo : " + snsInitInfo.clientinfo + ", " + snsInitInfo.deviceid);
                                // The same observeOn/subscribeOn pattern runs this request off the
                                // main thread. Both of its callbacks are empty, so the response is
                                // discarded.
                                ApiManager.getServiceFactory()
                                        .createService(LogTagService.class, null)
                                        .applyAdRent("http://api.router.example/wifirent/api/ad_apply_rent", snsInitInfo.deviceid, snsInitInfo.clientinfo, "url")
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(new Action1<BaseResponse>() {
                                            @Override
                                            public void call(BaseResponse baseResponse) {

                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {

                                            }
                                        });
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                AppLogger.debug("throwable");
                            }
                        });
            }
        });
        addButton("测试prepare接口", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subscribes to the prepare call on io. Both callbacks are empty, so the request
                // is fired and its outcome is seen only in any logging done below the API layer.
                requestPrepare()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Action1<BaseResponse>() {
                            @Override
                            public void call(BaseResponse baseResponse) {

                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                            }
                        });
            }
        });
        addButton("发送一个push", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PushUtil.sendPush();
            }
        });

        addButton("是否需要portal", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The result code is mapped to a log line: 0 means no internet, 1 means a portal
                // was detected and 2 means internet is reachable. Any other code logs nothing. The
                // result is observed on the main thread.
                WifiUtils.detectConnectivity()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            switch (result.getCode()) {
                                case 0:
                                    AppLogger.debug("detectWiFiConnectivity 不可连接互联网");
                                    break;
                                case 1:
                                    AppLogger.debug("isWiFiPortal true");
                                    break;
                                case 2:
                                    AppLogger.debug("detectWiFiConnectivity 可连接互联网");
                                    break;
                            }
                        }, t -> {
                            // A failed detection is logged the same way as code 0, followed by the
                            // exception message.
                            AppLogger.debug("detectWiFiConnectivity 不可连接互联网");
                            AppLogger.info("detectWiFiConnectivity exception : " + t.getMessage());
                        });
            }
        });

        addButton("打开1", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // It first tries the Settings app's Wi-Fi component by explicit class name. If
                    // that start throws, for example because the component is missing, it falls
                    // back to the generic ACTION_WIFI_SETTINGS intent. NEW_TASK is set on both.
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    e.printStackTrace();
                }
            }
        });

        addButton("下单-微信支付", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates an order with a fixed device id, token and product key. On error it logs
                // the code and message and shows a toast. On success it hands the returned
                // OrderInfo to the payment SDK.
                ApiRequests.createOrder(
                        "DEVICE_ID_PLACEHOLDER",
                        "TOKEN_PLACEHOLDER",
                        "wr_60_min", new ApiCallbacks.Callback<Order.OrderInfo>() {
                            @Override
                            public void onError(ApiError error) {
                                Log.e("tag#", "code: " + error.getCode() + " msg: " + error.getMessage());
                                ToastUtil.show("下单失败");
                            }

                            @Override
                            public void onSuccess(final Order.OrderInfo orderInfo) {

                                // The API object is created and registered with the app id before
                                // any request is built. The Runnable then reuses this registered
                                // instance.
                                final IWXAPI api = WXAPIFactory.createWXAPI(QuickDevelopActivity.this, null);

                                api.registerApp("WECHAT_APP_ID_PLACEHOLDER");

                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each field of the pay request except appId and
                                        // packageValue is copied from the server's OrderInfo, so
                                        // the signature in sign must match those exact values.
                                        PayReq request = new PayReq();

                                        request.appId = "WECHAT_APP_ID_PLACEHOLDER";
                                        request.partnerId = orderInfo.partnerid;
                                        request.prepayId = orderInfo.prepayid;

                                        request.packageValue = "Sign=WXPay";

                                        request.nonceStr = orderInfo.noncestr;
                                        request.timeStamp = orderInfo.timestamp;

                                        request.sign = orderInfo.sign;
                                        api.sendReq(request);

                                        // 发完支付请求后发送订单事件
                                        EventBus.getDefault().postSticky(new OrderEvent(orderInfo.orderId));
                                    }
                                };

                                // The pay request and the sticky OrderEvent are sent from a new
                                // background thread. Because the event is sticky, a subscriber
                                // that registers later still gets the orderId.
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            }
                        });
            }
        });

        addButton("测试dialog", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clock's parity picks one of two loading messages. For example, a timestamp
                // ending in 4 shows the first message and one ending in 7 shows the second.
                if (System.currentTimeMillis() % 2 == 0) {
                    showLoadingDialog("登录中");
                } else {
                    showLoadingDialog("登录失败\n示例账号登录异常");
                }
            }
        });

        addButton("获取系统信息", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three permissions are requested in one batch and share the same rationale
                // string resources. onGranted runs only after the helper reports the batch
                // granted, and a permanent denial sends the user to the app settings.
                PermissionHelper permissionHelper = new PermissionHelper(QuickDevelopActivity.this);
                permissionHelper
                        .addPermission(Manifest.permission.READ_PHONE_STATE, R.string.permission_fine_location, R.string.permission_fine_location)
                        .addPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_fine_location, R.string.permission_fine_location)
                        .addPermission(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_fine_location, R.string.permission_fine_location)
                        .setCallback(new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // getSubscriberId returns an empty string instead of null, so this
                                // log line never prints the word null for the IMSI.
                                AppLogger.info("test@ IMSI: " + getSubscriberId(QuickDevelopActivity.this));

                                final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                                AppLogger.info("test@ SN: " + telephonyManager.getSimSerialNumber());

                                // Any listener from an earlier click is unregistered before it is
                                // replaced, so at most one listener receives updates.
                                if (phoneStateListener != null) {
                                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                                }
                                phoneStateListener = new PhoneStateListener() {
                                    @Override
                                    public void onCellInfoChanged(List<CellInfo> cellInfo) {
                                        super.onCellInfoChanged(cellInfo);
                                    }

                                    @Override
                                    public void onCellLocationChanged(CellLocation location) {
                                        super.onCellLocationChanged(location);
                                        // The branch follows the device's phone type, and the
                                        // instanceof checks guard the casts. A location whose
                                        // class does not match its phone type is ignored.
                                        int phoneType = telephonyManager.getPhoneType();
                                        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                                            if (location instanceof GsmCellLocation) {
                                                GsmCellLocation cellLocation = (GsmCellLocation) location;
                                                int cid = cellLocation.getCid();
                                                // GSM cells are logged only when cid is positive and
                                                // not 65535. For example, a cid of 0 or -1 logs
                                                // nothing.
                                                if (cid > 0 && cid != 65535) {
                                                    AppLogger.info("test@ GSM-CID: " + cid + " LAC: " + cellLocation.getLac());
                                                }
                                            }
                                        } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                                            if (location instanceof CdmaCellLocation) {
                                                CdmaCellLocation cellLocation = (CdmaCellLocation) location;
                                                AppLogger.info("test@ CDMA-CID: " + cellLocation.getBaseStationId() + " sysid: " + cellLocation.getSystemId());
                                                AppLogger.info("test@ CDMA-lat: " + cellLocation.getBaseStationLatitude() + " long: " + cellLocation.getBaseStationLongitude());
                                            }
                                        }
                                    }
                                };

                                // The listener is registered for cell location changes only, so
                                // onCellLocationChanged does the logging.
                                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
                            }

                            @Override
                            public void onDenied(String string) {
                                AppLogger.info("test@ mmp!!!!" + string);
                            }

                            @Override
                            public void onPermanentlyDenied() {
                                PermissionHelper.openSettings(QuickDevelopActivity.this);
                            }
                        });
                permissionHelper.request();
            }
        });

        addActivityButton("打开绑定WiFi页面", BindWiFiActivity.class);

        addButton("1、输入密码", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 1 saves the typed password and the current SSID and BSSID. It then scans
                // the saved configurations for that SSID and records its networkId for steps 3 and
                // 4.
                ToastUtil.show(editText.getText().toString());

                password = editText.getText().toString();

                // It stops if Wi-Fi is not connected or the password is empty or shorter than 8
                // characters. A 7-character entry shows the error toast, and ssid and bssid stay
                // unchanged.
                if (!WifiUtils.isWifiConnected(context)) {
                    ToastUtil.show("先连接WiFi");
                    return;
                } else if (TextUtils.isEmpty(password) || password.length() < 8) {
                    ToastUtil.show("输入的密码有误");
                    return;
                }

                ssid = WifiUtils.getCurrentSsid(context);
                bssid = WifiUtils.getCurrentBssid(context);

                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
                AppLogger.debug("size = " + wifiConfigurations.size());

                for (int i = 0; i < wifiConfigurations.size(); i++) {
                    WifiConfiguration net = wifiConfigurations.get(i);
                    AppLogger.debug(net.SSID + ", " + net.BSSID + ", " + net.networkId);
                    // Saved configurations store SSIDs in double quotes, so the SSID Home is
                    // matched as "Home". If more than one entry matches, the last one wins. If
                    // none matches, networkId keeps its earlier value, which starts at 0.
                    if (net.SSID.equals("\"" + ssid + "\"")) {
                        networkId = net.networkId;
                    }
                }
            }
        });

        addButton("2、去设置忘记WiFi", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the Settings Wi-Fi page so the user can forget the network recorded in
                // step 1 by hand.
                intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
                startActivity(intent);
            }
        });

        addButton("3、验证WiFi是否被忘记", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;

                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
                AppLogger.debug("size = " + wifiConfigurations.size());

                boolean isExist = false;

                for (int i = 0; i < wifiConfigurations.size(); i++) {
                    WifiConfiguration net = wifiConfigurations.get(i);
                    AppLogger.debug(net.SSID + ", " + net.BSSID + ", " + net.networkId);
                    // The network counts as present only when both the quoted SSID and the
                    // networkId from step 1 match, so a network re-saved with a new id is reported
                    // as forgotten.
                    if (net.SSID.equals("\"" + ssid + "\"")
                            && net.networkId == networkId) {
                        isExist = true;
                        AppLogger.debug("isExist num = " + i);
                    }
                }

                // The verdict is appended to the current label, so labels build up over clicks.
                // For example, two clicks give "3、验证WiFi是否被忘记 已忘记 已忘记".
                button.setText(String.format("%s %s", button.getText().toString(), !isExist ? "已忘记" : "没忘记"));
            }
        });

        addButton("4、验证WiFi密码是否正确", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connector uses the application context, so its callbacks do not depend on
                // this activity's context. Both callbacks dismiss the progress shown below before
                // showing their toast.
                WifiConnector wifiConnector = new WifiConnector(ChainApplication.appContext, new WifiConnector.ConnectCallback() {
                    @Override
                    public void onConnected() {
                        dismissProgress();
                        ToastUtil.show("连接成功 " + ssid, false);
                    }

                    @Override
                    public void onPasswordError() {
                        dismissProgress();
                        ToastUtil.show("连接失败，输入的密码有误", false);
                    }
                });

                // Step 4 needs the ssid saved in step 1. Without it, the method returns before
                // showProgress, so no progress dialog is left open.
                if (TextUtils.isEmpty(ssid)) {
                    ToastUtil.show("ssid为空，先执行第一步");
                    return;
                }

                showProgress();

                password = editText.getText().toString();
                // The typed password is added as a new network for the saved SSID, and the
                // connector is then asked to join that new netId. The id recorded in step 1 is not
                // used here.
                int netId = WifiUtils.addWifiNetwork(context, ssid, password);
                AppLogger.debug("networkId = " + netId);
                wifiConnector.connect(netId, ssid);
            }
        });
    }

    public String getSubscriberId(Context context) {
        // It starts from an empty string, so a null from the telephony service or any exception,
        // such as a missing permission, both lead to "" instead of a null return.
        String subscriberId = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = manager.getSubscriberId();
            if (subscriberId == null) {
                subscriberId = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subscriberId;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards every permission result to a new PermissionHelper, whose static
        // onRequestPermissionsResult dispatch is expected to reach the callback set on the
        // requesting helper.
        new PermissionHelper(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The network callback is removed on pause, matching its registration in onResume, so
        // callbacks stop while the screen is not in the foreground. Both calls run only on API 21
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WifiUtils.unregisterNetworkCallback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WifiUtils.registerNetworkCallback();
        }
    }
}
