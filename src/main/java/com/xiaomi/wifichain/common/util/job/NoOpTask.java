/*
 * A Job that does nothing: never immediate and never running, so JobManager queues it, runs it
 * once and moves on.
 */
package com.xiaomi.wifichain.common.util.job;

public class NoOpTask implements Job {

    @Override
    public void onQueued() {

    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public void execute() {

    }
}
