package com.xiaomi.wifichain.wifi.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * @Synopsis Thread that prepares a {@link android.os.Looper} and runs a
 * {@link android.os.Handler} on it.
 */
public class LooperThread extends Thread {
    Class<? extends Handler> handlerClass;
    Handler handler;
    Looper looper;
    int tid;
    volatile boolean ready = false;
    // Priority of the looper thread. Applied before the looper is started.
    int priority = Process.THREAD_PRIORITY_DEFAULT;

    /**
     * @Synopsis Constructor.
     * @param name The name of the Thread.
     * @param handlerClass Handler class stored by this thread.
     */
    public LooperThread(String name, Class<? extends Handler> handlerClass) {
        super(name);
        this.handlerClass = handlerClass;
    }

    /**
     * Blocks until run() publishes the looper. Returns null if the thread was never started, or
     * the latest looper value once the thread has died. Interrupts are logged and waiting
     * continues.
     */
    private Looper waitForLooper() {
        if (!isAlive()) return null;
        synchronized(this) {
            // Checking isAlive stops the wait once the thread has ended without a looper.
            while (isAlive() && looper == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return looper;
    }

    /**
     * @Synopsis Returns the Handler handling messages in the Looper.
     *
     * @return Handler handling messages in the Looper.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Waits until the LooperThread's handler can be used.
     */
    public void awaitReady() {
        // Unlike waitForLooper there is no isAlive check here, so a call before start() waits
        // until run() reaches markReady. Interrupts are logged and ignored.
        synchronized(this) {
            while (!ready) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Marks the thread as ready and wakes up all waiting threads.
    protected void markReady() {
        synchronized(this) {
            ready = true;
            notifyAll();
        }
    }

    /**
     * @Synopsis Quits the Looper for the LooperThread if it has been started.
     *
     * @return  False if the thread is not running.
     */
    public boolean quit() {
        // May block until the thread has prepared its looper.
        Looper looper = waitForLooper();
        if (looper != null) {
            looper.quit();
            return true;
        }
        return false;
    }

    public void run() {
        tid = Process.myTid();
        Looper.prepare();
        // The looper is published under the lock so that waitForLooper, waiting on the same
        // monitor, wakes up and sees it.
        synchronized(this) {
            looper = Looper.myLooper();
            notifyAll();
        }
        // Priority is applied on this thread, after prepare and before the loop starts.
        Process.setThreadPriority(priority);
        handler = new WorkerHandler(looper);
        // The handler is assigned before ready is set, so getHandler returns it to anyone who has
        // passed awaitReady.
        markReady();
        Looper.loop();
        // Reached only after the looper quits.
        tid = -1;
    }
}
