/*
 * Tracks where the reader is in a book as a trail of titles: part, main chapter and heading levels
 * one to five. It writes that trail as a slash-separated breadcrumb div. enterChapter replaces the
 * part or main title when a chapter starts and clears all headings. setHeading records one heading
 * and clears the deeper levels. render writes the trail, cut off by a maximum heading level. For
 * articles, entering a chapter leaves every field unchanged.
 */
package com.zensario.book.breadcrumb;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.SectionNumber;

public final class Breadcrumb {

    private final Book book;
    private String partTitle;
    private String mainTitle;
    private String heading1;
    private String heading2;
    private String heading3;
    private String heading4;
    private String heading5;
    /**
     * True after entering a part that is an appendix part; it stops a following back-matter
     * chapter from dropping the part title.
     */
    private boolean inAppendixPart;

    public Breadcrumb(Book book) {
        this.book = book;
    }

    public final void enterChapter(Chapter chapter, Theme theme) {
        // Null when no theme is given; otherwise an anchor to the chapter's context id. Its text
        // is the section number from the part, chapter or appendix title style plus a space, then
        // the resolved title; other chapter kinds get no number prefix.
        String title = theme == null ? null : ( new StringBuilder() ).append( "<a class=\"breadcrumb\" href=\"#" ).append( chapter.getContextId() ).append( "\">" ).append( ( chapter.isPart() ? ( new SectionNumber( theme.getStyleByType( StyleType.PART_TITLE ) ) ).formatNumber( false ) + " " : ( chapter.isMain() ? ( new SectionNumber( theme.getStyleByType( StyleType.CHAPTER_TITLE ) ) ).formatNumber( false ) + " " : ( chapter.isAppendix() ? ( new SectionNumber( theme.getStyleByType( StyleType.APPENDIX_TITLE ) ) ).formatNumber( false ) + " " : "" ) ) ) + chapter.resolveTitle( new TextMode[] { TextMode.PLAIN_TITLE, TextMode.HTML_MD } ) ).append( "</a>" ).toString();
        if( !this.book.isArticle() ) {
            if( chapter.isPart() ) {
                this.partTitle = title;
                this.mainTitle = null;
                this.inAppendixPart = chapter.isAppendixPart();
            } else {
                this.mainTitle = title;
                // An always-top chapter, or back matter that is neither an appendix nor inside an
                // appendix part, leaves the current part, so the part title drops out of the
                // trail.
                if( chapter.isAlwaysTop() || chapter.isBackMatter() && !chapter.isAppendix() && !this.inAppendixPart ) {
                    this.partTitle = null;
                    this.inAppendixPart = false;
                }
            }

            // Any new chapter starts with no headings, so headings from the previous chapter never
            // leak into the trail.
            this.heading1 = null;
            this.heading2 = null;
            this.heading3 = null;
            this.heading4 = null;
            this.heading5 = null;
        }

    }

    /**
     * Setting a level clears every deeper level; for example, a new HEADING2 discards the stored
     * HEADING3 to HEADING5. Types other than HEADING1 to HEADING5 are ignored.
     */
    public final void setHeading( StyleType type, String heading ) {
        if( type == StyleType.HEADING1 ) {
            this.heading1 = heading;
            this.heading2 = null;
            this.heading3 = null;
            this.heading4 = null;
            this.heading5 = null;
        } else if( type == StyleType.HEADING2 ) {
            this.heading2 = heading;
            this.heading3 = null;
            this.heading4 = null;
            this.heading5 = null;
        } else if( type == StyleType.HEADING3 ) {
            this.heading3 = heading;
            this.heading4 = null;
            this.heading5 = null;
        } else if( type == StyleType.HEADING4 ) {
            this.heading4 = heading;
            this.heading5 = null;
        } else if( type == StyleType.HEADING5 ) {
            this.heading5 = heading;
        }

    }

    public final void render( XmlWriter writer, StyleType maxHeading ) {
        writer.openTag( "div", "class", "breadcrumb" );

        if( this.partTitle != null ) {
            writer.appendText( this.partTitle + " / " );
        }

        writer.appendText( this.mainTitle );

        // heading level taken from the style name, e.g. HEADING3 -> 3
        int level = Integer.parseInt( maxHeading.toString().replaceFirst( "HEADING", "" ) );
        // Only levels above maxHeading are shown. With HEADING3 the level is 3, so heading1 and
        // heading2 appear and heading3 does not; heading5 is never written here. A maxHeading
        // whose name is not HEADING plus digits makes parseInt throw NumberFormatException.
        if( level > 1 ) {
            appendSegment( writer, this.heading1 );
        }

        if( level > 2 ) {
            appendSegment( writer, this.heading2 );
        }

        if( level > 3 ) {
            appendSegment( writer, this.heading3 );
        }

        if( level > 4 ) {
            appendSegment( writer, this.heading4 );
        }

        writer.openTag( new Object[] { "/div" } );
    }

    /**
     * Levels that are null are skipped entirely, so a gap in the headings adds no empty " / "
     * separator.
     */
    private static void appendSegment( XmlWriter writer, String segment ) {
        if( segment != null ) {
            writer.appendText( " / " + segment );
        }

    }
}
