/*
 * Stream helpers: closing without raising, and writing a directory tree into an open zip stream
 * entry by entry. The recursion carries the path prefix down each level.
 */
package com.xiaomi.wifichain.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IoUtils {
    /**
     * Swallows the close failure, so it can sit in finally blocks where another exception may
     * already be leaving.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Adds the files of the directory that the filter accepts, and those of its subdirectories,
     * under their paths below prefix (null for the archive's root).
     */
    public static void zip(ZipOutputStream out, File dir, String prefix, FileFilter filter) throws IOException {
        // listFiles gives null when dir is not a directory or cannot be read, and this branch then
        // adds no entries.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // For prefix "logs" and file "a.txt", the entry name is "logs/a.txt".
            String name = prefix == null ? file.getName() : prefix + "/" + file.getName();
            if (file.isDirectory()) {
                // Subdirectories are always walked whatever the filter, which only picks files;
                // empty directories add no entry.
                zip(out, file, name, filter);
            } else if (filter == null || filter.accept(file)) {
                out.putNextEntry(new ZipEntry(name));
                FileInputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    // The input is closed even when a write throws.
                    closeQuietly(in);
                }
                out.closeEntry();
            }
        }
    }
}
