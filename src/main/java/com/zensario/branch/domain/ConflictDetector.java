/*
 * Derives conflicts from a finished chapter diff. A title conflict arises when both the source and
 * branch titles changed from the recorded title. An element conflict arises when one record
 * entry's source and branch changes form UPDATE/UPDATE, DELETE/UPDATE or UPDATE/DELETE. Changes
 * are grouped by id first, so each entry's source diffs (by sourceId) and branch diffs (by
 * branchId) are direct lookups.
 */
package com.zensario.branch.domain;

import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class ConflictDetector {

	final JsonArray detectConflicts(
			final JsonObject chapterDiff,
			final Map<String, JsonObject> branchElementsBySourceId,
			final Map<String, ChapterElement> resolvedElementsById,
			final JsonArray sourceElementDiffs,
			final JsonArray branchElementDiffs) {
		final JsonArray conflicts = new JsonArray();
		final JsonArray chapterChanges = chapterDiff.getArray("chapterChanges");
		if (hasType(chapterChanges, "SOURCE_TITLE") && hasType(chapterChanges, "BRANCH_TITLE")) {
			final JsonObject conflict = new JsonObject("type", "CHAPTER_TITLE", "branchChapterId", chapterDiff.getString("branchChapterId"),
					"reasonKey", "label.branch_conflict_chapter_title");
			conflicts.addValue(conflict);
		}

		final Map<String, JsonArray> sourceGroups = groupByKey(sourceElementDiffs, "sourceId");
		final Map<String, JsonArray> branchGroups = groupByKey(branchElementDiffs, "branchId");
		branchElementsBySourceId.forEach((sourceId, branchElement) -> {
			final String branchId = branchElement.getString("branchId");
			final JsonArray sourceDiffs = sourceGroups.get(sourceId);
			final JsonArray branchDiffs = branchGroups.get(branchId);
			// An entry with changes on only one side cannot conflict, so it is skipped.
			if (sourceDiffs == null || branchDiffs == null) {
				return;
			}
			final ChapterElement resolvedCurrent = resolvedElementsById.get(sourceId);
			// The three checks are independent, so one entry can add more than one conflict if its
			// groups hold several change types.
			if (hasType(sourceDiffs, "UPDATE") && hasType(branchDiffs, "UPDATE")) {
				conflicts.addValue(conflictEntry("BOTH_UPDATE", sourceId, branchId, "label.branch_conflict_both_update"));
			}
			// Deleting an image or object element is typed RESOURCE_DELETE_REPLACE, and other
			// deletions DELETE_UPDATE. The two delete cases share that type rule and differ only
			// in reasonKey.
			if (hasType(sourceDiffs, "DELETE") && hasType(branchDiffs, "UPDATE")) {
				conflicts.addValue(conflictEntry(deleteReason(resolvedCurrent), sourceId, branchId,
						"label.branch_conflict_source_delete_branch_update"));
			}
			if (hasType(sourceDiffs, "UPDATE") && hasType(branchDiffs, "DELETE")) {
				conflicts.addValue(conflictEntry(deleteReason(resolvedCurrent), sourceId, branchId,
						"label.branch_conflict_source_update_branch_delete"));
			}
		});
		return conflicts;
	}

	/**
	 * A null array counts as lacking every type.
	 */
	static boolean hasType(final JsonArray changes, final String type) {
		if (changes == null) {
			return false;
		}
		for (int i = 0; i < changes.size(); i++) {
			if (type.equals(changes.getObjectAt(i).getString("type"))) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject conflictEntry(final String type, final String sourceId, final String branchId, final String reasonKey) {
		return new JsonObject("type", type, "sourceId", sourceId, "branchId", branchId, "reasonKey", reasonKey);
	}

	private static String deleteReason(final ChapterElement element) {
		return element != null && (element.isImage() || element.isObject()) ? "RESOURCE_DELETE_REPLACE" : "DELETE_UPDATE";
	}

	/**
	 * Changes without the key are skipped, and each group keeps input order.
	 */
	private static Map<String, JsonArray> groupByKey(final JsonArray changes, final String key) {
		final Map<String, JsonArray> result = new LinkedHashMap<String, JsonArray>();
		for (int i = 0; i < changes.size(); i++) {
			final JsonObject change = changes.getObjectAt(i);
			final String value = change.getString(key);
			if (value != null) {
				result.computeIfAbsent(value, k -> new JsonArray()).addValue(change);
			}
		}
		return result;
	}

}
