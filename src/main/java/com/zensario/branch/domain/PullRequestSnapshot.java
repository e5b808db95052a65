/*
 * Captures a pull request's chapter state into a JSON file and later rebuilds a chapter diff from
 * it. saveSnapshot records a createTime plus, when the branch chapter can be found, a "chapter"
 * object holding the "source" state the branch started from and the "branch" state at snapshot
 * time. buildDiff reads that file back via loadSnapshot, turns the stored elements into
 * ChapterElement objects and passes them to BranchDiffer.buildChapterDiff together with the
 * chapter's position in the book. Both methods swap the request-scoped Book model and restore the
 * previous one in a finally block.
 */
package com.zensario.branch.domain;

import com.zensario.base.RequestContext;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PullRequestSnapshot {

	//////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////

	public void saveSnapshot(PullRequest pullRequest, Branch branch) {
		JsonObject metadata = new JsonObject();
		// One timestamp serves both the metadata and the branch entry's "time", so the two always
		// match.
		long createTime = System.currentTimeMillis();
		metadata.putLong("createTime", createTime);

		// Collect source chapter and branch chapter info
		Book branchBook = branch.getBook();
		
		// The previous Book is saved before the branch's book is cached, so that ChapterFileReader
		// and Chapter lookups resolve against it; the previous Book is restored afterwards.
		Book prevBook = RequestContext.getModel(Book.class);
		RequestContext.cacheModel(branchBook);
		try {
			JsonObject branchChapterJson = new ChapterFileReader().readChapterJson(branch);
			// If the chapter file or the branch chapter is missing, the snapshot holds only
			// createTime and buildDiff later adds no chapter diff.
			if (branchChapterJson != null) {
				String branchChapterId = branchChapterJson.getString("branchChapterId");
				Chapter branchChapter = Chapter.findById(branchChapterId);
				if (branchChapter != null) {
					// Store source chapter: what the branch was based on when created
					JsonObject chapterInfo = new JsonObject();
					JsonObject sourceInfo = new JsonObject();
					// Source fields are copied from the branch chapter file under "id", "title",
					// "time" and "elements", the keys buildDiff reads back.
					sourceInfo.putString("id", branchChapterJson.getString("sourceChapterId"));
					sourceInfo.putString("title", branchChapterJson.getString("sourceTitle"));
					sourceInfo.putLong("time", branchChapterJson.getLong("sourceTime"));
					sourceInfo.putValue("elements", branchChapterJson.getArray("elements"));
					chapterInfo.putValue("source", sourceInfo);
					
					// Store branch chapter: current state of branch chapter
					final Chapter _branchChapter = branchChapter;
					final long _createTime = createTime;
					chapterInfo.putObject("branch", branchInfo -> {
						branchInfo.putString("id", branchChapterId);
						branchInfo.putString("title", _branchChapter.getTitle());
						branchInfo.putLong("time", _createTime);
						branchInfo.putArray("elements", elementsArr -> {
							// Each element is written with id, type, content, alias and config,
							// the same keys buildDiff uses to rebuild ChapterElement objects.
							for (ChapterElement element : _branchChapter.getElements()) {
								JsonObject elementJson = new JsonObject();
								elementJson.putString("id", element.getId());
								elementJson.putString("type", element.getType());
								elementJson.putString("content", element.getContent());
								elementJson.putString("alias", element.getAlias());
								elementJson.putValue("config", element.getConfigObject());
								elementsArr.addValue(elementJson);
							}
						});
					});
					
					metadata.putValue("chapter", chapterInfo);
				}
			}
		}
		finally {
			RequestContext.putModel(Book.class, prevBook);
		}

		// Written outside the try block, so the Book model is restored first; an IOException
		// surfaces as a RuntimeException.
		writeJsonFile(pullRequest.getSnapshotFile(), metadata);
	}

	public static JsonObject loadSnapshot(PullRequest pullRequest) {
		File file = pullRequest.getSnapshotFile();
		// A missing file yields an empty object, so buildDiff then returns only branchId,
		// sourceBookId and status.
		if (file.exists()) {
			return new JsonParser(file).parseObject();
		}
		return new JsonObject();
	}

	public JsonObject buildDiff(PullRequest pullRequest) {
		JsonObject snapshot = loadSnapshot(pullRequest);
		JsonObject result = new JsonObject();
		result.putString("branchId", pullRequest.getBranchId());
		result.putString("sourceBookId", pullRequest.getBookId());
		result.putEnum("status", pullRequest.getStatus());

		// Looks up the book by the request's book id; if it is absent, no chapters are indexed and
		// the current Book model is kept.
		Book branchBook = BookUtils.findBookById(pullRequest.getBookId());
		
		Book prevBook = RequestContext.getModel(Book.class);
		if (branchBook != null) {
			RequestContext.cacheModel(branchBook);
		}
		try {
			List<Chapter> bookChapters = branchBook != null ? branchBook.getChapters() : Collections.emptyList();
			// Maps each chapter id to its zero-based position; for example, chapters [c1, c2, c3]
			// give c2 → 1.
			Map<String, Integer> chapterIndexMap = new LinkedHashMap<>();
			for (int i = 0; i < bookChapters.size(); i++) {
				chapterIndexMap.put(bookChapters.get(i).getId(), i);
			}

			ChapterElementResolver resolver = new ChapterElementResolver();
			
			// Read chapter snapshot
			JsonObject chapterObj = snapshot.getObject("chapter");
			// Expects the "chapter" object written by saveSnapshot, which always carries both
			// "source" and "branch".
			if (chapterObj != null) {
				JsonObject sourceInfo = chapterObj.getObject("source");
				JsonObject branchChapterInfo = chapterObj.getObject("branch");
				
				// Get source chapter (what branch was based on)
				String sourceChapterId = sourceInfo.getString("id");
				Chapter sourceChapter = Chapter.findById(sourceChapterId);
				
				// Get branch chapter (state of branch when the snapshot was taken)
				Chapter branchChapter = new Chapter();
				branchChapter.setId(branchChapterInfo.getString("id"));
				branchChapter.setTitle(branchChapterInfo.getString("title"));
				
				BranchDiffer differ = new BranchDiffer();
				JsonObject sourceChapterInfo = new JsonObject();
				sourceChapterInfo.putString("sourceId", sourceInfo.getString("id"));
				sourceChapterInfo.putString("sourceTitle", sourceInfo.getString("title"));
				sourceChapterInfo.putLong("sourceTime", sourceInfo.getLong("time"));
				sourceChapterInfo.putValue("elements", sourceInfo.getArray("elements"));
				
				// The value is -1 when the source chapter no longer exists or is not in this
				// book's chapter list; branchPos stays -1.
				int sourcePos = chapterIndexMap.getOrDefault(sourceChapter == null ? null : sourceChapter.getId(), -1);
				int branchPos = -1;
				
				// ChapterElementResolver resolves the source elements from the stored array
				// against the live source chapter.
				List<ChapterElement> sourceElements = 
					resolver.resolveElements(sourceChapter, sourceInfo.getArray("elements"));
				// This list holds the source chapter's current elements, or is empty when that
				// chapter has been removed.
				List<ChapterElement> branchElements = sourceChapter == null ? 
					Collections.emptyList() : sourceChapter.getElements();
				
				List<ChapterElement> branchEditedElements = new ArrayList<>();
				// Rebuilds the snapshot's branch elements; config is set only when one was stored,
				// leaving the element's default otherwise.
				branchChapterInfo.forEachObject("elements", eObj -> {
					ChapterElement e = new ChapterElement();
					e.setId(eObj.getString("id"));
					e.setType(eObj.getString("type"));
					e.setContent(eObj.getString("content"));
					e.setAlias(eObj.getString("alias"));
					JsonObject config = eObj.getObject("config");
					if (config != null) {
						e.setConfigObject(config);
					}
					branchEditedElements.add(e);
				});
				
				JsonObject diff = differ.buildChapterDiff(sourceChapterInfo, sourceChapter, 
						branchChapter, sourcePos, branchPos, 
						sourceElements, branchElements, branchEditedElements);
				result.putValue("chapter", diff);
			}
		}
		finally {
			RequestContext.putModel(Book.class, prevBook);
		}
		
		return result;
	}

	//////////////////////////////////////////////////////////////////////
	// Package Methods
	//////////////////////////////////////////////////////////////////////

	static void writeJsonFile(File file, JsonObject json) {
		try {
			// Creates parent directories first so a new snapshot path can be written; with default
			// options Files.write overwrites an existing file.
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), json.render().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
