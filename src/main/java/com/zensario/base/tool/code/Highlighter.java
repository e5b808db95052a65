package com.zensario.base.tool.code;

import com.zensario.base.domain.Preference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Main Highlighter class.
 */
public final class Highlighter {
    /** Container for tokens */
    private final List<Token> tokens;

    /** The source buffer */
    private String source;

    /** Current position in source */
    private int position;

    /** The current mode */
    private Mode mode;

    /**
     * Construct a Highlighter
     */
    public Highlighter() {
        // Tokens build up across calls, so one instance is meant for a single highlight call.
        tokens = new ArrayList<Token>();
    }

    /**
     * Change mode to given mode.
     * @param mode mode to set
     */
    final void setMode(final Mode mode) {
        this.mode = mode;
    }

    /**
     * Returns true iff the highlighter is currently in mode.
     * @param mode for comparison
     * @return true iff the highlighter is currently in mode
     */
    final boolean isMode(final Mode mode) {
        return this.mode == mode;
    }

    /**
     * Returns true iff the highlighter is currently not in mode.
     * @param mode for comparison
     * @return true iff the highlighter is currently not in mode
     */
    final boolean isNotMode(final Mode mode) {
        return this.mode != mode;
    }

    /**
     * Advance position by given step. This method can be called to skip reading the next few characters.
     * @param step the step to advance
     */
    final void advance(final int step) {
        position += step;
    }

    /**
     * Returns true iff the source string matches the given substr at the current position.
     * @param substr the substring to look for
     * @return true iff the source string matches the given substr at the current position.
     */
    final boolean matchesAhead(final String substr) {
        final int len = substr.length();
        // When the match would run past the end of the source, the result is false and no
        // exception is thrown.
        if (position + len - 1 < source.length()) {
            for (int i = 0; i < len; ++i) {
                if (substr.charAt(i) != source.charAt(position + i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true iff the source string matches the given substr before the current position.
     * @param substr the substring to look for
     * @return true iff the source string matches the given substr before the current position.
     */
    final boolean matchesBehind(final String substr) {
        final int len = substr.length();
        if (position - (len - 1) >= 0) {
            for (int i = 0; i < len; ++i) {
                if (substr.charAt(i) != source.charAt(position + i - len + 1)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true iff the previous character to the current position is a '%'.
     * @param ch ignored
     * @return true iff the previous character to the current position is a '%'.
     */
    final boolean prevIsPercent(final char ch) {
        // The caller must not call this at position 0, or charAt(-1) throws.
        return source.charAt(position - 1) == '%';
    }

    /**
     * Returns true iff the previous character to the current position is not a '\\'(backslash).
     * @param ch ignored
     * @return true iff the previous character to the current position is not a '\\'(backslash).
     */
    final boolean prevNotBackslash(final char ch) {
        return source.charAt(position - 1) != '\\';
    }

    /**
     * Main method for syntax highlighting, a.k.a. code highlighting. Give a code snippet and a language, highlight
     * method scan the code character by character and groups tokens based on characters and language. Return the HTML
     * of the highlighted code, in which tokens are wrapped in span tags with style classes.
     * @param s a code snippet
     * @see Language
     * @param language specified language
     * @return the HTML of the highlighted code, or s itself if it is blank or highlighting is turned off
     */
    public String highlight(final String s, final Language language) {
        // Blank input, or highlighting switched off, returns the input unchanged and unescaped.
        if (StringUtils.isBlank(s) || Preference.IGNORE_CODE_HIGHLIGHT.isTrue()) {
            return s;
        }

        source = s;
        Token token = null;
        ScannerBase scanner;

        if (language == Language.CSS) {
            mode = Mode.CSS_SELECTOR;
            scanner = new CssScanner(this, language);
        } else if (language == Language.XML || language == Language.HTML || language == Language.JSP) {
            mode = Mode.DEFAULT;
            scanner = new MarkupHighlighter(this, language);
        } else if (language == Language.YAML) {
            // YAML does not set a mode, so it keeps whatever mode was last set.
            scanner = new YamlHighlighter(this);
        } else if (language == Language.PROPERTIES) {
            mode = Mode.CSS_NAME;
            scanner = new PropertiesScanner(this, language);
        } else {
            scanner = new JavaScanner(this, language);
        }

        // Scanners may call advance to skip chars, and this loop then carries on from the moved
        // position.
        for (position = 0; position < source.length(); ++position) {
            Token newToken;
            // The same token coming back means chars were appended to it, so only a different
            // token is recorded.
            if ((newToken = scanner.nextToken(token, source.charAt(position))) != token) {
                token = newToken;
                if (token != null) {
                    token.setLanguage(language);
                    tokens.add(token);
                    int size;
                    if ((size = tokens.size()) > 1) {
                        // setNext links each token to the one before it in the list, so getNext
                        // walks backward.
                        token.setNext(tokens.get(size - 2));
                    }
                    // A CharToken is never extended, so the next char is scanned as if no token
                    // were open.
                    if (token instanceof CharToken) {
                        token = null;
                    }
                }
            }
        }

        StringBuilder resultBuilder = new StringBuilder();
        for (Token ntoken : tokens) {
            // Only open tokens are rendered; the open state is decided in Token.
            if (ntoken.isOpen()) {
                resultBuilder.append(ntoken.toHtml());
            }
        }

        return resultBuilder.toString();
    }
}
