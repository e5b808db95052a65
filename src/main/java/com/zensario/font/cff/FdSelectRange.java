/*
 * Holds one format 3 range: its first glyph and its font DICT number.
 */
package com.zensario.font.cff;

final class FdSelectRange {

    final int first;
    final int fd;

    FdSelectRange(int first, int fd) {
        this.first = first;
        this.fd = fd;
    }
}
