package com.zensario.pdf.component.table;

/**
 * Section of a table.
 *
 */
public enum SectionType {
    /**
     * Constants name the table sections; the order is HEADER, FOOTER, BODY.
     */
    HEADER,
    FOOTER,
    BODY
}
