/*
 * Writes one visual page as a page element through BookXmlExporter, with its title, type, parent
 * id and metadata as properties and its content in a CDATA block. The content, prefixed with a
 * newline, is then passed to the ResourceCollector to gather image paths. Any IOException from
 * writing is rethrown as a RuntimeException.
 */
package com.zensario.book.tool;

import com.zensario.visual.domain.VisualPage;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * export book - visual page details
 */
class VisualPageExporter {

    private static final Logger log = Logger.getLogger(VisualPageExporter.class.getName());

    private final BookXmlExporter xml;
    private final ResourceCollector resources;

    VisualPageExporter(final BookXmlExporter exporter, final ResourceCollector collector) {
        xml = exporter;
        resources = collector;
    }

    final void exportVisualPage(final VisualPage visualPage) {
        try {
            log.fine("visual page: " + visualPage.getTitle() + " " + visualPage.getId() + " is exported.");
            xml.writeRaw("<page id=\"" + visualPage.getId() + "\">");

            xml.writeRaw("<properties>");
            xml.writeProperty("title", visualPage.getTitle());
            xml.writeProperty("type", visualPage.getType());
            xml.writeProperty("parent_id", visualPage.getAttribute("R_PARENT_ID"));
            xml.writeMetadata(visualPage);
            xml.writeRaw("</properties>");

            xml.writeRaw(String.format("<content><![CDATA[%s]]></content>", visualPage.getContent()));
            xml.writeRaw("</page>");

            // look for embedded image resources
            resources.collectImagePaths("\n" + visualPage.getContent());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
