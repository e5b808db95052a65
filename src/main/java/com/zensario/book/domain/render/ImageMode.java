/*
 * Wraps a mode string and tests it by exact, case-sensitive match against reference, clip or
 * other; null or unknown values match none of them.
 */
package com.zensario.book.domain.render;

final class ImageMode {

    private final String mode;

    ImageMode(String mode) {
        this.mode = mode;
    }

    final boolean isReference() {
        return "reference".equals(this.mode);
    }

    final boolean isClip() {
        return "clip".equals(this.mode);
    }

    final boolean isOther() {
        return "other".equals(this.mode);
    }
}
