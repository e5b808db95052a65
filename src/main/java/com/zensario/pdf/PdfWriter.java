package com.zensario.pdf;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes the bytes of a PDF file to an output stream and counts them, so that the cross-reference
 * table can record the offset of every object.
 */
public final class PdfWriter implements Closeable {

    private final OutputStream output;
    /**
     * Offsets count from the first byte written through this writer.
     */
    private int size;

    public PdfWriter(OutputStream output) {
        this.output = output;
    }

    /** Number of bytes written so far: the offset of the next byte. */
    public int size() {
        return size;
    }

    public void write(byte[] bytes) throws IOException {
        output.write(bytes);
        // Counted only after the write returns, so a write that throws leaves the count unchanged.
        size += bytes.length;
    }

    /** Writes the text as it is; characters above 0xFF are not expected here. */
    public void writeText(String text) throws IOException {
        write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void writeLine(String line) throws IOException {
        writeText(line + "\n");
    }

    public void writeFormatted(String format, Object... values) throws IOException {
        // Locale.ENGLISH keeps the dot as decimal separator, e.g. "%.2f" of 1.5 gives "1.50",
        // never "1,50".
        writeLine(String.format(Locale.ENGLISH, format, values));
    }

    public void writeInt(int value) throws IOException {
        writeLine(Integer.toString(value));
    }

    @Override
    public void close() throws IOException {
        output.flush();
        output.close();
    }
}
