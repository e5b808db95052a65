package com.zensario.crawler;

/**
 * One user-agent substring; custome is true for the built-in entries and false for those read from
 * the file.
 */
public final class CrawlerPattern {

    final String pattern;
    private boolean custome;

    CrawlerPattern(String pattern, boolean custome) {
        this.pattern = pattern;
        this.custome = custome;
    }

    public final String getPattern() {
        return pattern;
    }

    public final boolean isCustom() {
        return this.custome;
    }
}
