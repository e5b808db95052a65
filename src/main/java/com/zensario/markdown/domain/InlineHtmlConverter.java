/*
 * Turns Markdown-style inline syntax into HTML by running regex replacements in a fixed order, so
 * image runs before link and bold before italic. toSafeHtml then scans every tag in the result: it
 * drops any tag whose name is not in ALLOWED_TAGS and rebuilds allowed tags through safeTag.
 * safeTag drops on* attributes and any URL attribute that isSafeUrl rejects. toBasicHtml does a
 * smaller set of replacements and has no tag scan.
 */
package com.zensario.markdown.domain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts inline Markdown into html tags.
 */
public final class InlineHtmlConverter {
    /**
     * Names are compared lowercased with the slash removed, so "</EM>" matches "em".
     */
    private static final Set<String> ALLOWED_TAGS = new HashSet<>(Arrays.asList(
            "strong", "em", "code", "kbd", "small", "sub", "sup", "del",
            "button", "a", "img", "svg", "path", "ruby", "rt"
    ));
    private static final Pattern COMMENT_OPEN_PATTERN = Pattern.compile("<!--");
    private static final Pattern COMMENT_CLOSE_PATTERN = Pattern.compile("-->");

    private static final Pattern IMAGE_PATTERN = Pattern.compile("!\\[(.*?)]\\((.*?)\\)");
    private static final Pattern LINK_PATTERN = Pattern.compile("\\[(.*?)]\\((.*?)\\)");
    /**
     * The lookbehind skips "![x](y)", because toBasicHtml has no image step to consume it first.
     */
    private static final Pattern PLAIN_LINK_PATTERN = Pattern.compile("(?<!!)\\[(.*?)]\\((.*?)\\)");
    private static final Pattern BOLD_PATTERN = Pattern.compile("\\*\\*(.*?)\\*\\*");
    private static final Pattern ITALIC_PATTERN = Pattern.compile("\\*(.*?)\\*");
    private static final Pattern CODE_PATTERN = Pattern.compile("`(.*?)`");
    private static final Pattern STRIKE_PATTERN = Pattern.compile("~~(.*?)~~");
    private static final Pattern BUTTON_PATTERN = Pattern.compile("\\[\\[(.*?)]]");
    private static final Pattern SUPERSCRIPT_PATTERN = Pattern.compile("\\^\\((.*?)\\)");
    private static final Pattern SUBSCRIPT_PATTERN = Pattern.compile("~\\((.*?)\\)");
    private static final Pattern TAG_PATTERN = Pattern.compile("<(/?[a-zA-Z0-9]+)([^>]*)>");
    /**
     * Group 2 keeps any surrounding quotes, so values are copied back exactly as written.
     */
    private static final Pattern ATTRIBUTE_PATTERN =
            Pattern.compile("([^\\s/=\"'>]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");

    /**
     * Converts Markdown string into safe html tags.
     */
    static String toSafeHtml(final String markdown) {
        if (markdown == null) {
            return "";
        }

        String safe = COMMENT_OPEN_PATTERN.matcher(markdown).replaceAll("&lt;!");
        safe = COMMENT_CLOSE_PATTERN.matcher(safe).replaceAll("--&gt;");

        // This step must precede the link step, or "![a](b)" would become "!<a href=...>".
        safe = IMAGE_PATTERN.matcher(safe).replaceAll("<img src=\"$2\" alt=\"$1\">");
        safe = LINK_PATTERN.matcher(safe).replaceAll("<a href=\"$2\">$1</a>");
        safe = BOLD_PATTERN.matcher(safe).replaceAll("<strong>$1</strong>");
        // Bold must already be replaced here: on "**x**" this pattern would yield
        // "<em></em>x<em></em>".
        safe = ITALIC_PATTERN.matcher(safe).replaceAll("<em>$1</em>");
        safe = CODE_PATTERN.matcher(safe).replaceAll("<code>$1</code>");
        safe = STRIKE_PATTERN.matcher(safe).replaceAll("<del>$1</del>");
        safe = BUTTON_PATTERN.matcher(safe).replaceAll("<button>$1</button>");
        safe = SUPERSCRIPT_PATTERN.matcher(safe).replaceAll("<sup>$1</sup>");
        // Strike has already consumed "~~", so only a single "~(" reaches this step.
        safe = SUBSCRIPT_PATTERN.matcher(safe).replaceAll("<sub>$1</sub>");

        final StringBuffer out = new StringBuffer();
        final Matcher matcher = TAG_PATTERN.matcher(safe);
        while (matcher.find()) {
            final String tagName = matcher.group(1).replace("/", "").toLowerCase();
            if (ALLOWED_TAGS.contains(tagName)) {
                // The rebuilt tag is quoted so that "$" or "\" in attribute values is not read as
                // a group reference.
                matcher.appendReplacement(out, Matcher.quoteReplacement(safeTag(matcher)));
            } else {
                // Only the tag itself is removed, and the text between an opening and closing tag
                // stays.
                matcher.appendReplacement(out, "");
            }
        }
        matcher.appendTail(out);

        return out.toString();
    }

    /**
     * Keeps the name from group 1 as written, with its case and leading slash, and then appends
     * only the attributes that pass.
     */
    static String safeTag(final Matcher tag) {
        final StringBuilder result = new StringBuilder("<").append(tag.group(1));
        final Matcher attribute = ATTRIBUTE_PATTERN.matcher(tag.group(2));
        while (attribute.find()) {
            final String name = attribute.group(1).toLowerCase(Locale.ROOT);
            final String value = attribute.group(2);
            // A suffix match catches namespaced forms such as "xlink:href".
            final boolean urlAttribute = name.equals("src") || name.endsWith("href") || name.equals("formaction");
            // An attribute with no value is kept even if it is a URL attribute.
            if (name.startsWith("on") || (value != null && urlAttribute && !isSafeUrl(value))) {
                continue;
            }
            result.append(' ').append(attribute.group(1));
            if (value != null) {
                result.append('=').append(value);
            }
        }
        // ATTRIBUTE_PATTERN never matches "/", so a self-closing marker is added back here.
        if (tag.group(2).trim().endsWith("/")) {
            result.append(" /");
        }
        return result.append('>').toString();
    }

    private static boolean isSafeUrl(final String value) {
        String url = value;
        if (url.startsWith("\"") || url.startsWith("'")) {
            // A quoted value always ends with the same quote, so one character is cut from each
            // end.
            url = url.substring(1, url.length() - 1);
        }
        int end = url.length();
        for (final char c : new char[] {'/', '?', '#'}) {
            final int index = url.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        final String prefix = url.substring(0, end);
        // Any '&' in the prefix fails the check, so character references there are never read as
        // part of a scheme.
        if (prefix.indexOf('&') >= 0) {
            return false;
        }
        final int colon = prefix.indexOf(':');
        if (colon < 0) {
            return true;
        }
        final String scheme = prefix.substring(0, colon).toLowerCase(Locale.ROOT);
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto");
    }

    /**
     * Converts simple Markdown string into html tags.
     * Html comment markers in the source are escaped.
     */
    public static String toBasicHtml(final String markdown) {
        if (markdown == null) {
            return "";
        }
        // The input is returned with no tag scan afterwards, so any tag already in it is kept
        // unchanged.
        String safe = COMMENT_OPEN_PATTERN.matcher(markdown).replaceAll("&lt;!");
        safe = COMMENT_CLOSE_PATTERN.matcher(safe).replaceAll("--&gt;");

        safe = PLAIN_LINK_PATTERN.matcher(safe).replaceAll("<a href=\"$2\" rel=\"noopener\">$1</a>");
        safe = BOLD_PATTERN.matcher(safe).replaceAll("<b>$1</b>");
        safe = ITALIC_PATTERN.matcher(safe).replaceAll("<b>$1</b>");
        safe = CODE_PATTERN.matcher(safe).replaceAll("<code>$1</code>");
        safe = STRIKE_PATTERN.matcher(safe).replaceAll("<del>$1</del>");
        return safe;
    }
}
