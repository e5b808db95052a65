/*
 * Converts an HTML fragment into plain text in several passes. First, a character scan drops tags,
 * turns "<br>" and opening divs into line breaks, and sends text inside cite or index-mark spans
 * to a separate buffer that is appended after the body. Then HTML entities are unescaped and
 * typographic punctuation is folded to ASCII. For list, admonition, table and blockquote styles,
 * leading marker tokens and blank lines are also removed.
 */
package com.zensario.outline;

import com.zensario.theme.StyleType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public final class HtmlToText {
	// special characters that get converted to other characters
    // ie. a non-breaking space will come back as a normal space
    private static final Map<Character, Character> charReplacements;
    
    static {
        charReplacements = new HashMap<Character, Character>();
        charReplacements.put('\u00A0', ' ');
        charReplacements.put('\u2014', '-');
        charReplacements.put('\u2013', '-');
        charReplacements.put('\u2018', '\'');
        charReplacements.put('\u2019', '\'');
        charReplacements.put('\u201C', '"');
        charReplacements.put('\u201D', '"');
    }
    
    public HtmlToText() {
    	
    }
    
    public final String toPlainText(String html, StyleType styleType) {
        // Null, empty or whitespace-only input is returned unchanged, so null in gives null out.
        if (StringUtils.isBlank(html)) {
        	return html;
        }
        // Only the exact lowercase "<br>" becomes a newline; other spellings such as "<br/>" are
        // read as tags and disappear.
        var pass1 = html.replace("<br>", "\n");
        var plainText = new StringBuilder();
        var citation = new StringBuilder();
        var tag = new StringBuilder();
        var inTag = false;
        var inCitation = false;
        var inCallout = false;
        // parse html character by character
        // this is not a general purpose HTML parser, handles just what Outline
        // produces
        for (var c : pass1.toCharArray()) {
            if (inTag) {
                // end of the tag, act on the collected tag text
                if (c == '>') {
                    inTag = false;
                    if (tag.length() > 0) {
                        // The collected tag text includes attributes exactly as written, so
                        // matching is by exact string; any other tag, such as "div class=...",
                        // falls to default and is simply dropped.
                        switch (tag.toString()) {
	                    	case "div":
	                            // A newline is added only after existing text, so a leading div
	                            // does not produce a blank first line.
	                            if (plainText.length() > 0) {
	                                plainText.append('\n');
	                            }
	                        	break;
	                    	case "cite":
	                        case "span class=\"mark index\"":
	                            inCitation = true;
	                            // Consecutive citations are separated by a newline once the buffer
	                            // holds more than one character.
	                            if (citation.length() > 1) {
	                                citation.append('\n');
	                            }
	                            break;
	                    	case "span class=\"callout\"":
	                            inCallout = true;
	                            break;
	                    	case "/cite":
	                    	case "/span":
	                            // A closing tag inside a callout ends the callout and emits a
	                            // space to whichever buffer is active, while leaving any citation
	                            // open. For example, "<cite>a<span
	                            // class="callout">b</span>c</cite>" yields the citation "ab c".
	                            if (inCallout) {
	                                if (inCitation) {
	                                    citation.append(' ');
	                                }
	                                else {
	                                    plainText.append(' ');
	                                }
	                                inCallout = false;
	                            }
	                            else if (inCitation) {
	                                inCitation = false;
	                            }
	                        	break;
	                    	default:
	                    		break;
                        }
                    }
                    tag.setLength(0);
                }
                else {
                    tag.append(c);
                }
            }
            else if (c == '<') {
                inTag = true;
            }
            else if (inCitation) {
            	citation.append(c);
            }
            else {
            	plainText.append(c);
            }
        }
        // Collected citation text goes after the body, on its own line.
        if (citation.length() > 0) {
            plainText.append('\n');
            plainText.append(citation);
        }
        // unescape HTML entities
        var pass2 = StringEscapeUtils.unescapeHtml4(plainText.toString().trim());
        // replace typographic characters with plain equivalents
        StringBuilder pass3 = new StringBuilder(pass2.length());
        for (var c : pass2.toCharArray()) {
            if (HtmlToText.charReplacements.containsKey(c)) {
                pass3.append(HtmlToText.charReplacements.get(c));
            }
            else {
                pass3.append(c);
            }
        }
        var pass4 = pass3.toString();
        // strip list, block, and table syntax
        if (styleType.isList() || styleType.isAdmonition() || styleType == StyleType.TABLE || styleType == StyleType.BLOCKQUOTE) {
            var pass5 = new StringBuilder();
            for (var line : pass4.split("\n")) {
                if (StringUtils.isNotBlank(line)) {
                    // For lines starting with #, * or +, everything up to the first space is
                    // removed, so "* item" becomes "item" and "## Head" becomes "Head". A line
                    // with no space is kept whole.
                    if (line.startsWith("#") || line.startsWith("*") || line.startsWith("+")) {
                        var spaceIndex = line.indexOf(" ");
                        if (spaceIndex != -1) {
                            line = line.substring(spaceIndex + 1);
                        }
                    }
                    // Blank lines were already skipped, so newlines only join the non-blank lines
                    // that remain.
                    if (pass5.length() > 0) {
                        pass5.append('\n');
                    }
                    pass5.append(line);
                }
            }
            pass4 = pass5.toString();
        }
        return pass4;
    }
}
