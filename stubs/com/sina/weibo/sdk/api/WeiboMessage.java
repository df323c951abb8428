/*
 * Stand-in for the Weibo share SDK: a share of one content (older Weibo apps).
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
