/*
 * Compresses a byte array with Deflate into zlib format, the encoding PDF's FlateDecode expects,
 * through one shared enum instance.
 */
package com.zensario.pdf.syntax.filter;

import com.zensario.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public enum Filter {

    INSTANCE;

    public final byte[] filter(byte[] input) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        OutputStream outputStream = new DeflaterOutputStream(byteArrayOutputStream);

        try {
            outputStream.write(input);
        } finally {
            // Closing finishes the deflater and flushes its last block, which must happen before
            // the buffer is read.
            AppUtils.textHelper.closeQuietly(outputStream);
        }

        return byteArrayOutputStream.toByteArray();
    }
}
