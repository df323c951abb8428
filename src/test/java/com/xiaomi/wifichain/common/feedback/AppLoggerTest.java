package com.xiaomi.wifichain.common.feedback;

import static org.junit.Assert.assertTrue;

import com.xiaomi.wifichain.storage.StoragePaths;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
    @Test
    public void writesTheLogFileUnderTheLogDir() throws Exception {
        AppLogger.init(StoragePaths.getLogDir());
        AppLogger.info("logger test line");
        File log = new File(StoragePaths.getLogDir(), "log.txt");
        assertTrue(log.exists());
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("logger test line"));
    }
}
