/*
 * Parses a layout XML string into its list of items through a new PageLayoutXmlReader; a null or
 * blank string yields an empty, unmodifiable list without parsing.
 */
package com.zensario.book.domain.layout;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class PageLayoutReader {

    public static List<PageLayoutItem> parse(String xml) {
        if (StringUtils.isNotBlank(xml)) {
            PageLayoutXmlReader reader = new PageLayoutXmlReader();
            PdfPageLayout layout = reader.read(new StringReader(xml));
            return layout.getItems();
        } else {
            return Collections.emptyList();
        }
    }

}
