package com.zensario.base.tool.tar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Reads fixed-size blocks from a tar archive stream, one record at a time.
 */
public final class TarBlockReader {
    /** The input stream to use */
    private InputStream input;

    /** The output stream to use */
    private OutputStream output;

    /** The record buffer */
    private byte[] buffer;

    /** The current block number */
    private int blockIndex;

    /** The number of blocks in a record */
    private int blocksPerRecord;

    /** The record size */
    private int recordSize;

    /** The I/O block size */
    private int blockSize;

    /** The I/O record count */
    private int recordsRead;

    /** End-of-file flag */
    private boolean eofReached;

    /**
     * Constructor for TarBlockReader.
     * @param input The input stream to use
     * @param recordSize The record size to use
     * @param blockSize The block size to use
     */
    public TarBlockReader(final InputStream input, final int recordSize, final int blockSize) {
        this.input = input;
        this.output = null;
        this.eofReached = false;
        this.recordSize = recordSize;
        this.blockSize = blockSize;
        this.blocksPerRecord = recordSize / blockSize;
        this.buffer = new byte[recordSize];

        if (this.input != null) {
            this.recordsRead = -1;
            this.blockIndex = blocksPerRecord;
        } else {
            this.recordsRead = 0;
            this.blockIndex = 0;
        }
    }

    /**
     * Returns true iff the given block consists of zero bytes only, which marks the end of the archive.
     * @param block the block to check
     */
    public boolean isEOFBlock(final byte[] block) {
        for (int i = 0; i < blockSize; ++i) {
            if (block[i] != '\u0000') {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the next Tar archive block. The contents are zero-filled at EOF. If all streams have been consumed, the method returns null.
     */
    public byte[] readBlock() throws IOException {
        if (input == null) {
            throw new IOException("reading from an output buffer");
        } else if (blockIndex >= blocksPerRecord && !readRecord()) {
            return null;
        }

        byte[] result = new byte[blockSize];
        System.arraycopy(buffer, blockIndex * blockSize, result, 0, blockSize);
        blockIndex++;

        return result;
    }

    /**
     * Read a record from the input stream into the buffer.
     * @return false at EOF when no data was read, otherwise true
     * @throws IOException on I/O error
     */
    private boolean readRecord() throws IOException {
        int offset = 0;
        int bytesNeeded = recordSize;

        blockIndex = 0;
        if (input == null) {
            throw new IOException("reading from an output buffer");
        }

        while (bytesNeeded > 0) {
            long input;
            if ((input = this.input.read(buffer, offset, bytesNeeded)) == -1) {
                if (offset == 0) {
                    return false;
                }
                Arrays.fill(buffer, offset, offset + bytesNeeded, (byte) 0);
                break;
            }

            offset += input;
            bytesNeeded -= input;
            if (input != recordSize && eofReached) {
            }
        }

        recordsRead++;
        return true;
    }

    /**
     * Closes the stream.
     * @throws IOException on I/O error
     */
    public void close() throws IOException {
        if (input != null && input != System.in) {
            input.close();
            input = null;
        }
    }
}
