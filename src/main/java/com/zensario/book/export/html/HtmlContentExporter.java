/*
 * Exports books and libraries as static HTML, producing JavaScript files that pre-register JSON
 * responses under request paths through Http.set, plus shared script, style and asset files under
 * outputDir/resource. exportLibrary appends the library's item list and each book's chapter tree
 * to html_library.js. exportBook goes through prepareBook, which writes the book's search index
 * and pages with the shared HtmlResourceExporter. Both export paths then call
 * writeCommonResources, which writes the i18n and color scripts and copies scripts and styles for
 * a fixed set of Web kinds.
 */
package com.zensario.book.export.html;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.BookTreeBuilder;
import com.zensario.book.domain.ExportType;
import com.zensario.color.ColorType;
import com.zensario.html.Web;
import com.zensario.json.JsonValue;
import com.zensario.library.Library;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Logger;

public class HtmlContentExporter {

    private static final Logger log = Logger.getLogger(HtmlContentExporter.class.getName());

    /**
     * Root of the export; every resource file is created under its resource/script or
     * resource/style subdirectories.
     */
    private final File outputDir;

    private final HtmlResourceExporter renderer;

    /**
     * Stays null until prepareBook runs, which is why getPercent falls back to 0.
     */
    private HtmlBookBuilder pageWriter;

    public HtmlContentExporter(final File outputDir, final HtmlResourceExporter renderer) {
        this.outputDir = outputDir;
        this.renderer = renderer;
    }

    /**
     * Returns 0 until prepareBook has run. It then reports the percent of the most recent
     * book's page writer only.
     */
    public final int getPercent() {
        return this.pageWriter != null ? this.pageWriter.getPercent() : 0;
    }

    /**
     * Appends one Http.set line for the library's item list, then one per non-null holder for its
     * chapter tree, so html_library.js answers those request paths without a server. Null holders
     * are skipped.
     */
    public final void exportLibrary(final Library library, final Collection<BookHolder> holders) throws IOException {

        log.fine("library_static_resource_make_started");
        final File scriptDir = AppUtils.textHelper.getOrCreateDirectory(outputDir, "resource/script");
        final File scriptFile = new File(scriptDir, "html_library.js");

        log.fine("/r/library_search/get_items");

        // For a library whose id is 7 the path is "/r/library_search/get_items/7", and the line
        // written is "Http.set('/r/library_search/get_items/7', {...});".
        final String apiPath = String.format("/r/library_search/get_items/%s", library.getId());
        final JsonValue json = library.toExportJson(ExportType.HTML);
        AppUtils.textHelper.appendText(scriptFile, String.format("Http.set('%s', %s);", apiPath, json.render()));

        for (final BookHolder holder : holders) {
            if (holder != null) {
                log.fine(String.format("/r/book/get_chapters(%s)", holder.getBook()));
                // Books are keyed by source id, so two holders with the same source id produce two
                // Http.set calls for one path.
                final String bookPath = String.format("/r/book/get_chapters/%s", holder.getSourceId());
                // A fresh BookTreeBuilder is made for each holder, so no tree state carries over
                // between books.
                final BookTreeBuilder bookHandler = new BookTreeBuilder();
                final JsonValue treeJson = bookHandler.buildTree(holder.getBook(), holder.getPublishing(), ExportType.HTML);
                AppUtils.textHelper.appendText(scriptFile, String.format("Http.set('%s', %s);", bookPath, treeJson.render()));
            }
        }

        // Common resources use the library's locale here, but the book's locale in exportBook.
        writeCommonResources(library.getLocale());
        log.fine(String.format("library_static_resource(%s)_make_started_ended", scriptFile.getName()));
    }

    /**
     * Writes the book's search index and pages first, then the shared resources in the book's
     * locale.
     */
    public final void exportBook(final BookHolder holder) throws IOException {
        prepareBook(holder);
        writeCommonResources(holder.getBook().getLocale());
    }

    /**
     * Images are registered before the search index and pages render, since both use the same
     * renderer. Each call replaces pageWriter, so getPercent reflects only the last book.
     */
    public final void prepareBook(final BookHolder holder) {
        renderer.registerBookImages(holder.getBook());
        new HtmlSearchExporter(holder, null, renderer).writeSearchContent(outputDir);
        this.pageWriter = new HtmlBookBuilder(renderer, holder, outputDir);
        this.pageWriter.make();
    }

    /**
     * Writes the i18n and color scripts, then copies scripts and styles. copyStyles must stay
     * after the style sheets are copied, because the asset copy depends on URLs gathered from
     * them.
     */
    private void writeCommonResources(final Locale locale) throws IOException {
        this.writeI18nScript(locale);
        log.fine("html_i18n.js created");

        this.writeColorScript();
        log.fine("html_color.js created");

        this.copyScripts();
        log.fine("js files copy ended");

        this.copyStyles();
        log.fine("css files copy ended");
    }

    private void writeI18nScript(final Locale locale) {
        final File scriptDir = AppUtils.textHelper.getOrCreateDirectory(this.outputDir, "resource/script");
        final File i18nScriptFile = new File(scriptDir, "html_i18n.js");

        // The script stores the locale's whole message bundle as JSON under '/r/i18n'.
        AppUtils.textHelper.writeText(i18nScriptFile, String.format("Http.set('/r/i18n', %s)", I18n.bundleAsJson(locale).render()));
    }

    private void writeColorScript() {
        final File scriptDir = AppUtils.textHelper.getOrCreateDirectory(this.outputDir, "resource/script");
        final File colorScriptFile = new File(scriptDir, "html_color.js");

        AppUtils.textHelper.writeText(colorScriptFile, String.format("Http.set('/r/color/all', %s)", ColorType.all().render()));
    }

    private void copyScripts() throws IOException {
        final File scriptDir = AppUtils.textHelper.getOrCreateDirectory(this.outputDir, "resource/script");
        final ScriptBundler bundler = new ScriptBundler();
        // One ScriptBundler is shared across all six Web kinds, and each kind is bundled into the
        // same script directory.
        for (final Web web : new Web[]{Web.CONTENT, Web.DOC, Web.LIBRARYSEARCH, Web.WEB, Web.WP, Web.WV}) {
            bundler.bundle(scriptDir, web);
        }
    }

    private void copyStyles() throws IOException {

        final File styleDir = AppUtils.textHelper.getOrCreateDirectory(this.outputDir, "resource/style");
        // One copier serves all six kinds, so url(...) references from every style sheet build up
        // in it before copyCommonAssets runs.
        final StyleSheetCopier copier = new StyleSheetCopier();

        for (final Web web : new Web[]{Web.CONTENT, Web.DOC, Web.LIBRARYSEARCH, Web.WEB, Web.WP, Web.WV}) {
            copier.copyStyleSheets(styleDir, web);
        }

        // Must follow the loop: the copier copies the fixed assets plus every path collected from
        // the style sheets into outputDir/resource.
        copier.copyCommonAssets(new File(this.outputDir, "resource"));
    }

}
