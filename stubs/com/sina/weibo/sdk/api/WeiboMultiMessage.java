/*
 * Stand-in for the Weibo share SDK: a share of text and picture together.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
