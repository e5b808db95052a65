package com.zensario.pdf;

import com.zensario.pdf.syntax.objects.PdfRectangle;

/**
 * Page sizes in points (1/72 inch).
 */
public final class PageSizes {

    /** A5 portrait, the size used when no page layout is given. */
    public static final PdfRectangle smallPageSize = new PdfRectangle(419.53f, 595.28f);

    /**
     * Only holds constants, so no instance is ever made.
     */
    private PageSizes() {
    }
}
