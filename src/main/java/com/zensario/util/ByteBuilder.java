/*
 * Collects bytes in a growable array that callers fill through the write methods and read back
 * with toByteArray. Before each write, the needed size is checked against the buffer. When it
 * would not fit, the buffer is reallocated to the larger of double its length or the exact size
 * needed. The count field always marks the end of the written data.
 */
package com.zensario.util;

import java.util.Arrays;

public final class ByteBuilder {
    private byte[] buffer;
    /**
     * Number of bytes written so far; positions at or beyond it hold zero bytes from allocation or
     * Arrays.copyOf padding.
     */
    private int count;

    public ByteBuilder() {
        this(1024);
    }

    /**
     * A capacity of zero is allowed, and the first write then grows the buffer to exactly the size
     * written, because doubling zero stays zero.
     */
    public ByteBuilder(int initialCapacity) {
        this.buffer = new byte[initialCapacity];
    }

    public final void writeByte(byte b) {
        this.writeByte((int)b);
    }

    public final void writeBytes(byte[] byteArray) {
        int newCount = this.count + byteArray.length;
        if (newCount > this.buffer.length) {
            // Growth example: a 1024-byte buffer holding 1000 bytes that receives 100 more grows
            // to max(2048, 1100) = 2048, while a 3000-byte write into it grows to exactly 4000.
            this.buffer = Arrays.copyOf(this.buffer, Math.max(this.buffer.length << 1, newCount));
        }

        System.arraycopy(byteArray, 0, this.buffer, this.count, byteArray.length);
        this.count = newCount;
    }

    public final void writeBackslash(char elementContinuation) {
        this.writeByte(92);
    }

    private void writeByte(int i) {
        int newcount = this.count + 1;
        if (newcount > this.buffer.length) {
            this.buffer = Arrays.copyOf(this.buffer, Math.max(this.buffer.length << 1, newcount));
        }

        this.buffer[this.count] = (byte)i;
        this.count = newcount;
    }

    public final void writeString(String string) {
        if (string != null) {
            // keeps only the low byte of each char
            int length = string.length();
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = (byte) string.charAt(i);
            }
            this.writeBytes(bytes);
        }

    }

    public final byte[] toByteArray() {
        // Returns a trimmed copy of the written bytes, except when the buffer is exactly full, in
        // which case the buffer array itself is returned.
        return this.count == this.buffer.length ? this.buffer : Arrays.copyOf(this.buffer, this.count);
    }

    public final boolean isAllZero() {
        if (this.buffer == null) {
            return true;
        } else {
            byte[] bytes = this.buffer;
            int length = bytes.length;

            for(int i = 0; i < length; ++i) {
                byte b = bytes[i];
                if (b != 0) {
                    return false;
                }
            }

            return true;
        }
    }
}
