/*
 * Builds the web page for one fragment of a book: a chapter, a heading with its section, a single
 * element, or just the book title. build copies the targets from a ContentLocator into fields,
 * sets up the Page with styles, scripts and body attributes, and hands a JSON options object to a
 * FragmentController script. buildOptions, called from build, supplies the title and the exported
 * element HTML. When numbering is shown, it replays section counters through the preceding
 * chapters and elements inside a NumberingContext, so the fragment's numbers match their place in
 * the whole book.
 */
package com.zensario.book.viewer;

import com.zensario.ModuleType;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.BookName;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ElementHtmlExporter;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.html.FootnotePanel;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.color.ColorType;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.render.ChapterTitle;
import com.zensario.render.ElementTitle;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public final class FragmentPageBuilder
{
   /**
    * These fields are overwritten at the start of each build and then read by buildOptions, so
    * they only hold meaning during a build.
    */
   private BookHolder holder;
   private Publishing publishing;
   private Book book;
   private Chapter chapter;
   private ChapterElement element;
   /**
    * Locator suffix; when set, every element id in the chapter is rewritten as prefix_id and the
    * original is kept in the actualId attribute.
    */
   private String elementPrefix;

   public final Page build( ContentLocator loc, BookHolder holder, boolean preview, boolean editor, boolean enableDownload )
   {
      this.holder = holder;
      this.publishing = loc.publishing;
      this.book = loc.book;
      this.chapter = loc.chapter;
      this.element = loc.element;
      this.elementPrefix = loc.suffix;

      Theme theme = this.book.getWebTheme();
      WebViewerLayout layout = this.book.getWebViewerLayout();
      JsonObject options_ = layout.getLayoutOptions();

      try {
         boolean showNumbering = options_.isTrue( "fragment_show_numbering" );
         // The options from buildOptions are wrapped by the fragment module; the page title is
         // their "title" with tags removed.
         JsonObject o = ModuleType.FRAGMENT.createOption( this.buildOptions( theme, showNumbering ) );
         String title = TextMode.REMOVE_TAG.get( o.getString( "title" ) );
         Page page = new Page( title, this.book.getLocale() );
         page.addBodyAttribute( "data-book-id", this.book.getId() );
         String bookTitle = options_.getString( "title" );
         if ( StringUtils.isBlank( bookTitle ) ) {
            // A blank title option falls back to the "${title}" template handed to BookName.
            bookTitle = "${title}";
         }

         page.addBodyAttribute( "data-book-title", ( new BookName( this.book, this.publishing, bookTitle ) ).render() );
         page.addWebStyles( new Web[]{ Web.WEB, Web.CONTENT, Web.DOC, Web.FRAGMENT } );
         page.applyModuleForBook( ModuleType.FRAGMENT, this.book, ExportType.WEB );
         page.addWebScripts( new Web[]{ Web.WEB, Web.CONTENT, Web.DOC, Web.FRAGMENT } );
         o.putString( "id", this.book.getId() );
         if ( this.chapter != null ) {
            o.putValue( "chapter", this.chapter.toJson( JsonMode.SIMPLE ) );
         }

         if ( this.element != null ) {
            page.addBodyAttribute( "elementId", this.element.getId() );
         }

         o.putValue( "book", this.book.toJson( JsonMode.SIMPLE ) );
         o.putEnum( "mainType", this.book.getWebViewerMainType() );
         o.putString( "hideMainTocLevel", WebUtils.nextHeadingLevel( this.book ) );
         o.putEnum( "color", ColorType.get( options_.getString( "theme_color" ) ) );
         o.putBoolean( "preview", preview );
         o.putBoolean( "editor", editor );
         o.putBoolean( "breadcrumb", enableDownload );
         // Preview turns off comments and same-window links; editor mode never disables content
         // copy.
         o.putBoolean( "enableComment", preview ? false : this.book.isSupportComment() );
         o.putBoolean( "enablePrint", !options_.isTrue( "fragment_hide_print_button" ) );
         o.putBoolean( "disableContentCopy", editor ? false : options_.isTrue( "disable_content_copy" ) );
         o.putBoolean( "openLinkInCurrent", preview ? false : options_.isTrue( "open_link_in_current" ) );
         o.putBoolean( "showNumbering", showNumbering );
         // Set only for book owners or collaborators when a chapter is known; for example, chapter
         // 42 and element 7 give "/r/editor/edit/42#7". Otherwise the value is null.
         o.putString( "editorUrl", AccessControlHelper.hasAccess( this.book, new AccessControlType[]{ AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR } ) && this.chapter != null ? "/r/editor/edit/" + this.chapter.getId() + ( this.element == null ? "" : "#" + this.element.getId() ) : null );
         if ( preview || options_.isTrue( "fragment_show_viewer_link" ) ) {
            // Points at the publication link when published, else at the book viewer route; the
            // anchor is the element's context id, or the chapter's when there is no element.
            String link = this.publishing == null ? "/r/viewer/book/" + this.book.getId() : "/" + this.publishing.getLink();
            if ( this.element != null ) {
               link = link + "#" + this.element.getContextId();
            } else if ( this.chapter != null ) {
               link = link + "#" + this.chapter.getContextId();
            }

            o.putString( "viewerUrl", link );
         }

         page.addFormattedScript( "Applications.init(() => new FragmentController(), %s);", o );
         return page;
      } catch ( Exception e ) {
         // Any exception, checked or not, reaches the caller wrapped in a RuntimeException.
         throw new RuntimeException( e );
      }
   }

   /**
    * Without a chapter only the book title is returned; with one, the title, the exported
    * elements, footnotes and section view are added.
    */
   @SneakyThrows
   private JsonObject buildOptions( Theme theme, boolean showNumbering )
   {
      JsonObject o = new JsonObject();
      if ( this.chapter != null ) {
         // The current numbering context is bound to this book and chapter; the finally block
         // closes it, and a failure from close is attached as suppressed to an earlier failure.
         NumberingContext ctx = NumberingContext.currentContext();
         Throwable primary = null;

         List elements;
         try {
            ctx.setBook( this.book );
            if ( showNumbering ) {
               // advance the numbering through all chapters up to the current one
               Iterator chapterIt = this.holder.getChapters().iterator();

               while ( chapterIt.hasNext() ) {
                  Chapter chapter = (Chapter) chapterIt.next();
                  if ( chapter.isRenumbered() ) {
                     ctx.resetChapterCounter();
                  }

                  boolean isCurrent = chapter.getId().equals( this.chapter.getId() );
                  if ( isCurrent && this.element == null ) {
                     o.putString( "title", ( new ChapterTitle( this.chapter, theme, false ) ).buildNumberedTitle() );
                     break;
                  }

                  // Chapter types without a numbering type leave all counters unchanged.
                  StyleType type = chapter.getType().getNumberingType();
                  if ( type != null ) {
                     ( new SectionNumber( theme.getStyleByType( type ) ) ).formatAndAdvance();
                  }

                  if ( isCurrent ) {
                     break;
                  }
               }
            } else if ( this.element == null ) {
               // Without numbering, a chapter target gets its plain resolved title; element
               // targets get their title in the scan below.
               o.putString( "title", this.chapter.resolveTitle( new TextMode[]{ TextMode.PLAIN_TITLE, TextMode.HTML_MD } ) );
            }

            ctx.setChapter( this.chapter );
            elements = this.holder.getChapterElements( this.chapter );
            if ( this.elementPrefix != null ) {
               Iterator elementIt = elements.iterator();

               while ( elementIt.hasNext() ) {
                  ChapterElement element = (ChapterElement) elementIt.next();
                  String id = element.getId();
                  // For example, prefix "c5" and id "e9" give "c5_e9" with actualId "e9";
                  // sameElement checks both ids.
                  element.setId( this.elementPrefix + "_" + id );
                  element.setAttribute( "actualId", id );
               }
            }

            List<ChapterElement> subElements = new ArrayList();
            if ( this.element != null ) {
               if ( this.element.isHeading() ) {
                  // collect the elements after the heading up to the next heading of the same or a higher level
                  boolean found = false;
                  Iterator headingIt = elements.iterator();

                  scan:
                  while ( true ) {
                     while ( true ) {
                        if ( !headingIt.hasNext() ) {
                           break scan;
                        }

                        ChapterElement element = (ChapterElement) headingIt.next();
                        if ( found ) {
                           if ( element.isHeading() && element.getType().compareTo( this.element.getType() ) <= 0 ) {
                              break scan;
                           }
                           subElements.add( element );
                        } else if ( sameElement( this.element, element ) ) {
                           found = true;
                           // A numbered element title is built only for main or appendix chapters
                           // with numbering on; otherwise the element's raw content is the title.
                           if ( showNumbering && ( this.chapter.isMain() || this.chapter.isAppendix() ) ) {
                              o.putString( "title", ( new ElementTitle( element, theme ) ).buildElementTitle() );
                           } else {
                              o.putString( "title", element.getContent() );
                           }
                        } else {
                           // Headings and captioned elements before the target advance their
                           // counters, so the target's number matches the full book.
                           StyleType numberingType;
                           if ( showNumbering && ( element.isHeading() || element.hasCaption() ) && ( numberingType = element.getStyleType().getNumberingType() ) != null ) {
                              ( new SectionNumber( theme.getStyleByType( numberingType ) ) ).formatAndAdvance();
                           }
                        }
                     }
                  }
               } else {
                  // For a non-heading target only that element is exported. Before it, only
                  // captioned elements advance counters; headings do not advance them in this
                  // branch.
                  Iterator elementIter = elements.iterator();

                  while ( elementIter.hasNext() ) {
                     ChapterElement element = (ChapterElement) elementIter.next();
                     if ( sameElement( this.element, element ) ) {
                        subElements.add( element );
                        break;
                     }

                     StyleType numberingType;
                     if ( showNumbering && element.hasCaption() && ( numberingType = element.getStyleType().getNumberingType() ) != null ) {
                        ( new SectionNumber( theme.getStyleByType( numberingType ) ) ).formatAndAdvance();
                     }
                  }
               }
            } else {
               // A chapter target exports every element of the chapter.
               subElements.addAll( elements );
            }

            o.putValue( "elements", ( new ElementHtmlExporter() ).exportElements( theme, subElements ) );
            new FootnotePanel();
            o.putValue( "footnotes", FootnotePanel.toJson() );
            o.putEnum( "sectionView", this.chapter.getSectionView() );
         } catch ( Throwable t ) {
            primary = t;
            throw t;
         } finally {
            // On normal exit close is called directly; any exception it throws propagates on its
            // own.
            if ( ctx != null ) {
               if ( primary != null ) {
                  try {
                     ctx.close();
                  } catch ( Throwable suppressed ) {
                     primary.addSuppressed( suppressed );
                  }
               } else {
                  ctx.close();
               }
            }

         }
      } else {
         // Book-level fragment: the title is plain with markdown removed, and no elements are
         // exported.
         o.putString( "title", this.book.formatTitle( new TextMode[]{ TextMode.PLAIN_TITLE, TextMode.REMOVE_MD } ) );
      }

      return o;
   }

   /**
    * True when the ids match, or when the item's actualId equals the current id; this lets a
    * target with its plain id find an element renamed with a prefix.
    */
   private static boolean sameElement( ChapterElement current, ChapterElement item )
   {
      String id = current.getId();
      return id.equals( item.getId() ) || id.equals( item.getStringAttribute( "actualId" ) );
   }
}
