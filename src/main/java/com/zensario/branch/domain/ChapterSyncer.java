/*
 * Applies a branch copy of a chapter's elements, given as a JSON array, onto the source chapter
 * and records what changed in a caller-supplied JSON object. sourceIds maps branch element ids to
 * source element ids, and actions maps branch element ids to decisions. ABANDON skips an element;
 * OVERRIDE recreates an element whose source counterpart is gone. applyBranchChanges runs its
 * passes in a fixed order: delete, resolve or create, update fields, then reorder. Later passes
 * rely on ids created earlier. Ids inside content and config are rewritten from branch ids to
 * chapter ids by text replacement.
 */
package com.zensario.branch.domain;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Strings;

final class ChapterSyncer {
    private final Chapter chapter;

    private final String branchChapterId;

    private final JsonArray branchElements;

    /**
     * Keyed by branch element id; the value is the id of the matching element in the source
     * chapter, and the map also seeds the id remapping.
     */
    private final Map<String, String> sourceIds;

    /**
     * Keyed by branch element id; only the values ABANDON and OVERRIDE are acted on here.
     */
    private final Map<String, String> actions;

    ChapterSyncer(Chapter chapter, String branchChapterId, JsonArray branchElements, Map<String, String> sourceIds, Map<String, String> actions) {
        this.chapter = chapter;
        this.branchChapterId = branchChapterId;
        this.branchElements = branchElements;
        this.sourceIds = sourceIds;
        this.actions = actions;
    }

    /**
     * Fills changes with four arrays. deletedElements and updatedElements hold chapter element
     * ids, addedElements holds branchId/sourceId pairs for created elements, and movedElements
     * holds the ids that were repositioned.
     */
    final void applyBranchChanges(JsonObject changes) {
        Map<String, String> newIds = new LinkedHashMap<>();
        JsonArray updatedElements = new JsonArray();
        JsonArray addedElements = new JsonArray();
        JsonArray movedElements = new JsonArray();
        // Source elements whose branch counterpart no longer exists are deleted
        Set<String> remainingIds = new LinkedHashSet<>();
        branchElements.forEachObject(object -> remainingIds.add(object.getString("id")));
        // Despite the lambda parameter names, each key is a branch id and each value a chapter
        // element id; a source element already gone is neither deleted nor reported.
        changes.putArray("deletedElements", deletedArray -> {
            sourceIds.forEach((sourceId, elementId) -> {
                if (!remainingIds.contains(sourceId) && !"ABANDON".equals(actions.get(sourceId))) {
                    ChapterElement element = ChapterElementHelper.findElement(elementId);
                    if (element != null) {
                        element.delete();
                        deletedArray.addString(elementId);
                    }
                }
            });
        });
        // The first pass resolves each non-abandoned branch element to a chapter element. Unmapped
        // ones are created, mapped ones are looked up, and mapped ones whose source was deleted
        // are skipped unless marked OVERRIDE.
        Map<String, ChapterElement> elements = new LinkedHashMap<>();
        for (int i = 0; i < branchElements.size(); i++) {
            JsonObject branchElement = branchElements.getObjectAt(i);
            if ("ABANDON".equals(actions.get(branchElement.getString("id")))) {
                continue;
            }
            String branchId = branchElement.getString("id");
            ChapterElement element;
            String sourceId = sourceIds.get(branchId);
            if (sourceId == null) {
                element = newElement(branchElement);
                String newId = element.getId();
                // newIds lets the remap and reorder passes find the element created for this
                // branch id.
                newIds.put(branchId, newId);
                addedElements.addValue(new JsonObject("branchId", branchId, "sourceId", newId));
            } else {
                element = ChapterElementHelper.findElement(sourceId);
                if (element == null) {
                    if (!"OVERRIDE".equals(actions.get(branchId))) {
                        continue;
                    }
                    element = newElement(branchElement);
                    String newId = element.getId();
                    newIds.put(branchId, newId);
                    addedElements.addValue(new JsonObject("branchId", branchId, "sourceId", newId));
                }
            }
            elements.put(branchId, element);
        }
        // Source mappings go in first so that, for an overridden element, the new id replaces the
        // deleted source id under the same branch key. The branch chapter id maps to this
        // chapter's id so references to the chapter are rewritten too.
        Map<String, String> remapIds = new LinkedHashMap<>(sourceIds);
        remapIds.putAll(newIds);
        remapIds.put(branchChapterId, chapter.getId());
        for (int i = 0; i < branchElements.size(); i++) {
            JsonObject branchElement = branchElements.getObjectAt(i);
            String branchId = branchElement.getString("id");
            if ("ABANDON".equals(actions.get(branchId))) {
                continue;
            }
            ChapterElement element = elements.get(branchId);
            if (element == null) {
                continue;
            }
            // Content and config are compared only after remapping, and config is compared as
            // compact JSON text built by JsonStringifier on both sides.
            boolean changed = !Strings.CS.equals(branchElement.getString("type"), element.getType())
                    || !Strings.CS.equals(remapIds(branchElement.getString("content"), remapIds), element.getContent())
                    || !Strings.CS.equals(branchElement.getString("alias"), element.getAlias())
                    || !Strings.CS.equals(
                            JsonStringifier.toJson(resolveConfig(branchElement.getObject("config"), remapIds)),
                            JsonStringifier.toJson(element.getConfigObject()));
            if (!changed) {
                continue;
            }
            fillElement(branchElement, element, remapIds);
            element.save();
            // Created elements are already reported in addedElements, so only pre-existing
            // elements count as updated.
            if (!newIds.containsKey(branchId)) {
                updatedElements.addString(element.getId());
            }
        }
        // Collects, in branch order, the chapter ids of applied elements that still exist;
        // appliedBranchIds holds those same chapter ids as a set for membership tests.
        List<String> targetElementIds = new ArrayList<>();
        Set<String> appliedBranchIds = new LinkedHashSet<>();
        for (int i = 0; i < branchElements.size(); i++) {
            JsonObject branchElement = branchElements.getObjectAt(i);
            if ("ABANDON".equals(actions.get(branchElement.getString("id")))) {
                continue;
            }
            String targetElementId = newIds.get(branchElement.getString("id"));
            if (targetElementId == null) {
                targetElementId = sourceIds.get(branchElement.getString("id"));
            }
            if (targetElementId == null) {
                continue;
            }
            if (ChapterElementHelper.findElement(targetElementId) != null) {
                targetElementIds.add(targetElementId);
                appliedBranchIds.add(targetElementId);
            }
        }
        List<String> currentOrder = new ArrayList<>();
        for (ChapterElement element : chapter.getElements()) {
            currentOrder.add(element.getId());
        }
        // Applied elements take the branch order; the other elements keep their slots
        List<String> desiredOrder = new ArrayList<>();
        int appliedIdx = 0;
        // Example: current order A X B with applied ids B A in branch order gives desired order B
        // X A, since A's slot takes B, X stays, and B's slot takes A.
        for (String currentElementId : currentOrder) {
            if (appliedBranchIds.contains(currentElementId)) {
                desiredOrder.add(targetElementIds.get(appliedIdx++));
            } else {
                desiredOrder.add(currentElementId);
            }
        }
        // Moves each misplaced id to its target index from left to right and tells updateElement
        // its new neighbours. Example: [A,X,B] to [B,X,A] moves B to the front, giving [B,A,X],
        // then X to index 1, giving [B,X,A], so B and X are reported as moved.
        for (int targetIndex = 0; targetIndex < desiredOrder.size(); targetIndex++) {
            String elementId = desiredOrder.get(targetIndex);
            int currentIndex = currentOrder.indexOf(elementId);
            if (currentIndex == targetIndex) {
                continue;
            }
            currentOrder.remove(currentIndex);
            // Neighbours are read after the removal so they are the elements on either side of the
            // insertion point; null marks either end.
            String previousId = targetIndex == 0 ? null : currentOrder.get(targetIndex - 1);
            String nextId = targetIndex < currentOrder.size() ? currentOrder.get(targetIndex) : null;
            ChapterElementHelper.updateElement(elementId, elementId, previousId, nextId);
            currentOrder.add(targetIndex, elementId);
            movedElements.addString(elementId);
        }
        changes.putValue("updatedElements", updatedElements);
        changes.putValue("addedElements", addedElements);
        changes.putValue("movedElements", movedElements);
    }

    private ChapterElement newElement(JsonObject branchElement) {
        ChapterElement element = new ChapterElement();
        element.setChapter(chapter);
        // Filled without remapping because ids of elements created later are not known yet; the
        // update pass compares again with the full map and refills and saves the element when a
        // reference differs.
        fillElement(branchElement, element, new LinkedHashMap<>());
        element.recordChange(lastElementId(), null, false);
        return element;
    }

    private String lastElementId() {
        List<ChapterElement> elements = chapter.getElements();
        // Returns null for an empty chapter, so the first new element is recorded with no
        // predecessor.
        return elements.isEmpty() ? null : elements.get(elements.size() - 1).getId();
    }

    private void fillElement(JsonObject branchElement, ChapterElement element, Map<String, String> remapIds) {
        element.setType(branchElement.getString("type"));
        element.setContent(remapIds(branchElement.getString("content"), remapIds));
        element.setAlias(branchElement.getString("alias"));
        element.setConfigObject(resolveConfig(branchElement.getObject("config"), remapIds));
    }

    /**
     * A null config becomes an empty object. With mappings, the config is rendered to text, ids
     * are replaced and the text is parsed back, so keys as well as values can be rewritten.
     */
    private JsonObject resolveConfig(JsonObject config, Map<String, String> remapIds) {
        JsonObject result = config == null ? new JsonObject() : config;
        if (remapIds == null || remapIds.isEmpty()) {
            return result;
        }
        return new JsonParser(remapIds(result.render(), remapIds)).parseObject();
    }

    /**
     * Replaces every substring occurrence of each key with its value, applying entries in map
     * order; matching is by substring, not by token. Example: with {b1→s1}, the text "ref b1"
     * becomes "ref s1".
     */
    private static String remapIds(String text, Map<String, String> remapIds) {
        if (text == null || remapIds == null || remapIds.isEmpty()) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> entry : remapIds.entrySet()) {
            String sourceId = entry.getKey();
            String targetId = entry.getValue();
            if (sourceId != null && targetId != null) {
                result = result.replace(sourceId, targetId);
            }
        }
        return result;
    }
}
