/*
 * Embeds a book's exportable chapter elements with one AI model, writes one embeddings file per
 * chapter under the database directory, then creates or updates the book's VectorStore record.
 * doWork runs as the given user. It first counts the elements so that a ProgressTracker can back
 * the percentage shown by decorateJson, then embeds chapter by chapter, handing each chapter's
 * stored embeddings to the embedder. Each run saves an AILog with the elapsed time and either the
 * token count or the error message.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistantType;
import com.zensario.ai.domain.AILog;
import com.zensario.ai.domain.AIModel;
import com.zensario.ai.embedding.ChapterEmbedder;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Status;
import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.work.ProgressTracker;
import com.zensario.work.Work;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.StopWatch;

public class CreateVectorStoreWork extends Work {
    private static final Logger logger = Logger.getLogger(CreateVectorStoreWork.class.getName());
    private final BookHolder bookHolder;
    private final User user;
    private final AIModel model;
    /**
     * Created inside doWork once the element count is known; while it is null, decorateJson
     * reports 0 percent.
     */
    private ProgressTracker progressTracker;
    /**
     * Set inside the transaction; decorateJson only reports it after the work is completed.
     */
    private VectorStore vectorStore;

    public CreateVectorStoreWork(User user, final Book book, final AIModel model) {
        // Chapters and elements are read through this holder, built from the book, its primary
        // publishing entry and the web export type.
        this.bookHolder = new BookHolder(book, PublishingLookup.findPrimaryByBookId((book).getId()), ExportType.WEB);
        this.user = user;
        this.model = model;
    }

    public CreateVectorStoreWork(User user, final VectorStore vectorStore) {
        final Book book;
        // Rebuilds the job from an existing store: the book comes from its R_BOOK_ID attribute and
        // the model from the store; a missing book throws NullPointerException with
        // "book_cannot_be_null".
        this.bookHolder = new BookHolder(book = Objects.requireNonNull(BookUtils.findBookById(vectorStore.getStringAttribute("R_BOOK_ID")), "book_cannot_be_null"), PublishingLookup.findPrimaryByBookId(book.getId()), ExportType.WEB);
        this.user = user;
        this.model = vectorStore.getModel();
    }

    @Override
    protected final void doWork() {
        final Book book = this.bookHolder.getBook();
        final List<Chapter> chapters = this.bookHolder.getChapters();
        RequestContext.runAs(this.user, () -> {
            final StopWatch stopWatch;
            (stopWatch = new StopWatch()).start();
            final AILog log;
            (log = new AILog()).setAttribute("R_AI_PROVIDER_ID", this.model.getStringAttribute("R_AI_PROVIDER_ID"));
            log.setModel(this.model.getModelName());
            log.setRequest(new JsonObject("input", book.toString()));
            int tokenCount = 0;
            JsonObject response = null;
            try {
                RequestContext.cacheModel(book);
                // The first pass gathers each chapter's elements so the total is known before the
                // tracker exists.
                final Map<Chapter, List<ChapterElement>> elementsByChapter = new HashMap<Chapter, List<ChapterElement>>();
                int elementCount = 0;
                for (final Chapter chapter : chapters) {
                    final List<ChapterElement> elements;
                    // Only chapters and elements whose isRagExportable returns true are embedded.
                    // Other chapters get an empty list.
                    if (!chapter.isRagExportable()) {
                        elements = Collections.emptyList();
                    }
                    else {
                        elements = this.bookHolder.getChapterElements(chapter).stream().filter(ChapterElement::isRagExportable).collect(Collectors.toList());
                    }
                    elementsByChapter.put(chapter, elements);
                    if (elements.isEmpty()) {
                        continue;
                    }
                    elementCount += elements.size();
                }
                // For example, three chapters with 4, 0 and 6 exportable elements give a tracker
                // of 10.
                this.progressTracker = new ProgressTracker(elementCount);
                for (final Chapter chapter : chapters) {
                    final List<ChapterElement> elements;
                    // The second pass reuses the lists from the first, so both passes see the same
                    // elements.
                    if ((elements = elementsByChapter.get(chapter)).isEmpty()) {
                        // nothing left to embed: drop a stale store file
                        final File file;
                        if ((file = Preference.DB_DIR.getFile(VectorStore.storagePath(this.model, book, chapter))).exists()) {
                            try {
                                // A failed delete becomes a RuntimeException, which the catch
                                // below records as an error.
                                FileUtils.forceDelete(file);
                            }
                            catch (IOException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                    else {
                        final ChapterEmbedder chapterEmbedder;
                        // The chapter's stored embeddings are loaded and passed to embedAll with
                        // the current elements; the JSON it returns overwrites the whole file.
                        final JsonValue embedAll = (chapterEmbedder = new ChapterEmbedder(this.model, elements, this.progressTracker)).embedAll(VectorStore.loadEmbeddings(this.model, book, chapter));
                        // Token counts add up across chapters and end up in the log's inputTokens.
                        tokenCount += chapterEmbedder.getTokenCount();
                        final String storagePath = VectorStore.storagePath(this.model, book, chapter);
                        try {
                            FileUtils.writeStringToFile(Preference.DB_DIR.getFile(storagePath), embedAll.render(), StandardCharsets.UTF_8);
                        }
                        catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
                // The store is looked up and saved in one transaction, then its cached search
                // entry is evicted and a BOOK_EMBEDDED event carrying its id is broadcast to the
                // cluster.
                SqlTransaction.execute(() -> {
                    if ((this.vectorStore = VectorStore.find(book, this.model)) == null) {
                        this.vectorStore = new VectorStore();
                        this.vectorStore.setAttribute("R_BOOK_ID", book.getId());
                        this.vectorStore.setAttribute("R_AI_MODEL_ID", this.model.getId());
                        // A new store marks the log as EMBEDDINGS; an existing one marks it as
                        // EMBEDDINGS_SYNC.
                        log.setType(AIAssistantType.EMBEDDINGS);
                    }
                    else {
                        log.setType(AIAssistantType.EMBEDDINGS_SYNC);
                    }
                    this.vectorStore.save();
                    VectorSearchCache.getInstance().evict(this.vectorStore.getId());
                    ClusterBroadcaster.INSTANCE.broadcast(EventType.BOOK_EMBEDDED, payload -> payload.putString("id", this.vectorStore.getId()));
                });
                log.setStatus(Status.OK);
                (response = new JsonObject()).putInt("inputTokens", tokenCount);
            }
            catch (RuntimeException ex) {
                // The error message is stored as the response content, and the exception is
                // rethrown so the work itself fails.
                log.setStatus(Status.ERROR);
                (response = new JsonObject()).putString("content", ex.getMessage());
                throw ex;
            }
            finally {
                stopWatch.stop();
                // An error while saving the log is only written to the logger, so it never hides
                // the original exception.
                try {
                    log.setElapsed((int)stopWatch.getTime(TimeUnit.MILLISECONDS));
                    log.setResponse(response);
                    log.save();
                }
                catch (Throwable t) {
                    CreateVectorStoreWork.logger.log(Level.SEVERE, t.toString(), t);
                }
            }
        });
    }

    @Override
    public final JsonObject decorateJson(final JsonObject jsonObject) {
        // After completion the store is added as simple JSON; before that, only the progress is
        // refreshed from the tracker.
        if (this.isCompleted()) {
            if (this.vectorStore != null) {
                jsonObject.putValue("vectorStore", this.vectorStore.toJson(JsonMode.SIMPLE));
            }
        }
        else {
            this.setProgress((this.progressTracker == null) ? 0 : this.progressTracker.getPercent());
        }
        return jsonObject;
    }
}
