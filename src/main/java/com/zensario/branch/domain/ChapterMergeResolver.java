/*
 * Applies one chapter's branch changes to its source chapter during a merge. It reads the source
 * and branch chapter data from the merge body's "chapter" object and promotes the branch title
 * when the diff reports a title change. Element changes, together with a branch-to-source id map
 * and the per-id resolutions, go to ChapterSyncer, which records its outcome in the returned
 * result.
 */
package com.zensario.branch.domain;

import com.zensario.ErrorType;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class ChapterMergeResolver {

    ChapterMergeResolver(final JsonObject mergeBody, final Map<String, String> resolutions) {
        this.mergeBody = mergeBody;
        this.resolutions = resolutions;
    }

    final JsonObject mergeChapter(final JsonObject chapterDiff) {
        String branchChapterId = chapterDiff.getString("branchChapterId");
        Chapter sourceChapter = Chapter.findById(chapterDiff.getString("sourceChapterId"));
        // A deleted source chapter is reported as skipped instead of failing the merge.
        if (sourceChapter == null) {
            return new JsonObject("branchChapterId", branchChapterId, "skipped", "SOURCE_CHAPTER_DELETED");
        }
        JsonObject mergeChapter = mergeBody.getObject("chapter");
        if (mergeChapter == null) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        JsonObject sourceChapterData = mergeChapter.getObject("source");
        JsonObject branchChapterData = mergeChapter.getObject("branch");
        JsonObject result = new JsonObject("sourceChapterId", sourceChapter.getId(), "branchChapterId", branchChapterId);
        if (hasTitleChange(chapterDiff)) {
            // promote branch title to source
            if (!"ABANDON".equals(resolutions.get(branchChapterId))) {
                sourceChapter.setTitle(branchChapterData.getString("title"));
                result.putBoolean("titleMerged", true);
                sourceChapter.save();
            }
        }
        JsonArray branchElementData = branchChapterData.getOrCreateArray("elements");
        JsonArray sourceElementData = sourceChapterData.getOrCreateArray("elements");
        // map branch element ids to source element ids
        Map<String, String> branchToSource = new LinkedHashMap<>();
        // Keys come from each source element entry's branchId, so a later entry with the same
        // branchId replaces an earlier one.
        sourceElementData.forEachObject(e -> branchToSource.put(e.getString("branchId"), e.getString("sourceId")));
        ChapterSyncer chapterSyncer = new ChapterSyncer(sourceChapter, branchChapterId, branchElementData, branchToSource, resolutions);
        chapterSyncer.applyBranchChanges(result);
        return result;
    }

    /**
     * Returns true when any chapter change has type BRANCH_TITLE; a missing chapterChanges array
     * counts as no change.
     */
    private boolean hasTitleChange(final JsonObject chapterDiff) {
        JsonArray chapterChanges = chapterDiff.getArray("chapterChanges");
        if (chapterChanges != null) {
            for (int i = 0; i < chapterChanges.size(); ++i) {
                JsonObject change = chapterChanges.getObjectAt(i);
                if ("BRANCH_TITLE".equals(change.getString("type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private final JsonObject mergeBody;

    private final Map<String, String> resolutions;

}
