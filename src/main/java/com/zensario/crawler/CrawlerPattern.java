package com.zensario.crawler;

/**
 * One user-agent substring; builtIn is true for the built-in entries and false for those read from
 * the file.
 */
public final class CrawlerPattern {

    final String pattern;
    private boolean builtIn;

    CrawlerPattern(String pattern, boolean builtIn) {
        this.pattern = pattern;
        this.builtIn = builtIn;
    }

    public final String getPattern() {
        return pattern;
    }

    public final boolean isBuiltIn() {
        return this.builtIn;
    }
}
