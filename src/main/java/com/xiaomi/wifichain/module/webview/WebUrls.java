package com.xiaomi.wifichain.module.webview;

/**
 * The pages of the app's own web host that the app opens in CommonWebActivity.
 */
public class WebUrls {
    public static final String HOST = "https://web.wifichain.com";

    /** 米粒记录 */
    public static final String RECORD = HOST + "/record";
    /** 兑换 */
    public static final String EXCHANGE = HOST + "/exchange";
    /** 米粒攻略 */
    public static final String GUIDE = HOST + "/guide";
    public static final String COIN_RECORD_URL = HOST + "/coinRecord";
    public static final String MY_EXCHANGE_URL = HOST + "/myExchange";
    /** 用户协议 */
    public static final String FIRST_CONFIRM_URL = HOST + "/agreement";
    /** 隐私政策 */
    public static final String SECOND_CONFIRM_URL = HOST + "/privacy";
    public static final String PROTOCOL_URL = HOST + "/protocol";
}
