/*
 * Stand-in for the MiPush SDK's logger interface (com.xiaomi.channel.commonutils.logger): the SDK
 * writes its log lines to the one the app hands to com.xiaomi.mipush.sdk.Logger.setLogger.
 */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void log(String content);

    void log(String content, Throwable t);
}
