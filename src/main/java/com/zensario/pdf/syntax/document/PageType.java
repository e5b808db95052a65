package com.zensario.pdf.syntax.document;

public enum PageType {

    // first pages, major document divisions
    CHAPTER_FIRST_PAGE,
    PART_FIRST_PAGE,
    APPENDIX_FIRST_PAGE,
    FRONT_MATTER_FIRST_PAGE,
    BACK_MATTER_FIRST_PAGE,

    // all other pages
    BLANK_PAGE,
    DESIGN_PAGE;

    public final boolean isFirstPage() {
        // A constant counts as a first page only while its name ends in FIRST_PAGE, so new
        // first-page kinds must keep that suffix.
        return this.toString().endsWith("FIRST_PAGE");
    }
}
