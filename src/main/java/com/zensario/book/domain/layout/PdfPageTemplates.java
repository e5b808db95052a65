/*
 * Fills a PdfPageLayout with positioned text items and content-start markers for a two-sided book:
 * running headers for left and right pages, half-title and title page blocks, and opening pages
 * for chapters, parts, appendices, front matter and back matter. The single entry point
 * addTemplates reads page size, margins and locale from the layout given to the constructor. It
 * converts lengths to pixels with toPixels and creates each PageLayoutItem under a template name
 * with a ${...} placeholder string. It adds each item to the layout and then sets CSS-style
 * properties such as left, top, width and font-family on it. The regular and bold font names are
 * chosen once per call from the locale and shared by every text item.
 */
package com.zensario.book.domain.layout;

import java.util.Locale;

/**
 * Generate default HTML/CSS to control header/footers for a two-sided paginated document.
 */
public final class PdfPageTemplates {

    /**
     * Supplies the page width, height, margins and locale that every position is computed from,
     * and receives every item that addTemplates creates.
     */
    private final PdfPageLayout layout;

    /**
     * Stores the layout without checks; a null layout fails only later, with a
     * NullPointerException at the first getLocale call in addTemplates.
     */
    public PdfPageTemplates(PdfPageLayout layout) {
        this.layout = layout;
    }

    /**
     * Builds the items in a fixed order and adds each to the layout as soon as it is created, then
     * sets its properties; the four title_page items are added in title, subtitle, edition, author
     * order.
     */
    public final void addTemplates() {
        final String setFont;
        final String boldFont;

        // Locale.equals compares language, country, script and variant, so only a bare Korean
        // locale with no country matches; a locale such as ko_KR falls through to the Noto fonts.
        // A null locale from getLocale throws a NullPointerException here.
        if (layout.getLocale().equals(Locale.KOREAN)) {
            setFont = "NanumGothic";
            boldFont = "NanumGothicExtraBold";
        } else {
            setFont = "NotoSans-Regular";
            boldFont = "NotoSans-Bold";
        }

        // One variable is reused for every item, and each block reassigns it before setting
        // properties, so a setProperty placed after the next create call would land on the wrong
        // item.
        PageLayoutItem item;

        // Running header for left pages
        item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "left_page", "${p}   |   ${chapter}");
        layout.addItem(item);
        {
            // On a left page the box starts at the outside-left margin and ends at the inside-left
            // margin; the width is subtracted in layout units before conversion, so truncation
            // happens once. With width 15.24 and margins 2 and 2.5, w is (int)(10.74 × 37.824) =
            // 406px.
            final int mLeft = toPixels(layout.getMarginOutsideLeft());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideLeft()
                    - layout.getMarginInsideLeft());
            // 36px above the top margin
            final int mTop = toPixels(layout.getMarginTop()) - (3 * 12);

            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", setFont);
            // Point sizes are fixed and do not scale with the page; only positions and widths
            // depend on the layout values.
            item.setProperty("font-size", "10pt");
            // The empty-string prefix turns the int into a string, so left and top become absolute
            // offsets such as "94px".
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("top", "" + mTop + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Running header for right pages
        item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "right_page",
                "${heading}[postfix:   |   ]${p}");
        layout.addItem(item);
        {
            // Mirrors the left page: the box starts after the inside-right margin and stops at the
            // outside-right margin, and text-align right pushes the page number against the
            // outside edge.
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            // 36px above the top margin
            final int mTop = toPixels(layout.getMarginTop()) - (3 * 12);

            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", setFont);
            item.setProperty("font-size", "10pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("text-align", "right");
            item.setProperty("top", "" + mTop + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Title for Half-title page
        item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "half_title_page", "${title}");
        layout.addItem(item);
        {
            // The half-title and all title page items reuse the right-page box, same left offset
            // and same width, so they line up with the right-page running header.
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            // twice the top margin down
            final int mTop = toPixels(layout.getMarginTop()) * 2;

            // The half-title draws its 1pt rule under the text with 5pt of padding-bottom, while
            // the title page title below draws the same rule above its text with padding-top.
            item.setProperty("border-bottom-color", "rgb(0, 0, 0)");
            item.setProperty("border-bottom-style", "solid");
            item.setProperty("border-bottom-width", "1pt");
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "26pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-bottom", "5pt");
            item.setProperty("text-align", "right");
            item.setProperty("top", "" + mTop + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Title page title
        item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "title_page", "${title}");
        layout.addItem(item);
        {
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            // twice the top margin down
            final int mTop = toPixels(layout.getMarginTop()) * 2;

            item.setProperty("border-top-color", "rgb(0, 0, 0)");
            item.setProperty("border-top-style", "solid");
            item.setProperty("border-top-width", "1pt");
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "26pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("text-align", "right");
            item.setProperty("top", "" + mTop + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Title page subtitle
        item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "title_page", "${subtitle}");
        layout.addItem(item);
        {
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            // 60px below the title
            final int mTop = toPixels(layout.getMarginTop()) * 2;

            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "18pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("text-align", "right");
            // The +60 is applied here rather than in mTop, which still equals the title's top;
            // with 94px of top margin the title is at 188 and the subtitle at 248.
            item.setProperty("top", "" + (mTop + 60) + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Title page edition
        item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "title_page", "${edition}");
        layout.addItem(item);
        {
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            // 30px above the title
            final int mTop = toPixels(layout.getMarginTop()) * 2;

            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "12pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("text-align", "right");
            // In the same example this gives 158, placing the edition 30px above the title's top
            // and its top rule.
            item.setProperty("top", "" + (mTop - 30) + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Title page author
        item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "title_page", "${author}");
        layout.addItem(item);
        {
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            // three quarters down the page
            final int mTop = toPixels(layout.getHeight() * 3.0 / 4.0);

            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "16pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("text-align", "right");
            item.setProperty("top", "" + mTop + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Chapter heading first page
        {
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            // number at the top margin, title below it, content below the title,
            // page number just below the bottom margin line
            final int mTopNumber = toPixels(layout.getMarginTop());
            // The offsets are fixed pixels that do not scale with the page: with a 94px top margin
            // the number is at 94, the title at 144 and the content marker at 344.
            final int mTopTitle = toPixels(layout.getMarginTop()) + 50;
            final int mTopContent = mTopTitle + 200;
            // Converting height minus bottom margin gives the bottom-margin line; with 22.86 and 2
            // that is (int)(20.86 × 37.824) = 789, so the page number sits at 799px.
            final int mTopPageNumber = toPixels(layout.getHeight() - layout.getMarginBottom()) + 10;

            // This item carries no text, only a position: left 0 rather than mLeft, and top
            // mTopContent, 250px below the top-margin pixels.
            item = PageLayoutItem.create(PdfPageLayoutItemType.START_CONTENT_HERE, "chapter_first_page");
            layout.addItem(item);
            item.setProperty("left", "" + 0 + "px");
            item.setProperty("top", "" + mTopContent + "px");

            // The number item has no border; the title item that follows carries the 1pt top rule
            // and 5pt padding, so the rule separates number and title.
            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "chapter_first_page", "${chapter_n}");
            layout.addItem(item);
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "22pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("top", "" + mTopNumber + "px");
            item.setProperty("width", "" + w + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "chapter_first_page", "${chapter}");
            layout.addItem(item);
            item.setProperty("border-top-color", "rgb(0, 0, 0)");
            item.setProperty("border-top-style", "solid");
            item.setProperty("border-top-width", "1pt");
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "22pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("top", "" + mTopTitle + "px");
            item.setProperty("width", "" + w + "px");

            // Unlike the running headers, the opening page shows its number centred below the
            // bottom margin in the regular font; padding-top adds 5pt on top of the +10px offset.
            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "chapter_first_page", "${p}");
            layout.addItem(item);
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", setFont);
            item.setProperty("font-size", "10pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("text-align", "center");
            item.setProperty("top", "" + mTopPageNumber + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Part heading first page
        {
            // Same geometry as the chapter opening page, recomputed here, so changing the spacing
            // means editing each of these blocks separately. The title slot uses ${chapter} as in
            // the chapter block, with ${part_n} as the number.
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            final int mTopNumber = toPixels(layout.getMarginTop());
            final int mTopTitle = toPixels(layout.getMarginTop()) + 50;
            final int mTopContent = mTopTitle + 200;
            final int mTopPageNumber = toPixels(layout.getHeight() - layout.getMarginBottom()) + 10;

            item = PageLayoutItem.create(PdfPageLayoutItemType.START_CONTENT_HERE, "part_first_page");
            layout.addItem(item);
            item.setProperty("left", "" + 0 + "px");
            item.setProperty("top", "" + mTopContent + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "part_first_page", "${part_n}");
            layout.addItem(item);
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "22pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("top", "" + mTopNumber + "px");
            item.setProperty("width", "" + w + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "part_first_page", "${chapter}");
            layout.addItem(item);
            item.setProperty("border-top-color", "rgb(0, 0, 0)");
            item.setProperty("border-top-style", "solid");
            item.setProperty("border-top-width", "1pt");
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "22pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("top", "" + mTopTitle + "px");
            item.setProperty("width", "" + w + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "part_first_page", "${p}");
            layout.addItem(item);
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", setFont);
            item.setProperty("font-size", "10pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("text-align", "center");
            item.setProperty("top", "" + mTopPageNumber + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Appendix heading first page
        {
            // Identical to the part block except for the appendix_first_page template name and the
            // ${appendix_n} number placeholder.
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            final int mTopNumber = toPixels(layout.getMarginTop());
            final int mTopTitle = toPixels(layout.getMarginTop()) + 50;
            final int mTopContent = mTopTitle + 200;
            final int mTopPageNumber = toPixels(layout.getHeight() - layout.getMarginBottom()) + 10;

            item = PageLayoutItem.create(PdfPageLayoutItemType.START_CONTENT_HERE, "appendix_first_page");
            layout.addItem(item);
            item.setProperty("left", "" + 0 + "px");
            item.setProperty("top", "" + mTopContent + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "appendix_first_page", "${appendix_n}");
            layout.addItem(item);
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "22pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("top", "" + mTopNumber + "px");
            item.setProperty("width", "" + w + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "appendix_first_page", "${chapter}");
            layout.addItem(item);
            item.setProperty("border-top-color", "rgb(0, 0, 0)");
            item.setProperty("border-top-style", "solid");
            item.setProperty("border-top-width", "1pt");
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "22pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("top", "" + mTopTitle + "px");
            item.setProperty("width", "" + w + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "appendix_first_page", "${p}");
            layout.addItem(item);
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", setFont);
            item.setProperty("font-size", "10pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("text-align", "center");
            item.setProperty("top", "" + mTopPageNumber + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Front matter heading first page
        {
            // There is no number item here, so mTopNumber is not computed; the title still sits
            // 50px below the top margin, leaving the space above it empty.
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            final int mTopTitle = toPixels(layout.getMarginTop()) + 50;
            final int mTopContent = mTopTitle + 200;
            final int mTopPageNumber = toPixels(layout.getHeight() - layout.getMarginBottom()) + 10;

            item = PageLayoutItem.create(PdfPageLayoutItemType.START_CONTENT_HERE, "front_matter_first_page");
            layout.addItem(item);
            item.setProperty("left", "" + 0 + "px");
            item.setProperty("top", "" + mTopContent + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "front_matter_first_page", "${chapter}");
            layout.addItem(item);
            item.setProperty("border-top-color", "rgb(0, 0, 0)");
            item.setProperty("border-top-style", "solid");
            item.setProperty("border-top-width", "1pt");
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "22pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("top", "" + mTopTitle + "px");
            item.setProperty("width", "" + w + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "front_matter_first_page", "${p}");
            layout.addItem(item);
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", setFont);
            item.setProperty("font-size", "10pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("text-align", "center");
            item.setProperty("top", "" + mTopPageNumber + "px");
            item.setProperty("width", "" + w + "px");
        }

        // Back matter heading first page
        {
            // Same layout as the front matter block, with a title and a centred page number but no
            // number item, under the back_matter_first_page template name.
            final int mLeft = toPixels(layout.getMarginInsideRight());
            final int w = toPixels(layout.getWidth() - layout.getMarginOutsideRight()
                    - layout.getMarginInsideRight());
            final int mTopTitle = toPixels(layout.getMarginTop()) + 50;
            final int mTopContent = mTopTitle + 200;
            final int mTopPageNumber = toPixels(layout.getHeight() - layout.getMarginBottom()) + 10;

            item = PageLayoutItem.create(PdfPageLayoutItemType.START_CONTENT_HERE, "back_matter_first_page");
            layout.addItem(item);
            item.setProperty("left", "" + 0 + "px");
            item.setProperty("top", "" + mTopContent + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "back_matter_first_page", "${chapter}");
            layout.addItem(item);
            item.setProperty("border-top-color", "rgb(0, 0, 0)");
            item.setProperty("border-top-style", "solid");
            item.setProperty("border-top-width", "1pt");
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", boldFont);
            item.setProperty("font-size", "22pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("top", "" + mTopTitle + "px");
            item.setProperty("width", "" + w + "px");

            item = PageLayoutItem.create(PdfPageLayoutItemType.TEXT, "back_matter_first_page", "${p}");
            layout.addItem(item);
            item.setProperty("color", "rgb(0, 0, 0)");
            item.setProperty("font-family", setFont);
            item.setProperty("font-size", "10pt");
            item.setProperty("left", "" + mLeft + "px");
            item.setProperty("line-height", "1.5em");
            item.setProperty("padding-top", "5pt");
            item.setProperty("text-align", "center");
            item.setProperty("top", "" + mTopPageNumber + "px");
            item.setProperty("width", "" + w + "px");
        }
    }

    // centimetres to inches, then to CSS pixels
    private static int toPixels(double centimeters) {
        // The product makes one layout unit about 37.824px; the int cast truncates toward zero, so
        // 2.0 gives 75.648 and becomes 75, and negative input rounds up toward zero.
        final double PIXELS_PER_INCH = 96.0;
        return (int) (centimeters * 0.39399999380111694 * PIXELS_PER_INCH);
    }
}
