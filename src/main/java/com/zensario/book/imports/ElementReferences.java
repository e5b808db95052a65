/*
 * Pairs a chapter element with the ids its content references, for BookImporter.applyMappings to
 * remap.
 */
package com.zensario.book.imports;

import com.zensario.book.domain.ChapterElement;

import java.util.HashSet;
import java.util.Set;

final class ElementReferences {

    final ChapterElement element;
    final Set<String> referencedIds = new HashSet<>();

    ElementReferences(ChapterElement element) {
        this.element = element;
    }
}
