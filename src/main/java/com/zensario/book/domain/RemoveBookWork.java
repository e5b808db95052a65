/*
 * Deletes a book and the data tied to it, running as the given user. First it clears caches, the
 * n-gram index, pull requests, branches, publishings and links. Then it queues row deletions on
 * one BatchBuilder for access controls, favorites, feedback, labels, references, chapters,
 * elements and other related tables, and executes them together. After that it removes extras that
 * depend on the book type and notifies the book cache. A step counter advanced between phases
 * feeds the progress percentage reported by decorateJson.
 */
package com.zensario.book.domain;

import com.zensario.analytics.domain.Visit;
import com.zensario.api.domain.LabelManager;
import com.zensario.api.domain.LabelMap;
import com.zensario.app.domain.Favorite;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.PreferenceInfo;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Watch;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.navigation.BookRemoveEvent;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.feedback.Feedback;
import com.zensario.book.feedback.FeedbackCache;
import com.zensario.branch.domain.Branch;
import com.zensario.branch.domain.BranchService;
import com.zensario.branch.domain.PullRequestService;
import com.zensario.json.JsonObject;
import com.zensario.library.LibraryItem;
import com.zensario.model.ChapterTables;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ModelQueries;
import com.zensario.model.executor.BatchBuilder;
import com.zensario.search.ngram.NgramCatalog;
import com.zensario.task.domain.Category;
import com.zensario.task.domain.CategoryMap;
import com.zensario.task.domain.Mandala;
import com.zensario.task.domain.Todo;
import com.zensario.video.domain.Clip;
import com.zensario.video.domain.VideoBook;
import com.zensario.visual.domain.VisualPage;
import com.zensario.work.Work;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * ブックを削除する。
 */
public class RemoveBookWork extends Work {

    private static final Logger logger = Logger.getLogger(RemoveBookWork.class.getName());
    private final Book book;
    private final User user;
    /**
     * When false, all dependent data is deleted but the book row itself is never added to the
     * batch.
     */
    private final boolean cascade;

    /**
     * Phase counter read by decorateJson; removeBook increments it six times in total.
     */
    private int progressStep;

    /**
     * Defaults cascade to true, so the book row is deleted along with its dependents.
     */
    public RemoveBookWork(Book book, User user) {
        this(book, user, true);
    }

    public RemoveBookWork(Book book, User user, boolean cascade) {
        this.book = book;
        this.user = user;
        this.cascade = cascade;
    }

    @Override
    protected final void doWork() {

        removeBook();
    }


    /**
     * ブックと関連データを削除する。
     *
     */
    public final void removeBook() {

        RequestContext.runAs(this.user, () -> {

            RequestContext.cacheModel(this.book);

            advanceStep();

            // Navigator listeners are told about the removal before any cleanup or row deletion
            // happens.
            NavigatorCache.INSTANCE.publish(new BookRemoveEvent(this.book));

            new ContentCacheCleaner().clearContentCache(this.book);

            NgramCatalog.getInstance().removeIndex(this.book.getId());

            advanceStep();

            // Pull requests and branches are handled only for book and article types. Every open
            // pull request is closed before the branches are deleted one by one as this user.
            if (this.book.isBook() || this.book.isArticle()) {

                PullRequestService.findPullRequests(this.book).forEach(PullRequestService::closePullRequest);

                for (Branch branch : BranchService.findBranchesByBook(this.book)) {
                    BranchService.deleteBranch(branch, this.user);
                }
            }

            // Each publishing of the book goes through ChapterCleaner here, before its Publishing
            // row is queued for deletion further down.
            PublishingLookup.findAllByBook(this.book).forEach(publishing -> {
                new ChapterCleaner().clean(publishing);
            });

            advanceStep();

            new LinkRemover().deleteByBook(this.book);

            advanceStep();

            // The deletions below are only added to this builder; they run when
            // executeWithProgress is called after the last entry is queued.
            BatchBuilder builder = new BatchBuilder();

            builder.addModel(AccessControl.class, filter -> {

                filter.addEqual("R_SUBJECT", this.book.getId());
            });

            if (this.book.isBlog()) {
                builder.addModel(Category.class, filter -> {
                    filter.addEqual("R_SUBJECT", book.getId());
                });

                builder.addModel(CategoryMap.class, filter -> {
                    filter.addInSubquery("R_TARGET_ID", "R_ID", "R_CHAPTER", quest -> {
                        quest.addEqual("R_BOOK_ID", book.getId());
                    });
                });
            }

            // Matches ExportFile rows whose R_REFERENCE is either the book id or the id of one of
            // the book's chapters; the OR clause type joins the two conditions.
            if (hasChapters()) {
                builder.addModel(ExportFile.class, filter -> {

                    filter.setClauseType(ConditionClauseType.OR);

                    filter.addEqual("R_REFERENCE", this.book.getId());
                    filter.addInSubquery("R_REFERENCE", "R_ID", "R_CHAPTER", sub -> {
                        sub.addEqual("R_BOOK_ID", this.book.getId());
                    });
                });
            }

            // Favorites on the book itself are queued for every type.
            builder.addModel(Favorite.class, filter -> {
                filter.addEqual("R_SUBJECT", this.book.getId());
            });

            // A second Favorite entry covers favorites on the book's chapters, or on its visual
            // pages for visual books; other types get only the entry above.
            if (hasChapters()) {
                builder.addModel(Favorite.class, filter -> {

                    filter.addInSubquery("R_SUBJECT", "R_ID", "R_CHAPTER", post -> {
                        post.addEqual("R_BOOK_ID", this.book.getId());
                    });
                });
            } else if (this.book.isVisual()) {
                builder.addModel(Favorite.class, filter -> {

                    filter.addInSubquery("R_SUBJECT", "R_ID", "R_VISUAL_PAGE", post -> {
                        post.addEqual("R_BOOK_ID", this.book.getId());
                    });
                });

            }

            // The feedback cache entry is evicted directly, while the Feedback rows are only
            // queued. Those rows are the ones whose subject is one of the book's chapters.
            FeedbackCache.getInstance().evict(this.book.getId());

            builder.addModel(Feedback.class, filter -> {
                filter.addInSubquery("R_SUBJECT", "R_ID", "R_CHAPTER", quest -> {
                    quest.addEqual("R_BOOK_ID", book.getId());
                });
            });

            builder.addModel(LabelMap.class, filter -> {

                filter.setClauseType(ConditionClauseType.OR);

                filter.addEqual("R_TARGET_ID", this.book.getId());
                filter.addInSubquery("R_TARGET_ID", "R_ID", "R_CHAPTER", sub -> {
                    sub.addEqual("R_BOOK_ID", this.book.getId());
                });
            });

            // Label links are removed through LabelManager as well as through the queued LabelMap
            // deletion, which covers both the book and its chapters.
            LabelManager.getInstance().unlinkTarget(this.book);

            builder.addModel(LibraryItem.class, filter -> {
                filter.addEqual("R_BOOK_ID", this.book.getId());
            });

            // Notices are queued for deletion for every type except blogs.
            if (!this.book.isBlog()) {
                builder.addModel(Notice.class, filter -> {
                    filter.addEqual("R_SUBJECT", book.getId());
                });
            }

            builder.addModel(Publishing.class, filter -> {
                filter.addEqual("R_BOOK_ID", book.getId());
            });

            builder.addModel(SeeAlso.class, filter -> {

                filter.setClauseType(ConditionClauseType.OR);

                filter.addEqual("R_CHAPTER_ID", this.book.getId());
                filter.addInSubquery("R_CHAPTER_ID", "R_ID", "R_CHAPTER", sub -> {
                    sub.addEqual("R_BOOK_ID", this.book.getId());
                });
            });

            builder.addModel(Todo.class, filter -> {
                filter.addEqual("R_SUBJECT", this.book.getId());
            });

            if (hasChapters()) {
                // For chapter-bearing types, Visit rows whose R_CATEGORY holds the book id are
                // removed.
                builder.addModel(Visit.class, filter -> {
                    filter.addEqual("R_CATEGORY", this.book.getId());
                });
            }

            builder.addModel(Watch.class, filter -> {
                filter.addEqual("R_SUBJECT", this.book.getId());
            });

            // Reference
            if (hasChapters()) {
                // The reference tables are named per book through ChapterTables.tableNameOf. These
                // entries and the element query select chapter ids from R_CHAPTER, so they are
                // queued before the Chapter rows they depend on.
                String tableNamespace = ChapterTables.tableNameOf(this.book);

                builder.add(batch -> {
                    batch.append(String.format("DELETE FROM %s_L_R", tableNamespace));
                    batch.append("WHERE R_GROUP IN (SELECT R_ID FROM R_CHAPTER WHERE R_BOOK_ID = ?)");

                    batch.addParam(this.book.getId());
                });

                builder.add(batch -> {
                    batch.append(String.format("DELETE FROM %s_R", tableNamespace));
                    batch.append("WHERE R_CHAPTER_ID IN (SELECT R_ID FROM R_CHAPTER WHERE R_BOOK_ID = ?)");

                    batch.addParam(this.book.getId());
                });

                ChapterElementHelper.executeElementQuery(builder, filter -> {
                    filter.addInSubquery("R_CHAPTER_ID", "R_ID", "R_CHAPTER", quest -> {
                        quest.addEqual("R_BOOK_ID", book.getId());
                    });
                });

                builder.addModel(Chapter.class, filter -> {
                    filter.addEqual("R_BOOK_ID", this.book.getId());
                });
            } else {

                // Visual books have no chapters, so their page relation table and VisualPage rows
                // are cleared instead; other chapterless types skip this block.
                if (this.book.isVisual()) {

                    builder.add(batch -> {
                        batch.append("DELETE FROM R_VISUAL_PAGE_R");
                        batch.append("WHERE R_BOOK_ID = ?");

                        batch.addParam(this.book.getId());
                    });

                    builder.addModel(VisualPage.class, filter -> {
                        filter.addEqual("R_BOOK_ID", this.book.getId());
                    });
                }
            }

            // The book row is the last entry in the batch, after every dependent table.
            if (this.cascade) {

                // Book deleted!!
                builder.addBook(this.book);
            }

            // The per-row progress callback is not used. Coarse progress comes from advanceStep
            // instead.
            builder.executeWithProgress((done, total) -> {

                // Nothing to do
            });

            //
            // Relation
            //
            advanceStep();

            // Type-specific cleanup runs after the batch, and at most one branch applies. For
            // visual books, the preference named "VISUAL_PAGES_" plus the book id is deleted.
            if (this.book.isStatic()) {

                // Static content
                new StaticFileManager(this.book).clearDirectory();

            } else if (this.book.isVisual()) {

                // Visual page
                ModelQueries.delete(PreferenceInfo.class, Condition.ofPairs(
                    "R_NAME", StringUtils.join("VISUAL_PAGES_", this.book.getId())
                ));

            } else if (this.book.isVideo()) {

                // Video model
                new VideoBook(this.book).getClips().forEach(Clip::delete);

            } else if (this.book.getType() == DocumentType.MANDALART) {

                // Mandala chart
                Mandala.deleteByBook(this.book);
            }

            // The book cache is notified only after all deletions have finished.
            BookCache.getInstance().onBookEvent(EventType.BOOK_DELETE, this.book);

            advanceStep();

            // ロギング
            logger.info(StringUtils.join("book(", this.book, ")_removed_by_", this.user));
        });
    }

    @Override
    public final JsonObject decorateJson(JsonObject json) {

        // Progress is the step count out of seven, capped at 100. Example: after four steps, 100 *
        // 4 / 7 is about 57.1. removeBook reaches at most six steps, about 85.7, so 100 appears
        // only once isCompleted is true.
        setProgress(isCompleted() ? 100.0F : Math.min(100.0F, 100.0F * this.progressStep / 7.0F));

        return json;
    }

    /** 進捗を1段階進める。 */
    private void advanceStep() {

        this.progressStep++;
    }

    /** 章を持つ種類のドキュメントであるか。 */
    private boolean hasChapters() {
        // Decides for the book, branch, article and blog types whether the deletions for chapters,
        // chapter subqueries, exports and visits are queued.
        return this.book.isBook() || this.book.isBranch() || this.book.isArticle() || this.book.isBlog();
    }
}
