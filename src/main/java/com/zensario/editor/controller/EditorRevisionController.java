/*
 * Serves the editor's requests about deleted chapter elements and element revisions. It reports
 * how many elements were removed per time section, lists the removed elements in a time range,
 * renders one removed element, and restores either a removed element into its chapter or an
 * earlier revision of an existing element. The counts endpoint emits millisecond "from"/"to"
 * bounds, which are the same form the detail endpoint reads from path segments 3 and 4. Both
 * restore methods set the request's revision type to RESTORE before changing anything. After the
 * element change they call chapter.updateContent() and return edit HTML.
 */
package com.zensario.editor.controller;

import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.timeline.TimelineSection;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.ElementJsonBuilder;
import com.zensario.book.html.ElementRevisionViewPanel;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.model.RevisionType;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public class EditorRevisionController extends BaseController {

    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public JsonArray getCountListOfRemovedElement(Chapter chapter) {
        // The sections of this timeline become one JSON object each, with their count, name and
        // time bounds.
        TimelineSection intervalResult = chapter.getIntervalResultOfRemovedElement();

        return JsonConverter.buildArray(array -> {
            // A lambda cannot reassign a captured local, so the AtomicLong carries the running
            // boundary. The first section's "to" is now, and each later section's "to" is the
            // previous section's start time. For example, with now = 1000 and sections starting at
            // 900 and 500, the output is {to 1000, from 900} and then {to 900, from 500}.
            AtomicLong grouped = new AtomicLong(System.currentTimeMillis());
            intervalResult.getSections().forEach(revision -> {
                array.addObject(object -> {
                    object.putInt("count", revision.getCount());
                    object.putString("name", revision.getName());
                    // "to" must be written before the boundary moves to this section's start, or
                    // "to" and "from" would be equal.
                    object.putLong("to", grouped.get());
                    grouped.set(revision.getStartTime());
                    object.putLong("from", grouped.get());
                });
            });
        });
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public JsonArray getDetailListOfRemovedElement(Chapter chapter) {
        // Segment 3 is the lower bound in milliseconds, and Long.valueOf throws
        // NumberFormatException if it is not numeric.
        Long from = Long.valueOf(pathSegment(3));
        String rangeString = pathSegment(4);

        long to;
        // The literal "current_time" means now, so the newest section's open upper bound can be
        // passed back as-is; any other value must parse as a long.
        if ("current_time".equals(rangeString)) {
            to = System.currentTimeMillis();
        } else {
            to = Long.parseLong(rangeString);
        }

        return JsonConverter.buildArray(array -> {
            chapter.<ChapterElement>getRemovedElementsInRange(from, to).forEach(element -> {
                array.addObject(object -> {
                    object.putString("id", element.getStringAttribute("ID"));
                    object.putString("type", element.getTypeLabel());
                    // Renders the element as edit HTML and drops the first ` id="<element id>"`
                    // attribute from the result.
                    object.putString("content", RendererFactory.create(element).toEditHtml()
                            .replaceFirst(" id=\"" + element.getId() + "\"", ""));
                    object.putLong("time", element.getCreateTimeInMillis());
                    object.putString("creator", element.getCreator());
                });
            });
        });
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public JsonObject getRemovedElement(String id) {
        // Looks the element up by the key given in the request, not by chapter position.
        ChapterElement element = ChapterElementHelper.findElementByKey(id);

        return JsonConverter.buildObject(object -> {
            object.putString("html", RendererFactory.create(element).toEditHtml());
        });
    }

    @Transactional
    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public JsonArray restoreRemovedElement(JsonObject request) {
        // The request carries "id", the key of the removed element, and an optional "target", the
        // id of the element the restored one should follow.
        ChapterElement oldRemovedElement = ChapterElementHelper.findElementByKey(request.getString("id"));
        ElementJsonBuilder builder = new ElementJsonBuilder();
        String targetId = request.getString("target");

        Chapter chapter = oldRemovedElement.getChapter();
        List<ChapterElement> elements = chapter.getElements();
        ChapterElement previousElement = null;
        ChapterElement nextElement = null;

        // If the target is found, the restored element goes right after it, and nextElement stays
        // null when the target is the last element. If the target is not found, both neighbours
        // stay null. If no target is given, the element is appended after the chapter's last
        // element, or has no neighbours when the chapter is empty.
        if (StringUtils.isNotBlank(targetId)) {
            for (int i = 0; i < elements.size(); i++) {
                ChapterElement element = elements.get(i);
                if (element.getId().equals(targetId)) {
                    previousElement = element;
                    if (i < elements.size() - 1) {
                        nextElement = elements.get(i + 1);
                    }
                    break;
                }
            }
        } else if (!elements.isEmpty()) {
            previousElement = elements.get(elements.size() - 1);
        }

        // Set before the new element is recorded, so the change is made while the request's
        // revision type is RESTORE.
        RequestContext.setRevisionType(RevisionType.RESTORE);
        // A fresh element is built rather than reusing the removed one, but it takes over the
        // removed element's id, version, type, content, alias, chapter id and config.
        ChapterElement newElement = new ChapterElement();
        newElement.setVersion(oldRemovedElement.getVersion());
        newElement.setId(oldRemovedElement.getId());
        newElement.setType(oldRemovedElement.getType());
        newElement.setContent(oldRemovedElement.getContent());
        newElement.setAlias(oldRemovedElement.getAlias());
        newElement.setAttribute("R_CHAPTER_ID", oldRemovedElement.getAttribute("R_CHAPTER_ID"));
        newElement.setAttribute("R_CONFIG", oldRemovedElement.getAttribute("R_CONFIG"));
        // The element is placed between the neighbour ids found above, and null stands for no
        // neighbour on that side.
        newElement.recordChange(previousElement != null ? previousElement.getId() : null,
                nextElement != null ? nextElement.getId() : null, true);

        JsonArray array = new JsonArray();
        array.addString(RendererFactory.create(newElement).toEditHtml());
        // The chapter content is refreshed only after the restored element is rendered for the
        // response.
        chapter.updateContent();

        return array;
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public void getElementRevisionJson() {
        // Path segment 2 is the element id and segment 3 the revision id. The result is written
        // straight to the response instead of being returned.
        ChapterElement element = ChapterElementHelper.findElementByElementId(pathSegment(2));
        String revisionId = pathSegment(3);

        ElementRevisionViewPanel panel = new ElementRevisionViewPanel(element, revisionId);
        writeJsonObject(object -> object.putString("html", panel.getText()));
    }

    @Transactional
    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public JsonObject restoreElementRevision(ChapterElement element, long rev) {
        RequestContext.setRevisionType(RevisionType.RESTORE);
        // rev is used as a point in time: the element's state at that time is fetched.
        ChapterElement revision = element.getRevisionAtTime(Long.valueOf(rev));

        // Only type, content, alias and config are copied back, so the element keeps its own id
        // and chapter.
        element.setType(revision.getType());
        element.setContent(revision.getContent());
        element.setAlias(revision.getAlias());
        element.setAttribute("R_CONFIG", revision.getAttribute("R_CONFIG"));
        element.save();
        // The chapter comes from the request context, not from the element, and requireModel is
        // used because updateContent needs it.
        Chapter chapter = RequestContext.requireModel(Chapter.class);
        chapter.updateContent();

        return JsonConverter.buildObject(object -> object.putString("html", RendererFactory.create(element).toEditHtml()));
    }
}
