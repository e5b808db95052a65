/*
 * Opens a NumberingContext for one book holder and configures it with the holder's navigation
 * index, book, theme and export mode. Callers run export first, then exportChapter for each
 * chapter, which acts on whatever NumberingContext.currentContext returns. Finally they call
 * close, which closes that context through the static closeContext. Being Closeable, it fits
 * try-with-resources.
 */
package com.zensario.theme.numbering;

import com.zensario.book.breadcrumb.Breadcrumb;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.navigation.NavigationIndex;
import com.zensario.book.domain.navigation.NavigatorCache;

import java.io.Closeable;

/**
 * Opens a numbering context for a book holder, configured for the holder's export type;
 * closing it closes the context.
 */
public final class BookExporter implements Closeable {

    private final BookHolder bookHolder;
    private final Breadcrumb resources;
    private final ContextInitializer settings;

    /**
     * Fetched from NavigatorCache on the first export and reused by later export calls on this
     * instance.
     */
    private NavigationIndex navigation;

    public BookExporter(BookHolder bookHolder) { this(bookHolder, null, null); }

    public BookExporter(BookHolder bookHolder, byte options) { this(bookHolder, null, null); }

    public BookExporter(BookHolder bookHolder, ContextInitializer settings) { this(bookHolder, null, settings); }

    private BookExporter(BookHolder bookHolder, Breadcrumb resources, ContextInitializer settings) {
        this.bookHolder = bookHolder;
        this.resources = null;
        this.settings = settings;
    }

    public final void export() {
        if (navigation == null) {
            navigation = NavigatorCache.INSTANCE.navigatorForHolder(bookHolder);
        }

        // Each export call opens a fresh context. Settings are null when the exporter was built
        // through a constructor without a ContextInitializer.
        NumberingContext context = NumberingContext.openContext(settings, bookHolder.getTheme());
        context.setNavigation(navigation);
        context.setBook(bookHolder.getBook());

        if (resources != null) {
            context.setRenderer(resources);
        }

        ExportType type = bookHolder.getExportType();
        // Only these four export types select a mode; any other type leaves the context without
        // any of these calls.
        if (type == ExportType.PDF) { context.setPdf(); }
        else if (type == ExportType.EPUB) { context.setEpub(); }
        else if (type == ExportType.HTML) { context.setHtml(); }
        else if (type == ExportType.WORD) { context.setWord(); }
    }

    public static void exportChapter(Chapter chapter) {
        NumberingContext.currentContext().setChapter(chapter);
    }

    @Override
    public final void close() {
        NumberingContext.closeContext();
    }

}
