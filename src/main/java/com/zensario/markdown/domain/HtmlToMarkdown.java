/*
 * Converts inline HTML back to Markdown with regular expressions. It handles bold, italic, code,
 * strike-through, links and spans first, then images, then line breaks. Tags that match no pattern
 * stay in the text, and null or empty input is returned unchanged.
 */
package com.zensario.markdown.domain;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class HtmlToMarkdown {

    /**
     * The attribute group needs whitespace after the tag name, so "<br>" and "<blockquote>" do not
     * match as bold. The lazy body pairs each opening tag with the nearest closing tag.
     */
    private static final Pattern BOLD_PATTERN = Pattern.compile("<(?:strong|b)(?:\\s[^>]*)?>(.*?)</(?:strong|b)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ITALIC_PATTERN = Pattern.compile("<(?:em|i)(?:\\s[^>]*)?>(.*?)</(?:em|i)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CODE_PATTERN = Pattern.compile("<code(?:\\s[^>]*)?>(.*?)</code>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern STRIKE_PATTERN = Pattern.compile("<(?:s|del)(?:\\s[^>]*)?>(.*?)</(?:s|del)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Only double-quoted href values match; a link whose href uses single quotes is left as HTML.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("<a\\s+[^>]*?href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern IMG_PATTERN = Pattern.compile("<img\\s+([^>]*?)/?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SRC_PATTERN = Pattern.compile("src=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern ALT_PATTERN = Pattern.compile("alt=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern BR_PATTERN = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPAN_PATTERN = Pattern.compile("<span(?:\\s[^>]*)?>(.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static String toMarkdown(String html) {
        if (StringUtils.isEmpty(html)) {
            return html;
        }

        String result = html;

        // Support nesting in inline tags
        for (int i = 0; i < 5; i++) {
            // The patterns run in order as one pass, for at most five passes, and the loop stops
            // as soon as a pass changes nothing, so plain text costs one pass. Tags still present
            // after five passes stay in the output.
            String before = result;
            // Match both <strong> and <b> for bold conversion
            result = BOLD_PATTERN.matcher(result).replaceAll("**$1**");
            // Match both <em> and <i> for italic conversion
            result = ITALIC_PATTERN.matcher(result).replaceAll("*$1*");
            result = CODE_PATTERN.matcher(result).replaceAll("`$1`");
            result = STRIKE_PATTERN.matcher(result).replaceAll("~~$1~~");
            result = LINK_PATTERN.matcher(result).replaceAll("[$2]($1)");
            result = SPAN_PATTERN.matcher(result).replaceAll("$1");
            if (before.equals(result)) {
                break;
            }
        }

        Matcher imgMatcher = IMG_PATTERN.matcher(result);
        StringBuffer sb = new StringBuffer();
        // An img tag without a double-quoted src is put back unchanged, and a missing alt becomes
        // empty. For example, <img alt="Logo" src="a.png"/> becomes ![Logo](a.png).
        // quoteReplacement keeps "$" or "\" in a URL from being read as group references.
        while (imgMatcher.find()) {
            String attrs = imgMatcher.group(1);
            Matcher srcMatcher = SRC_PATTERN.matcher(attrs);
            if (!srcMatcher.find()) {
                imgMatcher.appendReplacement(sb, Matcher.quoteReplacement(imgMatcher.group(0)));
                continue;
            }
            String url = srcMatcher.group(1);
            Matcher altMatcher = ALT_PATTERN.matcher(attrs);
            String alt = altMatcher.find() ? altMatcher.group(1) : "";
            imgMatcher.appendReplacement(sb, Matcher.quoteReplacement("![" + alt + "](" + url + ")"));
        }
        imgMatcher.appendTail(sb);
        result = sb.toString();

        // Runs last, so a "<br>" inside bold or link text has already been carried into the
        // Markdown before it turns into a newline.
        result = BR_PATTERN.matcher(result).replaceAll("\n");

        return result;
    }

}
