/*
 * Writes a two-range page-label number tree: lowercase Roman before the start page and decimal
 * from it. Matching label text is formatted for any given page.
 */
package com.zensario.pdf.syntax.document;

import com.zensario.pdf.syntax.objects.PdfArray;
import com.zensario.pdf.syntax.objects.PdfDictionary;
import com.zensario.theme.numbering.RomanNumerals;

import java.util.Locale;

final class PageLabels extends PdfDictionary {

    private final int startNumber;
    private final PdfArray nums;

    PageLabels(int startNumber) {

        super();

        this.startNumber = startNumber;
        nums = new PdfArray();
        put("/Nums", nums);

        // lowercase Roman numeral page labels before the start number (i, ii, iii...)
        nums.add("0");
        PdfDictionary prefixLabel = new PdfDictionary();
        prefixLabel.put("/S", "/r");

        nums.add(prefixLabel);
        // Page indices in the label tree are 0-based, so with start number 5 the decimal range
        // begins at index 4, which is page 5, labelled 1.
        nums.add(startNumber - 1);

        // Decimal page labels from the start number on (1, 2, 3...)
        PdfDictionary bodyLabel = new PdfDictionary();
        bodyLabel.put("/S", "/D");
        nums.add(bodyLabel);
    }

    public final String formatLabel(Page page) {

        int pageNumber;
        // With start number 5, page 3 gives "iii" and page 7 gives 7 − 5 + 1, so "3".
        if ((pageNumber = page.getPageNumber()) < startNumber) {
            return RomanNumerals.toRoman(pageNumber).toLowerCase();
        } else {
            return String.format(Locale.ENGLISH, "%,d", page.getPageNumber() - startNumber + 1);
        }
    }
}
