/*
 * Background work that copies each of a book's chapters from the table selected by its current
 * split key to the bucket hashed from its ID, then saves the new key on the book. Each chapter
 * moves in its own SQL transaction, and processedChapters and chapterIds grow after each one so
 * getProgress and decorateJson can report partial progress while the work runs.
 */
package com.zensario.migration;

import com.zensario.UpdateProblem;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonObject;
import com.zensario.model.ChapterTables;
import com.zensario.work.Work;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Split Table work runs the background task of moving a book's chapters from the
 * book's current split table to the one derived from its ID.
 * <p>
 * Its results reflect which chapters have been processed
 *
 */
public class SplitTableWork extends Work {

	private static final Logger logger = Logger.getLogger(SplitTableWork.class.getName());

	private final Book book;
	private int processedChapters;
	private int totalChapters;
	private final Set<String> chapterIds = new HashSet<>();

	public SplitTableWork(Book book) {
		this.book = book;
	}

	@Override
	protected final void doWork() {
		RequestContext.runInContext(() -> {
            try {
                // from and to are fixed before the loop, and the book's split key changes only
                // after every chapter is copied, so an exception midway leaves the book on the old
                // table and fails the work.
                final int from = book.getSplitKey();
                final int to = ChapterTables.hashBucket(book.getId());
                logger.info(String.format("book(%s)_table_split_started_from_%d_to_%d", book, from, to));
                final List<Chapter> chapters = ChapterTables.chaptersWithTags(book);
                totalChapters = chapters.size();
                for (final Chapter chapter : chapters) {
                    SqlTransaction.execute(() -> {
                        final ChapterElementMigrator migrator = new ChapterElementMigrator();
                        migrator.copyElements(from, to, chapter);
                        String tagName;
                        if ((tagName = chapter.getStringAttribute("tagName")) != null) {
                            logger.info(String.format("chapter(%s/%s)_moved_from_%d_to_%d", chapter, tagName, from, to));
                        }
                        else {
                            logger.info(String.format("chapter(%s)_moved_from_%d_to_%d", chapter, from, to));
                        }
                    });
                    // Recorded only after the transaction returns, so a chapter whose copy throws
                    // is not listed as processed.
                    chapterIds.add(chapter.getId());
                    processedChapters++;
                }
                book.setSplitKey(to);
                book.save();
                logger.info(String.format("book(%s)_table_split_completed_from_%d_to_%d", book, from, to));
            } catch (final Exception e) {
                fail(e);
            }
        });
	}

	@Override
	public final JsonObject decorateJson(JsonObject response) {
		// While not completed, the response lists the processed chapter IDs, copied into a new set
		// before being written.
		if (isCompleted()) {
			response.putObject("result", fileJson ->
					fileJson.putString("name", System.getProperty(
							UpdateProblem.SOFTWARE_UPDATE_WORK_DIRECTORY.name())));
		}
		else {
			try {
				response.putArray("values", chapters ->
						new HashSet<>(chapterIds).forEach(chapters::addString));
			} catch (Exception ignored) {}
		}
		return response;
	}

	@Override
	protected final int getProgress() {
		if (0 == totalChapters) return 0;
		// Integer percentage capped at 95: 10 of 20 chapters gives 50, 1 of 3 gives 33, and 20 of
		// 20 still gives 95.
		return Math.min(95, 100 * processedChapters / totalChapters);
	}
}
