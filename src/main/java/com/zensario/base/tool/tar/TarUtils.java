package com.zensario.base.tool.tar;

/**
 * Helpers for parsing tar header fields.
 */
public final class TarUtils {
    /**
      * Parse an octal string from a header buffer.
      * @param buffer The header buffer from which to parse
      * @param offset The offset into the buffer from which to parse
      * @param length The number of header bytes to parse
      * @return The long value of of the octal string
      */
    public static long parseOctal(final byte[] buffer, final int offset, final int length) {
        // Leading spaces and '0' digits are skipped as padding. A NUL byte ends the field, and so
        // does a space once digits have begun.
        long result = 0;
        boolean stillPadding = true;
        final int end = offset + length;
        for (int i = offset; i < end; ++i) {
            if (buffer[i] == 0) {
                break;
            }
            if (buffer[i] == ' ' || buffer[i] == '0') {
                if (stillPadding) {
                    continue;
                }
                if (buffer[i] == ' ') {
                    break;
                }
            }

            stillPadding = false;
            // Each digit shifts in three bits. For example, "0000644 " gives 6*64 + 4*8 + 4 = 420.
            result = (result << 3) + (buffer[i] - '0');
        }

        return result;
    }

    /**
     * Parse an entry name from a header buffer.
     * @param buffer The header buffer from which to parse
     * @param offset The offset into the buffer from which to parse
     * @param length The number of header bytes to parse
     * @return The header's entry name
     */
    public static StringBuilder parseName(final byte[] buffer, final int offset, final int length) {
        // The name stops at the first NUL byte. Each byte becomes one char, with no charset
        // decoding.
        StringBuilder result = new StringBuilder(length);
        final int end = offset + length;
        for (int i = offset; i < end; ++i) {
            if (buffer[i] == 0) {
                break;
            }
            result.append((char) buffer[i]);
        }

        return result;
    }
}
