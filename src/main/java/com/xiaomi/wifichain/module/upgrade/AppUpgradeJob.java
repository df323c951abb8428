/*
 * Downloads a file from a URL into a local file on a job thread and reports its progress, success
 * or failure as AppUpgradeEvent posts on the default EventBus. onQueued marks the job as running
 * and posts 0% progress before any byte is read. execute then streams the body into the file and
 * posts each new whole percent below 100. It posts success with 100 only after the output is
 * closed. On any IOException it deletes the partial file and posts failure. The running flag stays
 * true from queueing until execute's finally block.
 */
package com.xiaomi.wifichain.module.upgrade;

import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.util.IoUtils;
import com.xiaomi.wifichain.common.util.job.Job;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new package on the JobManager thread and posts its progress and result as
 * AppUpgradeEvent.
 */
public class AppUpgradeJob implements Job {

    public static class AppUpgradeEvent {
        public static final int STATE_PROGRESS = 0;
        public static final int STATE_SUCCESS = 1;
        public static final int STATE_FAILED = 2;

        public final int state;
        /**
         * 0 to 100.
         */
        public final int progress;
        /**
         * The target file is the same object for every event of one job, so a listener can match
         * events to its download by it.
         */
        public final File file;

        public AppUpgradeEvent(int state, int progress, File file) {
            this.state = state;
            this.progress = progress;
            this.file = file;
        }
    }

    private final String url;
    private final File file;
    /**
     * Volatile, because isRunning may be read on a thread other than the one where execute clears
     * the flag.
     */
    private volatile boolean running;

    public AppUpgradeJob(String url, File file) {
        this.url = url;
        this.file = file;
    }

    @Override
    public void onQueued() {
        running = true;
        EventBus.getDefault().post(new AppUpgradeEvent(AppUpgradeEvent.STATE_PROGRESS, 0, file));
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public void execute() {
        InputStream in = null;
        OutputStream out = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength gives -1 when the length is unknown, so progress stays 0 and no
            // progress events follow.
            long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            in = connection.getInputStream();
            out = new FileOutputStream(file, false);
            byte[] buf = new byte[8192];
            long done = 0;
            int posted = 0;
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
                done += count;
                // done is a long, so done * 100 cannot overflow; for example, 20,000 of 2,000,000
                // bytes gives 1.
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                // Posts only when the percent rises and stays below 100, so 100 is reported only
                // by the success event.
                if (progress > posted && progress < 100) {
                    posted = progress;
                    EventBus.getDefault().post(new AppUpgradeEvent(AppUpgradeEvent.STATE_PROGRESS, progress, file));
                }
            }
            out.close();
            EventBus.getDefault().post(new AppUpgradeEvent(AppUpgradeEvent.STATE_SUCCESS, 100, file));
        } catch (IOException e) {
            AppLogger.error("upgrade download failed", e);
            // Removes the partial file, so a failed download leaves nothing behind under that
            // name.
            file.delete();
            EventBus.getDefault().post(new AppUpgradeEvent(AppUpgradeEvent.STATE_FAILED, 0, file));
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            // Cleared whether the download succeeds or fails.
            running = false;
        }
    }
}
