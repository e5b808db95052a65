package com.zensario.book.domain;

enum BookName$Type {
    ROOT,
    PLAIN,
    UNDERLINE,
    REPLACE,
    FIX,
    PREFIX,
    SUFFIX;

    final boolean isAffix() {
        return this == PREFIX || this == SUFFIX;
    }
}
