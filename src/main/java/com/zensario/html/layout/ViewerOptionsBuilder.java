/*
 * Assembles the JSON options object that ViewerPageBuilder embeds in the viewer's init script. It
 * starts from ModuleType.WV.createOption for the export type. It then adds the title and base
 * link, the book's identity, the supported list-type chapters, the logo link, the target chapter,
 * a nested layoutOption object and finally the logo. Keys that depend on the current user, mail,
 * search, sharing, banners and publishing are added only outside HTML export; HTML export instead
 * gets an "origin". Most flags are read from the layout options of the web viewer layout that the
 * book resolves for the library. The export type also decides between relative file links and
 * server paths.
 */
package com.zensario.html.layout;

import com.zensario.ModuleType;
import com.zensario.ai.chatbot.ChatbotAssistantFinder;
import com.zensario.api.domain.LabelManager;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.LogoHelper;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Banner;
import com.zensario.book.domain.BannerService;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.BookName;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.color.ColorType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.util.AppUtils;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds configuration options for the web book viewer frontend.
 * Handles layout settings, banners, chapters, search, and AI chatbot configuration.
 */
public final class ViewerOptionsBuilder  {

    private final BookHolder bookHolder;
    private final Book book;
    private final ExportType exportType;
    private final Library library;
    /**
     * May hold a chapter id or a chapter alias; null means no chapter key is written.
     */
    private final String chapterAlias;

    /**
     * Uses no library and the holder's own export type, so library keys are skipped and an HTML
     * baseHref is "index.html".
     */
    public ViewerOptionsBuilder( BookHolder bookHolder )  {
        this( bookHolder, null, bookHolder.getExportType(), null );
    }

    public ViewerOptionsBuilder( BookHolder bookHolder, Library library, ExportType exportType, String chapterAlias )  {
        this.bookHolder = bookHolder;
        this.book = bookHolder.getBook();
        this.library = library;
        this.exportType = exportType;
        this.chapterAlias = chapterAlias;
    }

    /**
     * Each call queries chapters and other records again and puts a new random "uuid", so two
     * calls never return identical objects.
     */
    public final JsonObject buildOptions()  {
        WebViewerLayout webViewerLayout = book.resolveWebViewerLayout( library );
        JsonObject layoutOptionsJson = webViewerLayout.getLayoutOptions();

        Publishing publishing = bookHolder.getPublishing();
        JsonObject options = ModuleType.WV.createOption( exportType );

        // A blank layout title falls back to the "${title}" template, which BookName renders
        // against the book and its publishing.
        String layoutTitle = layoutOptionsJson.getString( "title" );

        if ( StringUtils.isBlank( layoutTitle ) )
            layoutTitle = "${title}";

        options.putString( "title", new BookName( book, bookHolder.getPublishing(), layoutTitle ).render() );
        // Examples of baseHref: for HTML with a library and export link "guide" it is
        // "guide.html", with no export link it is "<book id>.html", and with no library it is
        // "index.html". For other types, publishing link "guide" gives "/guide"; with no link it
        // is "/r/viewer/book/<source id>".
        if ( exportType == ExportType.HTML )  {
            if ( library == null )
                options.putString( "baseHref", "index.html" );
            else if ( publishing != null && StringUtils.isNotBlank( publishing.getExportLink( exportType ) ) )
                options.putString( "baseHref", publishing.getExportLink( exportType ) + ".html" );
            else
                options.putString( "baseHref", book.getId() + ".html" );
        }  else  {
            if ( publishing != null && StringUtils.isNotBlank( publishing.getLink() ) )
                options.putString( "baseHref", "/" + publishing.getLink() );
            else
                options.putString( "baseHref", "/r/viewer/book/" + bookHolder.getSourceId() );
        }
        // Written only when true, so the key is absent whenever mail sharing is off or no SMTP
        // host is configured.
        if ( Preference.SMTP_HOST.configured() && Preference.ENABLE_MAIL_SHARING.getBoolean() )
            options.putBoolean( "enableMailSharing", true );

        options.putString( "uuid", AppUtils.generateRandomHex() );
        // "id" is the holder's source id and "originalId" the book's own id; the publishing branch
        // below queries chapters by each separately.
        options.putString( "id", bookHolder.getSourceId() );
        options.putEnum( "type", book.getType() );
        // Requires an article to have at least one chapter, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        if ( book.isArticle() )  {
            // Get the article chapter id
            options.putString( "articleChapterId", book.getChapters().get( 0 ).getId() );
        }
        options.putString( "originalId", book.getId() );
        options.putString( "name", book.formatTitle( TextMode.PLAIN_TITLE, TextMode.HTML_MD ) );
        options.putString( "author", book.formatAuthor( TextMode.HTML_MD ) );
        // A value of -1 means no content edit time was recorded, so the plain update time is sent
        // instead.
        long time = book.getContentEditedTimeInMillis();
        if ( time == -1 )
            time = book.getUpdateTimeInMillis();
        options.putLong( "time", time );

        LabelManager.putLabels( options, book, true );
        options.putEnum( "color", ColorType.get( layoutOptionsJson.getString( "theme_color" ) ) );
        options.putEnum( "mainType", book.getWebViewerMainType() );
        options.putString( "hideMainTocLevel", WebUtils.nextHeadingLevel( book ) );

        // Adds one keyword per exportable list-type chapter, for example a glossary chapter adds
        // "glossary". Nothing removes duplicates, so two index chapters add "index" twice.
        // Chapters that are not exportable for this export type are skipped.
        JsonArray supportedChapters = new JsonArray();
        Consumer<Chapter> action = chapter -> {
            if ( chapter.isExportable( exportType ) )  {
                ChapterType chapterType = chapter.getType();
                if ( chapterType == ChapterType.LIST_OF_FIGURES )
                    supportedChapters.addString( "figure" );
                else if ( chapterType == ChapterType.LIST_OF_TABLES )
                    supportedChapters.addString( "table" );
                else if ( chapterType == ChapterType.LIST_OF_CODES )
                    supportedChapters.addString( "code" );
                else if ( chapterType == ChapterType.GLOSSARY )
                    supportedChapters.addString( "glossary" );
                else if ( chapterType == ChapterType.ABBREVIATION )
                    supportedChapters.addString( "abbreviation" );
                else if ( chapterType == ChapterType.INDEX )
                    supportedChapters.addString( "index" );
            }
        };
        // In publishing mode, figure, table and code lists are read from the book id, but
        // glossary, abbreviation and index chapters are read from the source id. Otherwise all six
        // types come from the book id.
        if ( bookHolder.isPublishingMode() )  {
            ModelQueries.forEach( Chapter.class, query -> {
                query.addEqual( "R_BOOK_ID", book.getId() );
                query.addInValues( "R_TYPE", ChapterType.LIST_OF_FIGURES, ChapterType.LIST_OF_TABLES, ChapterType.LIST_OF_CODES );
            }, action );
            ModelQueries.forEach( Chapter.class, query -> {
                query.addEqual( "R_BOOK_ID", bookHolder.getSourceId() );
                query.addInValues( "R_TYPE", ChapterType.GLOSSARY, ChapterType.ABBREVIATION, ChapterType.INDEX );
            }, action );
        }  else  {
            ModelQueries.forEach( Chapter.class, query -> {
                query.addEqual( "R_BOOK_ID", book.getId() );
                query.addInValues( "R_TYPE", ChapterType.LIST_OF_FIGURES, ChapterType.LIST_OF_TABLES, ChapterType.LIST_OF_CODES,
                        ChapterType.GLOSSARY, ChapterType.ABBREVIATION, ChapterType.INDEX );
            }, action );
        }
        options.putValue( "supportedChapters", supportedChapters );
        // A blank logo_url with a library links to "/r/library_search/<library id>". Otherwise
        // logo_url is copied as is, and it can be blank when there is no library.
        String logoUrl = layoutOptionsJson.getString( "logo_url" );
        if ( StringUtils.isBlank( logoUrl ) && library != null )  {
            options.putString( "logoHref", "/r/library_search/" + library.getId() );
        }  else
            options.putString( "logoHref", logoUrl );
        // The config stores a chapter id, but the viewer receives that chapter's context id; an
        // unknown id leaves the key out.
        String defaultChapterId = book.getConfigString( "default_chapter_id", null );
        if ( StringUtils.isNotBlank( defaultChapterId ) )  {
            Chapter defaultChapter = Chapter.findById( defaultChapterId );
            if ( defaultChapter != null )
                options.putString( "defaultChapterId", defaultChapter.getContextId() );
        }
        if ( library != null )  {
            options.putString( "libraryId", library.getId() );
            options.putString( "libraryName", library.getName() );
            options.putBoolean( "hideSearchInTop", library.getConfigBoolean( "hide_search_in_top", false ) );
        }
        // The alias is first tried as a chapter id, then as an alias within this book. If neither
        // matches, the raw value is passed through unchanged.
        if ( chapterAlias != null )  {
            Chapter chapter = Chapter.findById( chapterAlias );
            if ( chapter == null )  {
                chapter = ModelQueries.findOne( Chapter.class, query -> {
                    query.addEqual( "R_BOOK_ID", book.getId() );
                    query.addEqual( "R_ALIAS", chapterAlias );
                } );
            }
            if ( chapter != null )
                options.putString( "chapterId", chapter.getContextId() );
            else
                options.putString( "chapterId", chapterAlias );
        }
        // Both TOC levels are lowercased, so the book must return non-null values here.
        options.putString( "hideTocLevel", book.getHideTocLevel().toLowerCase() );
        options.putString( "unfoldTocLevel", book.getUnfoldTocLevel().toLowerCase() );
        // Written for every export type, unlike the flags inside the non-HTML branch below.
        options.putBoolean( "disableFileExport", Preference.DISABLE_FILE_EXPORT.getBoolean() );
        if ( exportType != ExportType.HTML )  {
            User user = RequestContext.getUser();
            if ( user != null )  {
                // Without a signed-in user, "editable" and "project" are both left out.
                options.putBoolean( "editable", book.canEdit( user ) );
                Project project = book.getProject();
                // Wraps the book's project inside each opened ancestor and stops at the first
                // ancestor that is not opened. With A→B→C, all opened and C the book's project,
                // the result is {A, child:{B, child:{C}}}. If B is not opened, the result is just
                // C. Access is checked on the book's project only.
                if ( project != null && project.hasAccess( user ) && project.getConfigBoolean( "opened", false ) )  {
                    // Project json, nested inside its opened parents
                    JsonObject projectJson = project.toJson( JsonMode.SIMPLE );
                    Project parentProject = project.getParent();
                    while ( parentProject != null && parentProject.getConfigBoolean( "opened", false ) )  {
                        JsonObject parentJson = parentProject.toJson( JsonMode.SIMPLE );
                        parentJson.putValue( "child", projectJson );
                        projectJson = parentJson;
                        parentProject  = parentProject.getParent();
                    }
                    options.putValue( "project", projectJson );
                }
            }
            options.putBoolean( "supportSearchSuggestions", book.isSearchSuggestionsEnabled() );
            options.putBoolean( "supportSharing", book.getConfigBoolean( "support_sharing", true ) );
            options.putBoolean( "supportFeedback", book.getConfigBoolean( "support_feedback", true ) );
            options.putBoolean( "supportComment", book.isSupportComment() );

            options.putBoolean( "supportMdDownload", Preference.SUPPORT_CHAPTER_MD_DOWNLOAD.isTrue() );
            // Set only when file export is enabled, chapter PDF download is allowed, the book does
            // not disable it, and both a PDF theme and a page layout exist; otherwise the key is
            // absent.
            if ( Preference.DISABLE_FILE_EXPORT.isFalse() && Preference.SUPPORT_CHAPTER_PDF_DOWNLOAD.isTrue() && !book.isPdfDownloadDisabled() && book.getPdfTheme() != null && book.getPageLayout() != null )
                options.putBoolean( "supportChapterPdfDownload", true );


            // Requires AI to be configured and at least one chatbot found for the current user and
            // this book.
            boolean enableChatbot =
                    exportType != ExportType.HTML &&  Preference.ENABLE_AI.configured() &&
                            !ChatbotAssistantFinder.findChatbots( RequestContext.getUser(), book ).isEmpty();
            if ( enableChatbot )
                options.putBoolean( "enableChatbot", true );

            // The "banners" key is written only when the book has at least one banner.
            List<Banner> banners = BannerService.getBookBanners( bookHolder );
            if ( !banners.isEmpty() )  {
                options.putArray( "banners", array -> {
                   for ( Banner banner : BannerService.getBookBanners( bookHolder ) )
                       array.addValue( banner.toJson( JsonMode.SIMPLE ) );
                } );
            }

            // Publishing info
            if ( publishing != null )  {
                options.putValue( "publishing", publishing.toJson( JsonMode.SIMPLE ) );
            }
        }  else  {
            // HTML export receives only the domain URL, ending in a slash, in place of the
            // per-user and server-side keys.
            options.putString( "origin", AppUtils.getDomainUrlWithSlash() );
        }
        options.putObject( "layoutOption", layoutOptions -> {
            if ( layoutOptionsJson.isTrue( "disable_figure_overlay" ) )
                layoutOptions.putBoolean( "disableFigureOverlay", true );
            if ( layoutOptionsJson.isTrue( "align_content_to_browser" ) )
                layoutOptions.putBoolean( "alignContentToBrowser", true );
            if ( layoutOptionsJson.isTrue( "align_image_to_content" ) )
                layoutOptions.putBoolean( "alignImageToContent", true );
            layoutOptions.putString( "copyright", layoutOptionsJson.getString( "copyright" ) );
            if ( layoutOptionsJson.isTrue( "close_sidebar_when_opening" ) )
                layoutOptions.putBoolean( "closeSidebarWhenOpening", true );
            if ( layoutOptionsJson.isTrue( "disable_content_copy" ) )
                layoutOptions.putBoolean( "disableContentCopy", true );
            if ( layoutOptionsJson.isTrue( "hide_author_and_update_time" ) )
                layoutOptions.putBoolean( "hideAuthorAndUpdateTime", true );
            if ( layoutOptionsJson.isTrue( "hide_chapter_toc" ) )
                layoutOptions.putBoolean( "hideChapterToc", true );
            if ( layoutOptionsJson.isTrue( "hide_numbering" ) )
                layoutOptions.putBoolean( "hideNumbering", true );
            if ( layoutOptionsJson.isTrue( "show_icon_in_toc" ) )
                layoutOptions.putBoolean( "showIconInToc", true );
            if ( layoutOptionsJson.isTrue( "hide_tag_name_in_breadcrumb" ) )
                layoutOptions.putBoolean( "hideTagNameInBreadcrumb", true );
            if ( layoutOptionsJson.isTrue( "open_link_in_current" ) )
                layoutOptions.putBoolean( "openLinkInCurrent", true );
            if ( layoutOptionsJson.isTrue( "hide_pen" ) )
                layoutOptions.putBoolean( "hidePen", true );
            if ( exportType != ExportType.HTML && layoutOptionsJson.isTrue( "open_document_explorer" ) )
                layoutOptions.putBoolean( "openDocumentExplorer", true );
            // Opening in a new tab takes precedence over the context menu, and CURRENT is the
            // default. moveReferenceInSameChapter is read only in the new-tab case.
            if ( layoutOptionsJson.isTrue( "open_reference_in_new_tab" ) )  {
                layoutOptions.putEnum( "referenceOpenMode", OpenMode.NEW_TAB );
                if ( layoutOptionsJson.isTrue( "move_reference_in_same_chapter" ) )
                    layoutOptions.putBoolean( "moveReferenceInSameChapter", true );
            }  else if ( layoutOptionsJson.isTrue( "open_reference_with_context_menu" ) )
                layoutOptions.putEnum( "referenceOpenMode", OpenMode.CONTEXT_MENU );
            else
                layoutOptions.putEnum( "referenceOpenMode", OpenMode.CURRENT );
        } );

        // A hide_logo flag on the library, then on the layout, removes any "logo" entry already
        // present. Otherwise the first non-null logo among book, library and layout is written
        // through LogoHelper.writeLogoUrl for the export type.
        if ( library != null && library.getConfigBoolean( "hide_logo", false ) )
            options.remove( "logo" );
        else if ( layoutOptionsJson != null && layoutOptionsJson.isTrue( "hide_logo" ) )
            options.remove( "logo" );
        else  {
            String bookLogo = book.getConfigString( "logo", null );
            if ( bookLogo != null )
                LogoHelper.writeLogoUrl( exportType, bookLogo, options );
            else  {
                String libraryLogo = library != null ? library.getLogo() : null;
                if ( libraryLogo != null )
                    LogoHelper.writeLogoUrl( exportType, libraryLogo, options );
                else if ( layoutOptionsJson != null )
                    LogoHelper.writeLogoUrl( exportType, layoutOptionsJson.getString( "logo" ), options );
            }
        }

        return options;
    }
}
