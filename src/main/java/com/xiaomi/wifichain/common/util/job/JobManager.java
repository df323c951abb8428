/*
 * Runs jobs one at a time on a HandlerThread that is started on demand and quit after a minute
 * idle. Non-immediate jobs go into a bounded queue; message 1 polls every 200 ms, starting the
 * next job only when the current one no longer reports running. When the queue is empty and no
 * recorded job is running, message 2 is scheduled for 60 s later to quit the thread, and any
 * scheduleCheck before then cancels it. Immediate jobs run on the caller's thread inside enqueue.
 * Every enqueued job is kept in tasks with its id.
 */
package com.xiaomi.wifichain.common.util.job;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

public class JobManager {
    private static JobManager instance;

    /**
     * Created on first use; synchronized so concurrent first calls get the same instance.
     */
    public static synchronized JobManager getInstance() {
        if (instance == null) {
            instance = new JobManager();
        }
        return instance;
    }

    /**
     * Ids start at 1, since enqueue increments before use.
     */
    static long nextId = 0;

    /**
     * Holds at most 30 waiting jobs; offer fails when it is full, and such a job is recorded in
     * tasks but never polled.
     */
    ArrayBlockingQueue<Job> pendingTasks = new ArrayBlockingQueue<>(30);

    protected HandlerThread thread;
    protected Handler handler;

    /**
     * Filled by enqueue and not emptied by this class; the idle check scans all of it, and any job
     * here still running keeps the poll going.
     */
    HashMap<Long, Job> tasks = new HashMap<>(30);

    /**
     * Written only on the handler thread, by the poll.
     */
    protected Job currentTask;

    /**
     * Clearing thread lets the next scheduleCheck start a fresh one. A poll that scheduleCheck
     * queued after this release was sent keeps the thread.
     */
    private synchronized void release(){
        // A pending poll means work arrived after message 2 was sent, so the thread is kept.
        if (handler.hasMessages(1)) {
            return;
        }
        // Drops any queued messages before quitting the looper.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        thread.quit();
        thread = null;
    }

    public synchronized long enqueue(Job job) {
        nextId++;
        if (job.isImmediate()) {
            // execute now!
            job.onQueued();
            job.execute();
        } else {
            pendingTasks.offer(job);
            job.onQueued();

            scheduleCheck();
        }
        // Immediate and queued jobs alike are recorded under the new id.
        tasks.put(nextId, job);
        return nextId;
    }

    public synchronized void cancelScheduledCheck(){
        // Stops only the pending poll; a pending release stays, and with no handler this does
        // nothing.
        if(handler != null){
            handler.removeMessages(1);
        }

    }

    public synchronized void scheduleCheck() {
        // Null before the first call and after each release, so a new thread and handler are made.
        if (thread == null) {
            thread = new HandlerThread("JobManager");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            // Only one queued job runs at a time; a running one is checked again
                            // after 200 ms.
                            if (currentTask != null && currentTask.isRunning()) {
                                handler.sendEmptyMessageDelayed(1, 200);
                                break;
                            }
                            currentTask = pendingTasks.poll();
                            if (currentTask != null) {
                                // execute runs on the handler thread, so a blocking job delays
                                // every later message.
                                currentTask.execute();
                                handler.sendEmptyMessageDelayed(1, 200);
                            } else {
                                boolean isRunning = false;
                                // tasks is a plain HashMap that enqueue changes from other
                                // threads, so it is read under the same lock.
                                synchronized (JobManager.this) {
                                    for(Job t : tasks.values()){
                                        if(t.isRunning()){
                                            isRunning = true;
                                            break;
                                        }
                                    }
                                }
                                if(isRunning) {
                                    handler.sendEmptyMessageDelayed(1, 200);
                                }else{
                                    handler.removeMessages(1);
                                    // Idle: release after 60 s unless scheduleCheck removes
                                    // message 2 first.
                                    handler.sendEmptyMessageDelayed(2, 60000);
                                }
                            }
                            break;
                        case 2:
                            release();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        // Avoids stacking several polls when scheduleCheck is called repeatedly.
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(1, 200);
        }

        // New work cancels any pending release.
        handler.removeMessages(2);
    }
}
