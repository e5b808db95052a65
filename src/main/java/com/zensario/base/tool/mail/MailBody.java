package com.zensario.base.tool.mail;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.util.AppUtils;

import java.util.Locale;

/**
 * HTML mail body with a message and an optional link
 */
public final class MailBody {

    private final Locale locale;

    private final String message;

    private final String link;

    /**
     * Mail body
     *
     * @param locale  Locale of the link label
     * @param message Message text
     * @param link    Link shown after the message, or null for none
     */
    public MailBody(Locale locale, String message, String link) {
        this.locale = locale;
        this.message = message;
        this.link = link;
    }

    @Override
    public final String toString() {
        // Produces a div holding the message paragraph, then an optional translated "label.view"
        // link made absolute so it works outside the site.
        XmlWriter xmlWriter = new XmlWriter();

        xmlWriter.openTag("div", "style", "margin: 2rem 0;");

        // Message
        xmlWriter.openTag("p").appendHtml(message);

        if (link != null) {
            // Link
            xmlWriter.openTag("a", "href", AppUtils.toAbsoluteUrl(link),
                    "style", "margin-left: 1rem"
            ).appendText(I18n.translateIn(locale, "label.view")).openTag("/a");
        }

        xmlWriter.openTag("/div");

        return xmlWriter.toString();
    }

}
