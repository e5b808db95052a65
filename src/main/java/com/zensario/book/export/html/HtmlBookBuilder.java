/*
 * Builds one JavaScript file that preloads a book's viewer data for offline HTML. Each JSON
 * payload is emitted as an Http.set('url', json); statement, keyed by the URL path the viewer
 * would otherwise request. The statements collect in a shared StringBuilder, which make() writes
 * to resource/script/html_<sourceId>.js after all steps finish. A ProgressTracker counts one step
 * per chapter plus one each for glossary, abbreviation and index, so getPercent can be polled
 * while make runs. The buffer is never cleared, so a second make on the same instance would write
 * every statement twice.
 */
package com.zensario.book.export.html;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterNavigationBuilder;
import com.zensario.book.glossary.AbbreviationJsonBuilder;
import com.zensario.book.glossary.GlossaryJsonBuilder;
import com.zensario.book.index.IndexBuilder;
import com.zensario.render.ChapterJsonBuilder;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;
import com.zensario.work.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HtmlBookBuilder {

    private static final Logger logger = Logger.getLogger(HtmlBookBuilder.class.getName());

    private final BookHolder holder;
    private final HtmlResourceExporter exporter;
    private final File scriptFile;
    private final List<Chapter> chapters;
    private final ProgressTracker progress;
    /**
     * Holds the statements in the order they are appended; that order is the order in the written
     * script.
     */
    private final StringBuilder output = new StringBuilder();

    public HtmlBookBuilder(HtmlResourceExporter exporter, BookHolder holder, File targetDir) {

        this.holder = holder;
        this.exporter = exporter;

        this.chapters = holder.getChapters();
        // Sized to match the runTracked calls in make: for example, 10 chapters give 13 steps, 10
        // in the chapter loop and then glossary, abbreviation and index.
        this.progress = new ProgressTracker(chapters.size() + 3);

        // Creates <targetDir>/resource/script when it does not exist yet, so the write at the end
        // of make has a folder to land in.
        File scriptDir = AppUtils.textHelper.getOrCreateDirectory(targetDir, "resource/script");
        this.scriptFile = new File(scriptDir, String.format("html_%s.js", holder.getSourceId()));
    }

    public final int getPercent() {

        return progress.getPercent();
    }

    public final void make() {

        try {

            final Book book = holder.getBook();
            logger.fine(String.format("book(%s)_json_make started", book));

            NumberingContext numberingContext = NumberingContext.currentContext();
            // Resets the numbering before the first chapter so counters start fresh on each build;
            // setChapter below then moves the context to each chapter in turn.
            numberingContext.resetTopLevelCounters();

            // chapter
            appendHttpSet(String.format("/r/viewer/chapters/%s", holder.getSourceId())
                    , new ChapterNavigationBuilder(holder).buildNavigation());

            for (Chapter chapter : chapters) {

                progress.runTracked(() -> {

                    numberingContext.setChapter(chapter);
                    // The chapter's own id maps to an empty object, while each of its elements
                    // maps to an object naming this chapter (see the loop below).
                    appendHttpSet(String.format("/r/viewer/get_chapter/%s/%s", holder.getSourceId(), chapter.getContextId())
                            , new JsonObject());

                    JsonObject chapterJson = new ChapterJsonBuilder(holder, chapter).toJson();
                    // Image tags in each element's HTML are rewritten to relative image/ paths.
                    // This also registers those images with the exporter, so its exportResources
                    // can copy them.
                    chapterJson.forEachObject("elements", element -> element.putString("html", exporter.rewriteImageTags(element.getString("html"))));
                    appendHttpSet(String.format("/r/viewer/content/%s/%s", holder.getSourceId(), chapter.getContextId())
                            , chapterJson);

                    // every element of the chapter points back to its chapter
                    JsonObject link = new JsonObject();
                    // One object is shared by all elements of this chapter; appendHttpSet renders
                    // it into text at once, so sharing it is harmless.
                    link.putString("chapter", chapter.getContextId());

                    List<ChapterElement> elements = holder.getChapterElements(chapter);
                    for (ChapterElement element : elements) {

                        appendHttpSet(String.format("/r/viewer/get_chapter/%s/%s", this.holder.getSourceId(), element.getContextId())
                                , link);
                    }
                });
            }
            logger.fine("chapters_make ended");

            progress.runTracked(this::makeGlossary);
            logger.fine("glossary_make ended");

            progress.runTracked(this::makeAbbreviation);
            logger.fine("abbreviation_make ended");

            progress.runTracked(this::makeIndex);
            logger.fine("index_make ended");

            // Written only after every step succeeds; an exception in any step skips the write.
            AppUtils.textHelper.writeText(scriptFile, output.toString());

        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; only checked ones are logged and wrapped
            // below.
            throw e;
        } catch (Exception e) {
            // writeText throws its IOException without declaring it, so it is caught as Exception
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private void makeIndex() {

        appendHttpSet(String.format("/r/viewer/index/%s", holder.getSourceId()), (new IndexBuilder()).toJsonArray(holder));
    }

    private void makeGlossary() {

        appendHttpSet(String.format("/r/viewer/glossary/%s", holder.getSourceId()), (new GlossaryJsonBuilder(holder)).toJson());
    }

    private void makeAbbreviation() {

        appendHttpSet(String.format("/r/viewer/abbreviation/%s", holder.getSourceId()), (new AbbreviationJsonBuilder(this.holder)).toJson());
    }

    private void appendHttpSet(String url, JsonValue json) {

        // Example: url /r/viewer/index/ABC with a rendered array [..] becomes
        // Http.set('/r/viewer/index/ABC', [..]); all statements are appended back to back with no
        // separator beyond the semicolon.
        output.append("Http.set('").append(url).append("', ").append(json.render()).append(");");
    }
}
