package com.zensario.book.domain;

import org.apache.commons.lang3.StringUtils;

/**
 * Text escaping helper for XML fragments.
 */
public final class XmlEscaper {
    // Escapes bare ampersands outside of tags; returns null when nothing had to change.
    public static StringBuilder escapeXml(String xml) {
        // Blank input gives null, the same result as input that needed no change.
        if (StringUtils.isBlank(xml)) return null;
        boolean modified = false;
        boolean tag = false;
        int len = xml.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            char c = xml.charAt(i);
            // Everything between '<' and the next '>' is copied as is, so ampersands inside
            // attribute values are never rewritten.
            if (tag) {
                if (c == '>') {
                    tag = false;
                }
                sb.append(c);
                continue;
            }
            if (c == '<') {
                tag = true;
                sb.append(c);
                continue;
            }
            if (c == '&') {
                // The entity is checked up to the next ';'. In "a & b; &amp;" the text "& b;" is
                // not one of the five known entities, so the ampersand becomes "&amp;".
                int pos2 = xml.indexOf(';', i);
                if (pos2 == -1) {
                    modified = true;
                    sb.append("&amp;");
                    continue;
                } else {
                    String substring = xml.substring(i, pos2 + 1);
                    if (!(substring.equals("&quot;") || substring.equals("&apos;") || substring.equals("&lt;")
                            || substring.equals("&gt;") || substring.equals("&amp;"))) {
                        modified = true;
                        sb.append("&amp;");
                        continue;
                    }
                }
            }
            sb.append(c);
        }
        // Callers can tell "unchanged" from "changed" by the null result, not by comparing
        // strings.
        if (modified) {
            return sb;
        }
        return null;
    }
}
