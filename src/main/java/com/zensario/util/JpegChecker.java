/*
 * Reports whether a file starts with a fixed three-byte signature followed by one of two accepted
 * marker bytes, reading at most four bytes.
 */
package com.zensario.util;

import java.io.File;
import java.io.FileInputStream;

public final class JpegChecker {
    public static boolean isJpeg(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            if (0xFF != in.read()) {
                return false;
            }
            if (0xD8 != in.read()) {
                return false;
            }
            if (0xFF != in.read()) {
                return false;
            }

            int marker = in.read();
            // A file shorter than four bytes fails, because read returns -1 at the end of the
            // stream.
            return 0xE0 == marker || 0xE1 == marker;

        } catch (Exception e) {
            // an unreadable file is treated as not a JPEG
        } finally {
            FileIoUtils.closeQuietly(in);
        }
        return false;
    }

}
