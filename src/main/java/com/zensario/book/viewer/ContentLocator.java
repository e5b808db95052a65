/*
 * Turns a locator string, plus an optional path inside a publication, into the publishing, book,
 * chapter and element it points to; fields with no match stay null. With a pubPath, the locator
 * names a book and pubPath is tried in turn as a chapter id, an element id in that book, then
 * through ChapterResolver. Without one, the locator is tried as a chapter id, an element id, a
 * book id and finally an underscore-prefixed element id. The first match wins and also fills in
 * the containing chapter and book.
 */
package com.zensario.book.viewer;

import com.zensario.base.RequestContext;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ChapterResolver;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.model.Condition;

import java.util.List;

public final class ContentLocator
{
  public Publishing publishing;
  public Book book;
  public Chapter chapter;
  public ChapterElement element;
  /**
   * Set only when ChapterResolver matched pubPath to an element; it holds the resolver's chapter
   * id, which FragmentPageBuilder uses as the element id prefix.
   */
  public String suffix;

  public ContentLocator( String locator, String pubPath )
  {
    if ( pubPath != null ) {
      // The locator is first treated as the book id of a primary publishing; without one, the book
      // is looked up directly and publishing stays null.
      this.publishing = PublishingLookup.findPrimaryByBookId( locator );
      if ( this.publishing == null ) {
        this.book = BookUtils.findBookById( locator );
      } else {
        this.book = this.publishing.getBook();
      }
      if ( this.book != null ) {
        RequestContext.cacheModel( this.book );
        this.chapter = Chapter.findById( pubPath );
        if ( this.chapter == null ) {
          // element with the given id inside a chapter of this book
          List elements = ChapterElementHelper.findElements( ( cond ) -> {
            cond.addEqual( "R_ID", pubPath );
            cond.addInSubquery( "R_CHAPTER_ID", "R_ID", "R_CHAPTER", Condition.ofPairs( new String[]{ "R_BOOK_ID", this.book.getId() } ) );
          } );
          if ( !elements.isEmpty() ) {
            this.element = (ChapterElement) elements.get( 0 );
          }

          if ( this.element == null ) {
            ChapterResolver r = new ChapterResolver( this.book );
            this.chapter = r.findChapter( pubPath );
            if ( this.chapter == null ) {
              this.element = r.findElement( pubPath );
              if ( this.element != null ) {
                this.suffix = r.getChapterId();
                this.chapter = this.element.getChapter();
              }
            }
          }
          // An element found by the direct query carries no chapter yet, so the chapter is taken
          // from the element.
          if ( this.element != null && this.chapter == null ) {
            this.chapter = this.element.getChapter();
          }
        }
      }

    } else {
      this.chapter = Chapter.findById( locator );
      if ( this.chapter != null ) {
        this.book = this.chapter.getBook();
      } else {
        this.element = ChapterElementHelper.findElementCached( locator );
        if ( this.element != null ) {
          this.chapter = this.element.getChapter();
          this.book = this.chapter.getBook();
        } else {
          Book book = BookUtils.findBookById( locator );
          if ( book != null ) {
            this.book = book;
            // An article opens on its first chapter; for other books chapter stays null, meaning
            // the whole book.
            if ( book.isArticle() ) {
              this.chapter = book.getChapters().get( 0 );
            }
          } else {
            // locator of the form "<prefix>_<elementId>"
            int idx = locator.indexOf( "_" );
            if ( idx != -1 ) {
              // Uses the text after the first underscore; for example, "ab_123" looks up element
              // "123".
              this.element = ChapterElementHelper.findElementCached( locator.substring( idx + 1 ) );
              if ( this.element != null ) {
                this.chapter = this.element.getChapter();
                this.book = this.chapter.getBook();
              }
            }
          }
        }
      }
    }
  }
}
