package com.zensario.util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Random-access, big-endian reading of a binary file (font files). A file of up to
 * {@link #CACHE_LIMIT} bytes is read into memory once ("cached"): such a stream may be shared and
 * is rewound rather than closed. A larger file is read through a {@link RandomAccessFile}, which
 * is opened again (at the same place) when the stream is read after {@link #close()}.
 * Reading past the end throws {@link EOFException}.
 */
public final class RandomAccessStream implements Closeable {

    /** Files up to this size are held in memory. */
    private static final long CACHE_LIMIT = 32L * 1024 * 1024;

    private final File file;
    private final byte[] data;
    /** The open file of a stream that is not cached; null after close until the next read. */
    private RandomAccessFile raf;
    /** Where a closed, uncached stream stood, so a read after close goes on from there. */
    private long closedAt;
    private int position;

    public RandomAccessStream(File file) {
        this.file = file;
        try {
            // File.length() is 0 for a missing file, so such a file takes this branch, and
            // readAllBytes fails with the message below.
            if (file.length() <= CACHE_LIMIT) {
                this.data = Files.readAllBytes(file.toPath());
                this.raf = null;
            } else {
                this.data = null;
                this.raf = new RandomAccessFile(file, "r");
            }
        } catch (IOException e) {
            throw new RuntimeException(file + " cannot be read", e);
        }
    }

    public final File getFile() {
        return file;
    }

    /** Whether the content is held in memory (the stream may then be shared, and is not closed). */
    public final boolean isCached() {
        return data != null;
    }

    /** Moves back to the start; a failure is rethrown unchecked. */
    public final void rewind() {
        try {
            seek(0L);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public final void seek(long offset) throws IOException {
        if (data != null) {
            // Cached content is at most CACHE_LIMIT bytes, so an in-range offset fits an int.
            // Seeking past the end is allowed; the next read throws EOFException.
            position = (int) offset;
        } else {
            file().seek(offset);
        }
    }

    public final int getPosition() throws IOException {
        if (data != null) {
            return position;
        }
        return (int) file().getFilePointer();
    }

    public final void skip(int count) throws IOException {
        seek((long) getPosition() + count);
    }

    private int read() throws IOException {
        if (data != null) {
            if (position >= data.length) {
                throw new EOFException(file.getName());
            }
            // The mask maps the signed byte to 0..255. Without it, bytes 0x80 and above would come
            // back negative and spill sign bits into the multi-byte reads.
            return data[position++] & 0xFF;
        }
        int value = file().read();
        // RandomAccessFile.read returns -1 at end of file rather than throwing, so the uncached
        // path raises EOFException like the cached one.
        if (value < 0) {
            throw new EOFException(file.getName());
        }
        return value;
    }

    public final void readFully(byte[] buffer) throws IOException {
        if (data != null) {
            // The check comes before the copy, so a short read leaves position unchanged.
            if (position + buffer.length > data.length) {
                throw new EOFException(file.getName());
            }
            System.arraycopy(data, position, buffer, 0, buffer.length);
            position += buffer.length;
        } else {
            file().readFully(buffer);
        }
    }

    public final byte readByte() throws IOException {
        return (byte) read();
    }

    public final int readUnsignedByte() throws IOException {
        return read();
    }

    public final short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public final int readUnsignedShort() throws IOException {
        // Java evaluates operands left to right, so the first byte is the high byte. For example,
        // 0x01 0x02 gives 258.
        return (read() << 8) | read();
    }

    public final int readInt() throws IOException {
        return (read() << 24) | (read() << 16) | (read() << 8) | read();
    }

    public final long readLong() throws IOException {
        // The low half is masked so its sign bit does not fill the upper 32 bits.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    /** An unsigned 32-bit value. */
    public final long readUInt32() throws IOException {
        // Bytes FF FF FF FF give 4294967295 here, where readInt gives -1.
        return readInt() & 0xFFFFFFFFL;
    }

    /** A CFF offset of offSize (1 to 4) bytes. */
    public final int readOffset(int offSize) throws IOException {
        int value = 0;
        for (int i = 0; i < offSize; i++) {
            value = (value << 8) | read();
        }
        return value;
    }

    /** length bytes as ISO-8859-1 text (table tags, PostScript names). */
    public final String readString(int length) throws IOException {
        byte[] bytes = new byte[length];
        readFully(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** length bytes as UTF-16BE text (Windows and Unicode name records). */
    public final String readUnicodeString(int length) throws IOException {
        byte[] bytes = new byte[length];
        readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_16BE);
    }

    private RandomAccessFile file() throws IOException {
        if (raf == null) {
            raf = new RandomAccessFile(file, "r");
            // Only an uncached stream gets here with raf null, and only after close(). closedAt
            // holds where it stood, so reading continues from there.
            raf.seek(closedAt);
        }
        return raf;
    }

    @Override
    public final void close() throws IOException {
        // A cached stream has no open file, so closing does nothing, and it can still be rewound
        // and shared.
        if (raf != null) {
            closedAt = raf.getFilePointer();
            raf.close();
            raf = null;
        }
    }
}
