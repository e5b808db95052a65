/*
 * Merges an open pull request into its source book. It loads the stored snapshot, builds a fresh
 * diff, and turns the caller's resolution into a map from branch id to choice. It refuses to merge
 * while any conflict lacks an ABANDON or OVERRIDE choice. It then merges the chapter, stores the
 * summary in the request's config, marks the request and its branch merged, and writes the diff
 * and resolution files, all while the source book is cached in the request context.
 */
package com.zensario.branch.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PullRequestMerger {

    /**
     * Fails with ILLEGAL_STATE for a null or non-OPEN request before anything is loaded.
     */
    public final JsonObject mergePullRequest(final PullRequest pullRequest, final JsonObject resolution) {
        if (pullRequest == null || pullRequest.getStatus() != PullRequestStatus.OPEN) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        PullRequestSnapshot diffBuilder = new PullRequestSnapshot();
        JsonObject snapshot = PullRequestSnapshot.loadSnapshot(pullRequest);
        Book book = BookUtils.findBookById(pullRequest.getBookId());
        if (book == null) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        Book previousBook = RequestContext.getModel(Book.class);
        // The source book stays cached for the whole merge, and the finally block restores the
        // caller's book even when a check throws.
        RequestContext.cacheModel(book);
        try {
            JsonObject diff = diffBuilder.buildDiff(pullRequest);
            Map<String, String> resolutions = new LinkedHashMap<>();
            if (resolution != null) {
                // A later entry with the same branchId overwrites an earlier one.
                resolution.forEachObject("elements", e -> resolutions.put(e.getString("branchId"), e.getString("resolution")));
            }
            JsonObject chapterDiff = diff.getObject("chapter");
            if (chapterDiff != null && chapterDiff.getString("sourceChapterId") != null) {
                // Title conflicts are keyed by branch chapter id and element conflicts by branch
                // element id. Every conflict is checked before the chapter merge and the saves
                // below run, so one unresolved conflict stops the merge there.
                chapterDiff.forEachObject("conflicts", conflict -> {
                    String branchId = "CHAPTER_TITLE".equals(conflict.getString("type"))
                            ? conflict.getString("branchChapterId")
                            : conflict.getString("branchId");
                    if (branchId == null) {
                        throw ErrorType.ILLEGAL_STATE.newException();
                    }
                    String res = resolutions.get(branchId);
                    if (!"ABANDON".equals(res) && !"OVERRIDE".equals(res)) {
                        throw ErrorType.ILLEGAL_STATE.newException();
                    }
                });
            }
            JsonObject mergeSummary = new JsonObject();
            mergeSummary.putString("pullRequestId", pullRequest.getId());
            mergeSummary.putString("branchId", pullRequest.getBranchId());
            JsonObject chapterMerge = diff.getObject("chapter");
            if (chapterMerge == null) {
                throw ErrorType.ILLEGAL_STATE.newException();
            }
            ChapterMergeResolver chapterMergeResolver = new ChapterMergeResolver(snapshot, resolutions);
            mergeSummary.putValue("chapter", chapterMergeResolver.mergeChapter(chapterMerge));
            // The summary is rendered before the status field is added, so the stored summary has
            // no "status" while the returned one does.
            pullRequest.setConfig(new Object[]{"MERGE_SUMMARY", mergeSummary.render()});
            // This runs only after mergeChapter returns, so an exception there leaves the request
            // OPEN.
            markAsMerged(pullRequest);
            PullRequestDiffWriter diffWriter = new PullRequestDiffWriter();
            diffWriter.writeDiff(pullRequest, diff);
            // A null resolution is written as an empty object, so a resolution file exists after
            // every successful merge.
            PullRequestSnapshot.writeJsonFile(pullRequest.getResolutionFile(), resolution == null ? new JsonObject() : resolution);
            mergeSummary.putEnum("status", PullRequestStatus.MERGED);
            return mergeSummary;
        } finally {
            restoreBookContext(previousBook);
        }
    }

    // closes the pull request and its branch as merged and fires the merge event
    private static void markAsMerged(final PullRequest pullRequest) {
        if (pullRequest == null) {
            throw new NullPointerException("pullRequest");
        }
        // Repeats the OPEN check, so this method cannot move a CLOSED or MERGED request to MERGED
        // on its own.
        if (pullRequest.getStatus() != PullRequestStatus.OPEN) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        pullRequest.setStatus(PullRequestStatus.MERGED);
        pullRequest.setMergeTime(new Timestamp(System.currentTimeMillis()));
        pullRequest.save();
        Branch branch = pullRequest.getBranch();
        if (branch != null) {
            branch.setStatus(BranchStatus.MERGED);
            branch.save();
        }
        EventRegistry.dispatch(pullRequest, EventType.BOOK_PULL_REQUEST_MERGE);
    }

    /**
     * When no book was cached before, the cached book is removed instead of leaving the merged
     * book in place.
     */
    private static void restoreBookContext(final Book previousBook) {
        if (previousBook == null) {
            RequestContext.removeModel(Book.class);
            return;
        }
        RequestContext.cacheModel(previousBook);
    }

}
