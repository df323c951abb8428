package com.xiaomi.wifichain.base;

import android.support.v4.content.FileProvider;

import com.bumptech.glide.Glide;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.wifichain.common.api.ApiManager;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.util.job.JobManager;

import java.lang.reflect.Field;
import java.util.Map;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

/**
 * Robolectric runs this in place of the manifest's ChainApplication ("Test" + its name). The JVM
 * keeps the statics of the test before, so each start first forgets them, as a new process would.
 */
public class TestChainApplication extends ChainApplication {
    @Override
    public void onCreate() {
        forgetProcess();
        super.onCreate();
    }

    /**
     * Starts the app again in the same test, as after a restart: stored data stays.
     */
    public static void restart() {
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void forgetProcess() {
        try {
            clear(ApiManager.class, "instance");
            clear(ApiManager.class, "serviceFactory");
            clear(LoginManager.class, "instance");
            clear(MiAccountManager.class, "instance");
            // its thread and jobs are the last test's
            clear(JobManager.class, "instance");
            BaseActivity2.resetStatics();
            // each test has its own storage directories, FileProvider caches an authority's roots
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            // its main-thread poster may still wait for a message dropped with the last test's looper
            clear(EventBus.class, "defaultInstance");
            // so may Glide's engine: a load whose result went with it never ends, and a new
            // request for the same image joins that load
            clear(Glide.class, "glide");
            loggedIn = false;
            // a click's re-enable runnable is dropped with the last test's looper
            Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
            clicks.setAccessible(true);
            clicks.set(null, true);
            // the log file is opened again in this test's storage
            LoggerContext logContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            logContext.reset();
            new ContextInitializer(logContext).autoConfig();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
