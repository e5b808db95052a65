/*
 * Builds the viewer Page for a book. It resolves the web viewer layout, gets the options object
 * from ViewerOptionsBuilder, creates the page titled with a plain-text title, sets the favicon
 * through FaviconHelper, and adds styles and scripts. It finishes with an init script that embeds
 * the options. HTML export uses relative resource paths, per-book script files and the exporter as
 * URL rewriter; other export types use Web bundles and analytics.
 */
package com.zensario.html.layout;

import com.zensario.ModuleType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportType;
import com.zensario.book.export.html.HtmlResourceExporter;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.html.Web;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.library.LibraryResolver;
import com.zensario.webpage.WebPageRenderer;

/**
 * Builds web view page for book.
 */
public final class ViewerPageBuilder   {

    private final BookHolder bookHolder;
    private final Book book;
    private final Library library;
    private final ExportType exportType;
    /**
     * Not final because only the resolver constructor sets it, after delegating; the other
     * constructors leave it null.
     */
    private String chapterAlias;
    private final boolean preview;

    /**
     * Finds the library through the resolver and fixes the export type to WEB, without preview.
     */
    public ViewerPageBuilder( BookHolder bookHolder, String chapterAlias, LibraryResolver libraryResolver )  {

        this( bookHolder, libraryResolver.findLibraryForBook( bookHolder.getBook() ), ExportType.WEB );
        this.chapterAlias = chapterAlias;
    }

    public ViewerPageBuilder( BookHolder bookHolder, Library library, ExportType exportType )  {

        // Delegates with preview set to false.
        this( bookHolder, library, exportType, false );
    }

    public ViewerPageBuilder( BookHolder bookHolder, Library library, ExportType exportType, boolean preview )  {

        this.bookHolder = bookHolder;
        this.book = bookHolder.getBook();
        this.library = library;
        this.exportType = exportType;
        this.preview = preview;
    }

    /**
     * Passes no exporter; only the HTML branch of createPage uses one.
     */
    public final Page createPage( )  {

        return createPage( null );
    }

    public final Page createPage( HtmlResourceExporter htmlResourceExporter )  {

        // The layout is resolved here as well, for the favicon options and the footer page id;
        // ViewerOptionsBuilder resolves its own copy.
        WebViewerLayout webViewerLayout = book.resolveWebViewerLayout( library );
        JsonObject layoutOptions = webViewerLayout.getLayoutOptions();
        ViewerOptionsBuilder optionsBuilder = new ViewerOptionsBuilder( bookHolder, library, exportType, chapterAlias );
        JsonObject options = optionsBuilder.buildOptions();
        String title = options.getString( "title" );
        // The title is stripped of tags and markdown, and the same plain text is reused for the
        // data-book-title attribute.
        Page page = new Page( TextMode.REMOVE_TAG.get( title, TextMode.REMOVE_MD ), book.getLocale() );


        page.addBodyAttribute( "data-book-id", book.getId() );
        page.addBodyAttribute( "data-book-title", TextMode.REMOVE_TAG.get( title, TextMode.REMOVE_MD ) );

        // For HTML the exporter rewrites page URLs; every other export type enables analytics
        // instead.
        if ( exportType == ExportType.HTML )
            page.setUrlRewriter( htmlResourceExporter );
        else
            page.enableAnalytics();

        FaviconHelper faviconHelper = new FaviconHelper( exportType );
        faviconHelper.setFaviconFromOptions( page, layoutOptions, library );
        addStyles( page );
        addScripts( page );
        // Added after buildOptions so it lands in the same object that the init script embeds
        // below.
        options.putBoolean( "preview", preview );

        // Main and footer pages are put before the init script is added, and both receive the
        // options object.
        WebPageRenderer.putMainPage( page, options, book.getStringAttribute( "R_WEB_VIEWER_MAIN_PAGE_ID" ) );

        WebPageRenderer.putFooterPage( page, options, webViewerLayout.getStringAttribute( "R_FOOTER_PAGE_ID" ) );
        // Added last, so the embedded options include every key put before it, including
        // "preview".
        page.addFormattedScript( "Applications.init(() => new ViewerController(), %s);", options );

        return page;
    }

    /**
     * Module styles for the book and library are applied after the base styles, in both branches.
     */
    private void addStyles( Page page ) {

        if ( exportType == ExportType.HTML )  {
            page.addStyle( "resource/style/web.css" );
            page.addStyle( "resource/style/content.css" );
            page.addStyle( "resource/style/doc.css" );
            page.addStyle( "resource/style/wv.css" );
            page.addStyle( "resource/style/librarysearch.css" );
            page.addStyle( "resource/style/wp.css" );
        }  else
            page.addWebStyles( Web.WEB, Web.CONTENT, Web.DOC, Web.WV, Web.LIBRARYSEARCH, Web.WP );

        page.applyModuleForBookAndLibrary( ModuleType.WV, book, library, exportType );
    }

    private void addScripts( Page page ) {

        if ( exportType == ExportType.HTML )  {
            page.addScript( "resource/script/web.js" );
            page.addScript( "resource/script/content.js" );
            page.addScript( "resource/script/doc.js" );
            page.addScript( "resource/script/wv.js" );
            page.addScript( "resource/script/librarysearch.js" );
            page.addScript( "resource/script/wp.js" );
            page.addScript( "resource/script/html.js" );
            page.addScript( "resource/script/html_i18n.js" );
            page.addScript( "resource/script/html_color.js" );
            // Per-book files are named by source id; source id "b1" gives
            // "resource/script/html_b1.js" and "resource/script/html_search_b1.js". With a
            // library, the library and cross-reference scripts are added too.
            String bookId = bookHolder.getSourceId();
            page.addScript( String.format( "resource/script/html_%s.js", bookId ) );
            page.addScript( String.format( "resource/script/html_search_%s.js", bookId ) );
            if ( library != null )  {
                page.addScript( "resource/script/html_library.js" );
                page.addScript( String.format( "resource/script/html_cross_reference_%s.js", bookId ) );
            }
        }  else
            page.addWebScripts( Web.WEB, Web.CONTENT, Web.DOC, Web.WV, Web.LIBRARYSEARCH, Web.WP );

    }
}
