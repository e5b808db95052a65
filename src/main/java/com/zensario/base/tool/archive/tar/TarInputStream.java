package com.zensario.base.tool.archive.tar;

import com.zensario.base.tool.tar.TarBlockReader;
import com.zensario.base.tool.tar.TarEntry;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a (not compressed) tar archive entry by entry: getNextEntry moves to the next header,
 * copyCurrentEntry writes the current entry's data. GNU long names ("././@LongLink") are resolved.
 */
public final class TarInputStream implements Closeable {

    private static final int BLOCK_SIZE = 512;
    private static final int RECORD_SIZE = 20 * BLOCK_SIZE;

    private final TarBlockReader reader;
    private boolean eof;
    /** Data bytes of the current entry and how many of them were read. */
    private long entrySize;
    private long entryOffset;

    public TarInputStream(InputStream input) {
        this.reader = new TarBlockReader(input, RECORD_SIZE, BLOCK_SIZE);
    }

    /**
     * Skips what is left of the current entry and reads the next header; null at the end of the
     * archive.
     */
    public TarEntry getNextEntry() throws IOException {
        if (eof) {
            return null;
        }
        skipRest();

        TarEntry entry = readHeader();
        if (entry != null && entry.isGnuLongName()) {
            // The long name is the data of this block; the real header follows it.
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            copyCurrentEntry(name);
            entry = readHeader();
            if (entry != null) {
                String longName = new String(name.toByteArray(), StandardCharsets.UTF_8);
                int nul = longName.indexOf('\0');
                entry.setName(nul >= 0 ? longName.substring(0, nul) : longName);
            }
        }
        return entry;
    }

    /** Writes the data of the current entry to the stream. */
    public void copyCurrentEntry(OutputStream out) throws IOException {
        while (entryOffset < entrySize) {
            byte[] block = reader.readBlock();
            if (block == null) {
                throw new IOException("unexpected end of tar archive");
            }
            int length = (int) Math.min(BLOCK_SIZE, entrySize - entryOffset);
            out.write(block, 0, length);
            entryOffset += length;
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    private TarEntry readHeader() throws IOException {
        byte[] header = reader.readBlock();
        if (header == null || reader.isEOFBlock(header)) {
            eof = true;
            entrySize = 0;
            entryOffset = 0;
            return null;
        }
        TarEntry entry = new TarEntry(header);
        entrySize = entry.getSize();
        entryOffset = 0;
        return entry;
    }

    private void skipRest() throws IOException {
        while (entryOffset < entrySize) {
            if (reader.readBlock() == null) {
                throw new IOException("unexpected end of tar archive");
            }
            entryOffset += BLOCK_SIZE;
        }
    }
}
