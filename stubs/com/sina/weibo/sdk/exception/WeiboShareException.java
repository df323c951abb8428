/*
 * Stand-in for the Weibo share SDK (the Weibo app is a host that is not here): the SDK's error,
 * unchecked as its callers expect.
 */
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends RuntimeException {
    public WeiboShareException(String message) {
        super(message);
    }
}
