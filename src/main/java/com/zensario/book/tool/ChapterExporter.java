/*
 * Writes one chapter as a chapter element through BookXmlExporter, starting with a properties
 * block. Chapters with no reference, and only when file export is on, then get one element block
 * per chapter element, holding its images, internal references and content. Image ids and file
 * paths found along the way are handed to the ResourceCollector. Any IOException from writing is
 * rethrown as a RuntimeException.
 */
package com.zensario.book.tool;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterType;
import com.zensario.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import static java.lang.String.format;
import static java.util.regex.Pattern.quote;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * export book - chapter details to the xml document
 */
class ChapterExporter {

    private static final Logger log = Logger.getLogger(ChapterExporter.class.getName());

    private final BookXmlExporter xml;
    private final ResourceCollector resources;
    private final boolean exportFiles;

    ChapterExporter(final BookXmlExporter exporter, final ResourceCollector collector, final boolean exportFiles) {
        this.xml = exporter;
        this.resources = collector;
        this.exportFiles = exportFiles;
    }

    final void exportChapter(final Chapter chapter) {
        try {
            log.fine("chapter: " + chapter + " is exported.");

            xml.writeRaw("<chapter id=\"" + chapter.getId() + "\">");
            xml.writeRaw("<properties>");
            xml.writeProperty("title", chapter.getTitle());
            xml.writeProperty("subtitle", chapter.getSubtitle());
            xml.writeProperty("author", chapter.getAuthor());
            xml.writeProperty("subject", chapter.getSubject());
            xml.writeProperty("type", chapter.getType());
            xml.writeProperty("alias", chapter.getAlias());
            xml.writeProperty("always_top", chapter.isAlwaysTop());
            xml.writeProperty("ref_chapter_id", chapter.getAttribute("R_REF_CHAPTER_ID"));
            xml.writeProperty("parent_id", chapter.getAttribute("R_PARENT_ID"));
            xml.writeMetadata(chapter);
            xml.writeRaw("</properties>");

            // theme image
            if (chapter.getType() == ChapterType.POST) {
                // Only POST chapters have their theme_image config added as a resource, and only
                // when it is not blank.
                final String themeImageConfigName = "theme_image";
                String themeImage = chapter.getConfigString(themeImageConfigName, null);

                if (isNotBlank(themeImage)) {
                    resources.addResource(themeImage);
                }
            }

            // elements and their resources
            if (!chapter.hasReference() && exportFiles) {

                // Elements are written only for chapters without a reference and when exportFiles
                // is set; other chapters end right after their properties.
                for (ChapterElement element : chapter.getElements()) {
                    // image and file resources
                    if (element.isImage()) {

                        String mode = element.getConfigString("mode", null);

                        // An image element with no mode is treated as file mode, and that default
                        // is stored on the element and saved as a side effect of exporting.
                        if (isBlank(mode)) {
                            mode = "file";
                            element.setConfig("mode", mode);
                            element.save();
                        }

                        // if file mode
                        if ("file".equals(mode)) {
                            // File-mode images add the paths in their content and, if set, in
                            // their print_image config; other modes add nothing here.
                            resources.collectImagePaths(element.getContent());

                            final String printImageConfigName = "print_image";
                            final String printImageConfig = element.getConfigString(printImageConfigName, null);
                            if (isNotBlank(printImageConfig)) {
                                resources.collectImagePaths(printImageConfig);
                            }
                        }
                    }

                    xml.writeRaw("<element id=\"" + element.getId() + "\">");

                    xml.writeRaw("<properties>");
                    xml.writeProperty("type", element.getType());
                    xml.writeProperty("alias", element.getAlias());
                    xml.writeMetadata(element);
                    xml.writeRaw("</properties>");

                    // Content is normalized before any scanning, so image ids and references are
                    // taken from the normalized text.
                    String content = AppUtils.pageHelper.normalizeText(element.getContent());

                    if (content != null && "single_design_page".equals(element.getType())) {
                        // CDATA markers inside design pages are rewritten so they cannot end the
                        // content CDATA block early: "<![CDATA[" becomes "<![RDATA[", which the
                        // importer reverses, and "]]>" is split across two CDATA sections, which
                        // the XML parser joins again.
                        content = content.replaceAll(quote("<![CDATA["), "<![RDATA[");
                        content = content.replaceAll(quote("]]>"), "]]]]><![CDATA[>");
                    }

                    // content
                    if (content != null) {

                        // Design pages skip image and reference scanning; their content is only
                        // rewritten above and then written.
                        if (!"single_design_page".equals(element.getType())) {

                            final String imgTagRef = "/r/image/get/";
                            final String anchorTagRef = "<a class=\"reference\" href=\"#";
                            final String anchorTagRef2 = "<a class=\"reference text\" href=\"#";

                            // Image ids are read from each occurrence of /r/image/get/ up to the
                            // next double quote. For example, src="/r/image/get/ab12" gives
                            // resource ab12, which is both collected and written as an image
                            // entry.
                            int imgTagEl = content.indexOf(imgTagRef);

                            if (imgTagEl != -1) {
                                xml.writeRaw("<images>");
                                int imgTagEnd;

                                // The scan stops at the first occurrence with no closing quote
                                // after it, and each next search starts at the previous closing
                                // quote.
                                while (imgTagEl != -1 &&
                                        ((imgTagEnd = content.indexOf("\"", imgTagEl + imgTagRef.length())) != -1)) {

                                    final String resourceId = content.substring(imgTagEl + imgTagRef.length(), imgTagEnd);

                                    // add resource id to list
                                    resources.addResource(resourceId);

                                    xml.writeRaw("<image id=\"" + resourceId + "\" />");

                                    imgTagEl = content.indexOf(imgTagRef, imgTagEnd);
                                }

                                xml.writeRaw("</images>");
                            }

                            // Stays null when neither anchor prefix occurs, so no references block
                            // is written. Otherwise it holds the matches of the first prefix, then
                            // the second, with duplicates included.
                            List<String> references = null;

                            references = collectMatches(references, content, anchorTagRef);
                            references = collectMatches(references, content, anchorTagRef2);

                            if (references != null) {
                                xml.writeRaw("<references>");

                                for (String ref : references) {
                                    xml.writeRaw("<reference id=\"" + ref + "\" />");
                                }

                                xml.writeRaw("</references>");
                            }
                        }
                    } else {
                        // Missing content is written as an empty CDATA block, so every element
                        // still gets a content element.
                        content = "";
                    }

                    xml.writeRaw(format("<content><![CDATA[%s]]></content>", content));

                    xml.writeRaw("</element>");
                }
            }

            xml.writeRaw("</chapter>");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends to references the text between each refTag and the next double quote, and creates
     * the list only on a first match. For example, <a class="reference" href="#x9"> with the first
     * prefix adds x9. With no occurrence, the passed list, possibly null, is returned unchanged.
     */
    private static List<String> collectMatches(final List<String> references, final String content,
                                               final String refTag) {

        List<String> matches = references;
        int anchorTagEl;

        if ((anchorTagEl = content.indexOf(refTag)) != -1) {
            int anchorTagEnd;

            if (matches == null) {
                matches = new ArrayList<>();
            }

            while (anchorTagEl != -1 &&
                    ((anchorTagEnd = content.indexOf("\"", anchorTagEl + refTag.length())) != -1)) {

                final String ref = content.substring(anchorTagEl + refTag.length(), anchorTagEnd);

                matches.add(ref);

                anchorTagEl = content.indexOf(refTag, anchorTagEnd);
            }
        }
        return matches;
    }
}
