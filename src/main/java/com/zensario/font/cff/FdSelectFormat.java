/*
 * Common base type for the two FDSelect layouts that FdSelect reads.
 */
package com.zensario.font.cff;

abstract class FdSelectFormat {

    private FdSelectFormat() {
    }

    FdSelectFormat(byte unused) {
        this();
    }
}
