/*
 * Turns element comparisons into change entries in a JSON array. diffElement writes DELETE or
 * UPDATE for a paired element, addAdditions writes ADD for unpaired ones, and addMoves writes MOVE
 * entries by removing ids until two orders agree. Callers pass in the key names written (sourceId,
 * branchId), so one instance serves both sides of a branch diff. Field-level detail comes from the
 * instance's ElementFieldDiffer, and contentOf is the overridable hook for plain-text content.
 */
package com.zensario.branch.domain;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class ElementChangeDiffer {

	private final ElementFieldDiffer fieldDiffer;

	ElementChangeDiffer() {
		this.fieldDiffer = new ElementFieldDiffer();
	}

	/**
	 * Gives each record entry's position by its sourceId; a repeated sourceId keeps its last
	 * position.
	 */
	static Map<String, Integer> indexSourceSequence(final JsonArray elements) {
		final Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		if (elements == null) {
			return result;
		}
		for (int i = 0; i < elements.size(); i++) {
			result.put(elements.getObjectAt(i).getString("sourceId"), i);
		}
		return result;
	}

	static Map<String, Integer> indexSequence(final List<ChapterElement> elements) {
		final Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < elements.size(); i++) {
			result.put(elements.get(i).getId(), i);
		}
		return result;
	}

	/**
	 * The sequence is -1 for an element that is not in the index.
	 */
	final JsonObject toElementJson(final ChapterElement e, final Map<String, Integer> sequenceById) {
		return new JsonObject("id", e.getId(), "type", e.getType(), "content", contentOf(e), "sequence", sequenceById.getOrDefault(e.getId(), -1));
	}

	/**
	 * A null current element means the element is gone on this side, giving a DELETE with the
	 * base's content and a text diff toward empty. Otherwise an UPDATE is written only if the
	 * field differ finds a change, so unchanged elements leave no entry. The second key is written
	 * only when both key and id are non-null.
	 */
	final void diffElement(
			final JsonArray destination,
			final String firstKey,
			final String firstId,
			final String secondKey,
			final String secondId,
			final ChapterElement baseElement,
			final ChapterElement currentElement,
			final int sequence) {
		if (currentElement == null) {
			final JsonObject delete = new JsonObject("type", "DELETE", firstKey, firstId, "sequence", Integer.valueOf(sequence));
			putIfPresent(delete, secondKey, secondId);
			if (baseElement != null) {
				delete.putString("content", contentOf(baseElement));
			}
			// With both elements null, addTextDiff adds no textDiff.
			this.fieldDiffer.addTextDiff(delete, baseElement, null);
			destination.addValue(delete);
			return;
		}
		final JsonArray elementChanges = this.fieldDiffer.diffElements(baseElement, currentElement);
		if (!elementChanges.isEmpty()) {
			final JsonObject update = new JsonObject("type", "UPDATE", firstKey, firstId, "sequence", Integer.valueOf(sequence));
			putIfPresent(update, secondKey, secondId);
			update.putValue("elementChanges", elementChanges);
			destination.addValue(update);
		}
	}

	private static void putIfPresent(final JsonObject target, final String key, final String value) {
		if (key != null && value != null) {
			target.putString(key, value);
		}
	}

	/**
	 * Each candidate whose id is not in existingIds becomes an ADD, in candidate order, with a
	 * text diff from empty.
	 */
	final void addAdditions(
			final JsonArray changes,
			final List<ChapterElement> candidates,
			final Set<String> existingIds,
			final String typeKey,
			final Map<String, Integer> sequenceById) {
		for (final ChapterElement element : candidates) {
			if (!existingIds.contains(element.getId())) {
				final JsonObject add = new JsonObject("type", "ADD", typeKey, element.getId(), "sequence", sequenceById.getOrDefault(element.getId(), -1));
				this.fieldDiffer.addTextDiff(add, null, element);
				changes.addValue(add);
			}
		}
	}

	/**
	 * Repeatedly removes the element whose removal best realigns both orders and reports it as moved.
	 */
	final void addMoves(
			final JsonArray changes,
			final String firstTypeKey,
			final String secondTypeKey,
			final List<String> sourceOrder,
			final List<String> compareOrder,
			final Map<String, String> firstIdFor,
			final Map<String, String> secondIdFor,
			final Map<String, Integer> sequenceById) {
		// Both lists are cut to the ids they share, each keeping its own order, so additions and
		// deletions never count as moves. compareCommon is filtered by sourceSet, so both lists
		// hold the same ids.
		final Set<String> compareSet = new LinkedHashSet<String>(compareOrder);
		final List<String> sourceCommon = new ArrayList<String>();
		for (final String id : sourceOrder) {
			if (compareSet.contains(id)) {
				sourceCommon.add(id);
			}
		}
		final Set<String> sourceSet = new LinkedHashSet<String>(sourceCommon);
		final List<String> compareCommon = new ArrayList<String>();
		for (final String id : compareOrder) {
			if (sourceSet.contains(id)) {
				compareCommon.add(id);
			}
		}
		// Each pass removes one id from both lists, so the loop ends. Example: source [A,B,C] and
		// compare [B,C,A] first differ at index 0. Removing A leaves [B,C] vs [B,C] at cost 0,
		// while removing B leaves [A,C] vs [C,A] at cost 2. So A is reported as moved and the
		// lists then agree.
		while (true) {
			final List<String> currentSource = sourceCommon;
			final List<String> currentCompare = compareCommon;
			final int firstChange = firstOrderChange(currentSource, currentCompare);
			if (firstChange < 0) {
				break;
			}
			final String sourceId = currentSource.get(firstChange);
			final String compareId = currentCompare.get(firstChange);
			final int sourceCost = countOrderMismatches(currentSource, currentCompare, sourceId);
			final int compareCost = countOrderMismatches(currentSource, currentCompare, compareId);
			final String movingId;
			if (sourceCost < compareCost) {
				movingId = sourceId;
			} else if (compareCost < sourceCost) {
				movingId = compareId;
			} else {
				final int sourceAligned = countMatchingPrefix(currentSource, currentCompare, sourceId);
				final int compareAligned = countMatchingPrefix(currentSource, currentCompare, compareId);
				// On a tie, the id whose removal leaves the longer matching prefix moves, and a
				// further tie moves the source-side id. Example: [A,B] vs [B,A] costs 0 either way
				// with prefix 1 either way, so A moves.
				movingId = compareAligned > sourceAligned ? compareId : sourceId;
			}
			// Without a mapped id, no MOVE is written, but the id is still removed so the loop
			// advances.
			final String firstId = firstIdFor.get(movingId);
			if (firstId != null) {
				final JsonObject move = new JsonObject("type", "MOVE", firstTypeKey, firstId, "sequence", sequenceById.getOrDefault(firstId, -1));
				putIfPresent(move, secondTypeKey, secondIdFor == null ? null : secondIdFor.get(movingId));
				changes.addValue(move);
			}
			sourceCommon.remove(movingId);
			compareCommon.remove(movingId);
		}
	}

	/**
	 * Counts positions that differ once one id is dropped from both lists, compared up to the
	 * shorter list.
	 */
	private int countOrderMismatches(final List<String> sourceCommon, final List<String> compareCommon, final String ignoredId) {
		final List<String> source = withoutValue(sourceCommon, ignoredId);
		final List<String> compare = withoutValue(compareCommon, ignoredId);
		int mismatches = 0;
		for (int i = 0; i < source.size() && i < compare.size(); i++) {
			if (!Objects.equals(source.get(i), compare.get(i))) {
				mismatches++;
			}
		}
		return mismatches;
	}

	private int countMatchingPrefix(final List<String> sourceCommon, final List<String> compareCommon, final String ignoredId) {
		final List<String> source = withoutValue(sourceCommon, ignoredId);
		final List<String> compare = withoutValue(compareCommon, ignoredId);
		int matches = 0;
		for (int i = 0; i < source.size() && i < compare.size(); i++) {
			if (!Objects.equals(source.get(i), compare.get(i))) {
				break;
			}
			matches++;
		}
		return matches;
	}

	private int firstOrderChange(final List<String> sourceCommon, final List<String> compareCommon) {
		for (int i = 0; i < sourceCommon.size() && i < compareCommon.size(); i++) {
			if (!Objects.equals(sourceCommon.get(i), compareCommon.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> withoutValue(final List<String> source, final String ignoredId) {
		final List<String> result = new ArrayList<String>();
		for (final String item : source) {
			if (!Objects.equals(item, ignoredId)) {
				result.add(item);
			}
		}
		return result;
	}

	static List<String> sourceIds(final JsonArray elements) {
		final List<String> result = new ArrayList<String>();
		if (elements != null) {
			elements.forEachObject(element -> result.add(element.getString("sourceId")));
		}
		return result;
	}

	/**
	 * Keeps the ids in the set, in element order.
	 */
	static List<String> idsInSet(final List<ChapterElement> elements, final Set<String> ids) {
		final List<String> result = new ArrayList<String>();
		for (final ChapterElement element : elements) {
			if (ids.contains(element.getId())) {
				result.add(element.getId());
			}
		}
		return result;
	}

	/**
	 * Translates element ids through the map and drops elements with no entry, so the result is in
	 * current order but in the map's target id space.
	 */
	static List<String> mappedIds(final List<ChapterElement> elements, final Map<String, String> sourceIdFor) {
		final List<String> result = new ArrayList<String>();
		for (final ChapterElement element : elements) {
			final String sourceId = sourceIdFor.get(element.getId());
			if (sourceId != null) {
				result.add(sourceId);
			}
		}
		return result;
	}

	/**
	 * Each id maps to itself, for a side whose ids are already the ones to write.
	 */
	static Map<String, String> identityMap(final Set<String> ids) {
		final LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		ids.forEach(id -> result.put(id, id));
		return result;
	}

	protected String contentOf(final ChapterElement element) {
		return RendererFactory.create(element).toPlainText();
	}

}
