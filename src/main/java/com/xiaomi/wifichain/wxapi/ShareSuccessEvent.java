package com.xiaomi.wifichain.wxapi;

/**
 * Posted on EventBus when a share was reported successful.
 */
public class ShareSuccessEvent {
}
