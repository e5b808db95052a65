/*
 * Helpers that write small inline-styled blocks into an XmlWriter and build escaped HTML fragments
 * for notification text. Each block helper opens a div and closes it by passing "/div" to openTag;
 * appendChangeValue chains spacer, translated label and separator in that order.
 */
package com.zensario.base.tool.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;

import java.util.Locale;
import java.util.Map;

/**
 * Markup helpers for event notifications.
 */
public class EventMarkup {

    public static void appendSpacer(XmlWriter writer) {
        writer.openTag("div", "style", "height: 20px; margin: 0; padding: 0;");
        writer.openTag("/div");
    }

    public static void appendSeparator(XmlWriter writer) {
        writer.openTag("div", "style", "margin: 0 0 5px 0; padding: 0;");
        writer.appendText("-----------------------------");
        writer.openTag("/div");
    }

    public static void appendText(XmlWriter writer, CharSequence text) {
        writer.openTag("div", "style", "margin: 0");
        writer.appendObject(text);
        writer.openTag("/div");
    }

    public final void appendChangeValue(XmlWriter writer, Locale locale) {
        appendSpacer(writer);
        appendText(writer, I18n.translateIn(locale, "label.value_before_the_change"));
        appendSeparator(writer);
    }

    /**
     * Adds the user only when the key resolves to a user and is not already mapped, so the first
     * entry for a key is kept and unknown keys leave the map unchanged.
     */
    protected static void putUserIfAbsent(Map<String, User> map, String userKey) {
        User user = Users.findUser(userKey);
        if (user != null && !map.containsKey(userKey)) map.put(userKey, user);
    }

    /**
     * Wraps a file or object name in HTML markup
     *
     * @param objectName Name to wrap
     * @return HTML-wrapped object name
     */
    public static String wrapObjectName(String objectName) {
        // The name is escaped before insertion; a null name comes back null from escapeHtml, and
        // String.format then prints it as "null".
        return String.format("<span class='notification_object'>%s</span>", escapeHtml(objectName));
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. "a<b & 'c'" becomes "a&lt;b
     * &amp; &#39;c&#39;"; all other characters pass through unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
