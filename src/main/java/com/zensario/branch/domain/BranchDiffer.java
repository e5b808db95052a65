/*
 * Builds a JSON report comparing a branch's chapter against its source book. diffBranch gathers
 * the source book, the branch's chapter record and the resolved baseline elements, then hands them
 * to buildChapterDiff. buildChapterDiff records title changes and then uses the record's
 * "elements" array, where each entry pairs a sourceId with a branchId. From it, it emits
 * DELETE/UPDATE, ADD and MOVE entries on two sides: source changes keyed by sourceId and branch
 * changes keyed by branchId. Both sides diff against the same resolved element per sourceId, so
 * ConflictDetector can compare them afterwards. The id indexes are LinkedHashMaps, so output
 * follows input order.
 */
package com.zensario.branch.domain;

import com.zensario.base.tool.diff.DiffResult;
import com.zensario.base.tool.diff.TextDiffer;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 分支差异统计。
 * 以绑定原文的当前内容为基线，对比分支当前内容的章节与元素变化。
 */
public final class BranchDiffer {

	/**
	 * The result always carries the branch id, source book id and status. The "chapter" entry is
	 * added only when ChapterFileReader yields a chapter record for the branch.
	 */
	public final JsonObject diffBranch(final Branch branch) {
		final JsonObject result = new JsonObject();
		result.putString("branchId", branch.getId());
		result.putString("sourceBookId", branch.getBookId());
		result.putEnum("status", branch.getStatus());

		final Book sourceBook = BookUtils.findBookById(branch.getBookId());
		final Book book = branch.getBook();
		// A missing source book gives an empty chapter index, so the source chapter's sequence
		// falls back to -1 below.
		final Map<String, Integer> sourceChapterSequence = indexChapters(sourceBook == null ? Collections.<Chapter>emptyList() : sourceBook.getChapters());
		final Map<String, Integer> branchChapterSequence = indexChapters(book.getChapters());
		final ChapterElementResolver elementResolver = new ChapterElementResolver();
		final JsonObject branchChapter = new ChapterFileReader().readChapterJson(branch);
		if (branchChapter != null) {
			final String sourceChapterId = branchChapter.getString("sourceChapterId");
			final String branchChapterId = branchChapter.getString("branchChapterId");
			// If either lookup gives null, elementsOf turns it into an empty list and
			// buildChapterDiff writes null ids and titles for that side.
			final Chapter sourceChapter = Chapter.findById(sourceChapterId);
			final Chapter branchCh = Chapter.findById(branchChapterId);
			// The resolved list is the shared baseline: for each sourceId, its resolved element is
			// the base of both the source-side and the branch-side diff.
			final List<ChapterElement> resolvedElements = elementResolver.resolveElements(sourceChapter, branchChapter.getArray("elements"));
			final List<ChapterElement> sourceElements = elementsOf(sourceChapter);
			final List<ChapterElement> branchElements = elementsOf(branchCh);
			result.putValue("chapter", buildChapterDiff(branchChapter, sourceChapter, branchCh,
					sourceChapterSequence.getOrDefault(sourceChapterId, -1),
					branchChapterSequence.getOrDefault(branchChapterId, -1),
					resolvedElements, sourceElements, branchElements));
		}
		return result;
	}

	/**
	 * elements is the resolved baseline, and sourceElements and branchElements are the chapters'
	 * current contents. The sequences are chapter positions in their books, or -1 when not found.
	 */
	final JsonObject buildChapterDiff(
			final JsonObject branchChapter,
			final Chapter sourceChapter,
			final Chapter branchCh,
			final int sourceSequence,
			final int branchSequence,
			final List<ChapterElement> elements,
			final List<ChapterElement> sourceElements,
			final List<ChapterElement> branchElements) {
		// The title stored in the record is the base for both title comparisons. If the source and
		// branch chapters were both retitled away from it, ConflictDetector reports CHAPTER_TITLE.
		final String sourceTitle = branchChapter.getString("sourceTitle");
		final String sourceChapterId = sourceChapter == null ? null : sourceChapter.getId();
		final String branchChapterId = branchCh == null ? null : branchCh.getId();
		final String currentSourceTitle = sourceChapter == null ? null : sourceChapter.getTitle();
		final String currentBranchTitle = branchCh == null ? null : branchCh.getTitle();

		final JsonObject chapterDiff = new JsonObject();
		chapterDiff.putString("sourceChapterId", sourceChapterId);
		chapterDiff.putString("branchChapterId", branchChapterId);
		chapterDiff.putString("sourceTitle", sourceTitle);
		chapterDiff.putString("currentSourceTitle", currentSourceTitle);
		chapterDiff.putString("branchTitle", currentBranchTitle);
		chapterDiff.putInt("sourceSequence", sourceSequence);
		chapterDiff.putInt("branchSequence", branchSequence);
		chapterDiff.putArray("chapterChanges", changes -> {
			addFieldChange(changes, "SOURCE_TITLE", sourceTitle, currentSourceTitle);
			addFieldChange(changes, "BRANCH_TITLE", sourceTitle, currentBranchTitle);
		});

		final JsonArray branchElementChanges = branchChapter.getArray("elements");
		// Keyed by sourceId; if the record repeats a sourceId, the later entry wins.
		// mapBranchToSourceId likewise keeps the last sourceId for a repeated branchId.
		final Map<String, JsonObject> elementChanges = indexBySourceId(branchElementChanges);
		final Map<String, String> sourceToBranchId = mapSourceToBranchId(elementChanges);
		final Map<String, String> branchToSourceId = mapBranchToSourceId(elementChanges);
		final Map<String, ChapterElement> resolvedById = indexElementsById(elements);
		final Map<String, ChapterElement> sourceElementsById = indexElementsById(sourceElements);
		final Map<String, ChapterElement> branchElementsById = indexElementsById(branchElements);
		// These are the ids already paired by the record. Current elements outside these sets are
		// reported as ADD by addAdditions.
		final Set<String> sourceIds = elementChanges.keySet();
		final Set<String> branchIds = new LinkedHashSet<String>(sourceToBranchId.values());
		final ElementChangeDiffer elementChangeDiffer = newElementDiffer();
		final Map<String, Integer> branchSequenceBySourceId = ElementChangeDiffer.indexSourceSequence(branchElementChanges);
		final Map<String, Integer> sourceElementSequence = ElementChangeDiffer.indexSequence(sourceElements);
		final Map<String, Integer> branchElementSequence = ElementChangeDiffer.indexSequence(branchElements);
		final List<String> sourceOrder = ElementChangeDiffer.sourceIds(branchElementChanges);
		final JsonArray sourceElementDiffs = new JsonArray();
		final JsonArray branchElementDiffs = new JsonArray();
		// Each paired element is diffed once against the current source element and once against
		// the current branch element, both from the same resolved base. A side whose current
		// element is missing gets a DELETE. The sequence falls back to the entry's position in the
		// record. For example, a source element gone from the source chapter but third in the
		// record is reported with sequence 2.
		for (final String sourceId : sourceIds) {
			final int sequence = branchSequenceBySourceId.getOrDefault(sourceId, -1);
			final ChapterElement currentResolved = resolvedById.get(sourceId);
			final JsonObject branchElement = elementChanges.get(sourceId);
			final String targetBranchId = branchElement.getString("branchId");
			elementChangeDiffer.diffElement(sourceElementDiffs, "sourceId", sourceId, "branchId", targetBranchId,
					currentResolved, sourceElementsById.get(sourceId),
					sourceElementSequence.getOrDefault(sourceId, sequence));
			// The branch side passes no secondary key, so its entries carry only branchId.
			elementChangeDiffer.diffElement(branchElementDiffs, "branchId", targetBranchId, null, null,
					currentResolved, branchElementsById.get(targetBranchId),
					branchElementSequence.getOrDefault(targetBranchId, sequence));
		}
		elementChangeDiffer.addAdditions(sourceElementDiffs, sourceElements, sourceIds, "sourceId", sourceElementSequence);
		elementChangeDiffer.addAdditions(branchElementDiffs, branchElements, branchIds, "branchId", branchElementSequence);
		// Source moves compare the record order against the current source order, restricted to
		// paired ids. Both lists hold source ids, so the identity map writes them as sourceId, and
		// sourceToBranchId adds the matching branchId.
		elementChangeDiffer.addMoves(sourceElementDiffs, "sourceId", "branchId", sourceOrder,
				ElementChangeDiffer.idsInSet(sourceElements, sourceIds), ElementChangeDiffer.identityMap(sourceIds),
				sourceToBranchId, sourceElementSequence);
		// Current branch element ids are translated back to source ids, so both lists share one id
		// space. sourceToBranchId then maps the moving source id to the branchId written into the
		// MOVE entry.
		elementChangeDiffer.addMoves(branchElementDiffs, "branchId", null, sourceOrder,
				ElementChangeDiffer.mappedIds(branchElements, branchToSourceId), sourceToBranchId, null,
				branchElementSequence);
		chapterDiff.putValue("sourceChanges", sourceElementDiffs);
		chapterDiff.putValue("branchChanges", branchElementDiffs);
		// Lists the branch chapter's current elements. Paired ones also get baseSequence, their
		// record position, which defaults to their current sequence when the sourceId is not
		// indexed.
		chapterDiff.putArray("elements", elements2 ->
				branchElements.forEach(current -> {
					final JsonObject element = elementChangeDiffer.toElementJson(current, branchElementSequence);
					final String sourceId = branchToSourceId.get(current.getId());
					if (sourceId != null) {
						element.putInt("baseSequence", branchSequenceBySourceId.getOrDefault(sourceId, element.getInt("sequence")));
					}
					elements2.addValue(element);
				}));
		// Runs last because it reads chapterChanges from chapterDiff together with the finished
		// change arrays.
		chapterDiff.putValue("conflicts", new ConflictDetector().detectConflicts(chapterDiff, elementChanges, resolvedById, sourceElementDiffs, branchElementDiffs));
		return chapterDiff;
	}

	private BranchElementChangeDiffer newElementDiffer() {
		return new BranchElementChangeDiffer(this);
	}

	private static List<ChapterElement> elementsOf(final Chapter chapter) {
		return chapter == null ? Collections.<ChapterElement>emptyList() : chapter.getElements();
	}

	/**
	 * Maps each chapter id to its zero-based position; a repeated id keeps its last position.
	 */
	private static Map<String, Integer> indexChapters(final List<Chapter> chapters) {
		final Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < chapters.size(); i++) {
			result.put(chapters.get(i).getId(), i);
		}
		return result;
	}

	/**
	 * Null equals null here, so no entry is added. When the values differ, the stored base and
	 * current text come from the DiffResult, not the raw strings.
	 */
	private static void addFieldChange(final JsonArray changes, final String field, final String base, final String current) {
		if (!Objects.equals(base, current)) {
			final DiffResult diff = new TextDiffer(base, current).diff();
			final JsonObject change = new JsonObject("type", field, "base", diff.getOldText(), "current", diff.getNewText());
			changes.addValue(change);
		}
	}

	private static Map<String, JsonObject> indexBySourceId(final JsonArray elements) {
		final LinkedHashMap<String, JsonObject> result = new LinkedHashMap<String, JsonObject>();
		if (elements != null) {
			elements.forEachObject(element -> result.put(element.getString("sourceId"), element));
		}
		return result;
	}

	private static Map<String, String> mapSourceToBranchId(final Map<String, JsonObject> elementChanges) {
		final LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		elementChanges.forEach((sourceId, change) -> result.put(sourceId, change.getString("branchId")));
		return result;
	}

	private static Map<String, String> mapBranchToSourceId(final Map<String, JsonObject> elementChanges) {
		final LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		elementChanges.forEach((sourceId, change) -> result.put(change.getString("branchId"), sourceId));
		return result;
	}

	/**
	 * A repeated element id keeps the later element.
	 */
	private static Map<String, ChapterElement> indexElementsById(final List<ChapterElement> elements) {
		final Map<String, ChapterElement> result = new LinkedHashMap<String, ChapterElement>();
		for (final ChapterElement element : elements) {
			result.put(element.getId(), element);
		}
		return result;
	}

}
