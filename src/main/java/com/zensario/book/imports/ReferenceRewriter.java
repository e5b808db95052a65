/*
 * Treats an element's content as a semicolon-separated list of ids, each optionally ending in
 * _chapter or _section, and maps each id through the importer while keeping the suffix.
 * rewriteReferences returns the element with new content only when something changed, else null.
 */
package com.zensario.book.imports;

import com.zensario.book.domain.ChapterElement;

import org.apache.commons.lang3.StringUtils;

final class ReferenceRewriter {

    private final BookImporter importer;

    ReferenceRewriter(BookImporter importer) {
        this.importer = importer;
    }

    final ChapterElement rewriteReferences(ChapterElement element) {
        String content = element.getContent();
        if (StringUtils.isBlank(content)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();

        for (String id : content.split(";")) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            if (id.endsWith("_chapter")) {
                // With abc mapped to xyz, 'abc_chapter' becomes 'xyz_chapter'; replace removes
                // every occurrence of the suffix text, not only the trailing one.
                builder.append(resolveId(id.replace("_chapter", ""))).append("_chapter");
            } else if (id.endsWith("_section")) {
                builder.append(resolveId(id.replace("_section", ""))).append("_section");
            } else {
                builder.append(resolveId(id));
            }
        }

        String newContent = builder.toString();
        if (content.equals(newContent)) {
            return null;
        }
        element.setContent(newContent);
        return element;
    }

    private String resolveId(String id) {
        if (importer.containsMapping(id)) {
            return importer.resolveId(id);
        }
        // Unmapped ids pass through unchanged.
        return id;
    }
}
