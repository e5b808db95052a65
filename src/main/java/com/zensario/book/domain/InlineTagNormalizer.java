package com.zensario.book.domain;

import com.zensario.base.domain.Preference;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 <p>
 Normalizes inline HTML tags whose content spans several lines into
 line-by-line HTML, with each line wrapped in the same inline tag.
 </p>

 <p>
 For example, a <code>&lt;sup&gt;</code> tag that encloses a line break:
 </p>
 <pre>
 &lt;sup&gt;first line
 second line&lt;/sup&gt;
 </pre>

 <p>
 becomes:
 </p>
 <pre>
 &lt;sup&gt;first line&lt;/sup&gt;
 &lt;sup&gt;second line&lt;/sup&gt;
 </pre>

 <p>
 Only multi-line content is changed; single-line tags are left alone.
 </p>
 */
public final class InlineTagNormalizer {
    /**
     Matches one of the supported inline tags (case-insensitive), captures
     the tag name (group 1), the attributes (group 2), and the entire inner content (group 3).
     */
    private static final Pattern inlineTagPattern = Pattern.compile("<(strong|em|b|i|u|s|del|ins|mark|code|sub|sup|span|a|abbr|q|var|kbd|samp|ruby|rt)((?:\\s[^>]*)?)>([\\s\\S]*?)</\\1>",
            Pattern.CASE_INSENSITIVE);

    /**
     Matches a leading line marker (<code>###</code>, <code>##+</code>, <code>**+</code>,
     <code>***</code>, <code>##</code>, <code>**</code>, <code>#+</code>, <code>*+</code>,
     <code>#</code>, <code>*</code> or <code>+</code>) followed by an optional space.
     The marker is captured so it can be kept in front of the wrapped tag.
     */
    private static final Pattern listPrefixPattern = Pattern.compile("^(###|##\\+|\\*\\*\\+|\\*\\*\\*|##|\\*\\*|#\\+|\\*\\+|#|\\*|\\+) ?");

    /**
     * Matches line-break boundaries: <br> tags, <br/> self-closing tags,
     * </div><div> directly adjacent, bare </div> and <div> tags, and bare
     * newlines. Used to segment inner content into lines so each can be wrapped in
     * the inline tag individually.
     **/
    private static final Pattern lineBreakPattern = Pattern.compile("<br\\s*/?>[ \\t]*\\n?|</div>[ \\t]*<div[^>]*>|<div[^>]*>|</div>|\\n");

    /**
     * Detects and normalizes multi-line content within inline HTML tags.
     * When a matched inline tag's inner content contains line breaks
     * (<code>\n</code>, <code>&lt;br&gt;</code>, or <code>&lt;div&gt;</code>),
     * splits the content on these boundaries and wraps each line in the
     * original tag. Single-line content is left untouched.
     *
     * <p>
     * The normalization is applied through
     * {@link CiteBreakProtector#transformKeepingBreaks}.
     * </p>
     *
     * @param input
     *     the Markdown or HTML file content to normalize
     *
     * @return the file content with multi-line inline tags wrapped per line
     */
    public final String normalize(String input) {
        // When the preference is off, the content is returned unchanged and no tags are rewritten.
        if (Preference.ENABLE_INLINE_NORMALIZER.isFalse()) {
            return input;
        }

        return CiteBreakProtector.transformKeepingBreaks(input, this::normalizeInlineTags);
    }

    private String normalizeInlineTags(String result) {
        StringBuffer buffer = new StringBuffer();
        Matcher tagMatcher = inlineTagPattern.matcher(result);

        while (tagMatcher.find()) {
            String tag = tagMatcher.group(1);
            String attrs = tagMatcher.group(2);
            String inner = tagMatcher.group(3);

            // Content with no newline, br or div marker is copied back verbatim; only multi-line
            // content is split.
            if (!inner.contains("<br") && !inner.contains("\n") && !inner.contains("<div")) {
                // quoteReplacement is required because a literal $ or backslash in the content
                // would otherwise be read as a group reference.
                tagMatcher.appendReplacement(buffer, Matcher.quoteReplacement(tagMatcher.group(0)));
                continue;
            }

            String tn = tag;
            String ta = attrs;
            // A limit of -1 keeps trailing empty segments, so "a<br>b\n" gives ["a", "b", ""]; the
            // empties are trimmed below.
            String[] lines = lineBreakPattern.split(inner, -1);
            List<String> wrapped = new ArrayList<>();

            for (String line : lines) {
                // An empty segment becomes a blank line rather than an empty tag pair.
                if (line.isEmpty()) {
                    wrapped.add("");
                    continue;
                }

                Matcher pm = listPrefixPattern.matcher(line);

                // The marker stays outside the tag so it still starts the line, e.g. "# Title"
                // inside sup becomes "# <sup>Title</sup>".
                if (pm.find()) {
                    String marker = pm.group(1);
                    String text = line.substring(pm.end());

                    if (!text.isEmpty()) {
                        wrapped.add(marker + " <" + tn + ta + ">" + text + "</" + tn + ">");
                    } else {
                        // A line holding only a marker keeps the bare marker and gets no empty
                        // tag.
                        wrapped.add(marker);
                    }
                } else {
                    wrapped.add("<" + tn + ta + ">" + line + "</" + tn + ">");
                }
            }

            // Trim empty lines at both ends
            int start = 0;
            // Only leading and trailing blank lines are dropped; blank lines between wrapped lines
            // are kept.
            int endIdx = wrapped.size();
            while (start < endIdx && wrapped.get(start).isEmpty()) {
                start++;
            }

            while (endIdx > start && wrapped.get(endIdx - 1).isEmpty()) {
                endIdx--;
            }

            // The joined lines replace the whole original tag, including its outer open and close
            // tags.
            tagMatcher.appendReplacement(buffer, Matcher.quoteReplacement(String.join("\n", wrapped.subList(start, endIdx))));
        }

        tagMatcher.appendTail(buffer);

        return buffer.toString();
    }
}
