/*
 * Contract for work JobManager runs: queued notice, running and immediate flags, execute.
 */
package com.xiaomi.wifichain.common.util.job;

public interface Job {
    public void onQueued();
    public boolean isRunning();
    public boolean isImmediate();
    public void execute();
}
