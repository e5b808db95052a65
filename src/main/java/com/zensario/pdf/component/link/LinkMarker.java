/*
 * A marker whose text names a link target. isExternal is true only for non-blank text that
 * contains a colon and starts with http, mailto: or ftp:.
 */
package com.zensario.pdf.component.link;

import com.zensario.pdf.element.token.Marker;

import org.apache.commons.lang3.StringUtils;

public final class LinkMarker extends Marker {
    public LinkMarker(String badge) {
        super(badge);
    }

    public final boolean isExternal() {
        final String name = getText();
        if (!StringUtils.isBlank(name) && name.contains(":")) {
            return name.startsWith("http") || name.startsWith("mailto:") || name.startsWith("ftp:");
        } else {
            return false;
        }
    }
}
