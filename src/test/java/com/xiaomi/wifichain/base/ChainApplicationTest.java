/*
 * Checks what the application's start leaves behind when Robolectric runs TestChainApplication. It
 * covers the app context, the API manager and its factory, a signed-out login, the crash handler
 * as default handler, the push manager, ChainApplication.post, and the log file.
 */
package com.xiaomi.wifichain.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xiaomi.wifichain.common.api.ApiManager;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.app.CrashHandler;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.storage.StoragePaths;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChainApplicationTest {
    @Test
    public void startSetsUpLogApiCrashHandlerPushPoolAndStatistics() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), ChainApplication.appContext);
        assertNotNull(ApiManager.getInstance());
        assertNotNull(ApiManager.getServiceFactory());
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertNotNull(ChainApplication.pushManager);
        CountDownLatch ran = new CountDownLatch(1);
        // await returns false if the latch is not counted down within 5 s, which fails the test.
        ChainApplication.post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        AppLogger.info("start test line");
        // The log file sits in this test's log directory. It must hold both the line just logged
        // and the statistics initialization line written at start.
        String log = new String(Files.readAllBytes(new File(StoragePaths.getLogDir(), "log.txt").toPath()), "UTF-8");
        assertTrue(log.contains("start test line"));
        assertTrue(log.contains("MiStat - initialize"));
    }
}
