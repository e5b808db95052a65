/*
 * Hashes a file's contents with the digest algorithm named by the given Algorithm and returns the
 * digest as hex text through AppUtils.bytesToHex.
 */
package com.zensario.util;

import com.zensario.base.tool.security.Algorithm;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public final class FileDigest {
    public static String computeDigest(File file, Algorithm algorithm) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm.get());

            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] byteArray = new byte[1024];
                int bytesCount;

                // Reads in 1024-byte chunks so a large file is never loaded whole; any algorithm
                // lookup or read failure is rethrown as an unchecked exception.
                while ((bytesCount = fis.read(byteArray)) != -1) {
                    messageDigest.update(byteArray, 0, bytesCount);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return AppUtils.bytesToHex(messageDigest.digest());
    }

}
