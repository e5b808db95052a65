/*
 * Abstract base for syncing chapter elements with an external system. Subclasses supply the
 * fetching: fetchElementsByIds for a first import, fetchElements for refreshing elements already
 * in a chapter, and getSettings. The final methods run the persistence inside the request's
 * transaction. importElements attaches each fetched element to the chapter, records it after the
 * element before it, then publishes an ES_IMPORT event. updateElements saves the refreshed list
 * and publishes an ES_UPDATE event. A failure at any step rolls everything back, and an event is
 * only written for a non-empty batch.
 */
package com.zensario.api.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventState;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.util.AppUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;

public abstract class ChapterElementSync {
    protected final ExternalSystem system;
    protected final Locale locale;

    protected ChapterElementSync(ExternalSystem system, Locale locale) {
        this.system = system;
        this.locale = locale;
    }

    public abstract Map<String, String> getSettings();

    /**
     * Elements are chained in fetch order. Each one is recorded with the current preElementId,
     * which then becomes that element's id. For example, anchor A with fetched X and Y records X
     * after A and Y after X. A failure is wrapped first in a ServletException and then in a
     * RuntimeException.
     */
    public final void importElements(Chapter chapter, String[] externalIds, String preElementId, String importConfigId) {
        try {
            List<ChapterElement> elements = fetchElementsByIds(externalIds);
            SqlTransaction conn = RequestContext.getTransaction();
            try {
                conn.begin();
                for (ChapterElement element : elements) {
                    element.setChapter(chapter);
                    element.recordChange(preElementId, importConfigId, false);
                    preElementId = element.getId();
                }
                // The event is published before commit, so if saving the event throws, the element
                // changes are rolled back with it.
                publishEvent(EventType.ES_IMPORT, elements);
                conn.commit();
            } catch (Throwable e) {
                conn.rollback();
                throw new ServletException(e);
            } finally {
                // Runs after both commit and rollback, so the transaction is always ended.
                conn.end();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract List<ChapterElement> fetchElementsByIds(String... externalIds);

    /**
     * When the subclass returns an empty list, no transaction is opened and no event is written.
     */
    public final void updateElements(List<ChapterElement> elements) {
        List<ChapterElement> newList;
        if (!(newList = fetchElements(elements)).isEmpty()) {
            SqlTransaction conn = RequestContext.getTransaction();
            try {
                conn.begin();

                for (ChapterElement model : newList) {
                    model.save();
                }
                publishEvent(EventType.ES_UPDATE, newList);
                conn.commit();
            } catch (Throwable e) {
                conn.rollback();
                throw new RuntimeException(e);
            } finally {
                conn.end();
            }
        }
    }

    // 发布元素变更事件
    private void publishEvent(EventType type, List<ChapterElement> elements) {
        // Skipping empty batches avoids writing an empty event, and it also guards the get(0) call
        // below.
        if (elements.isEmpty()) {
            return;
        }
        // The whole batch is attributed to the chapter of its first element.
        String chapterId = elements.get(0).getStringAttribute("R_CHAPTER_ID");
        Event event;
        (event = new Event()).setEventTime(AppUtils.currentTimestamp());
        event.setType(type);
        event.setState(EventState.NONE);
        event.setAccessor(RequestContext.requireUser());
        event.setTargetId(chapterId);
        // The title is the type's string form, a slash and the chapter id.
        event.setTitle(type + "/" + chapterId);
        event.setContent(buildPayload(elements).render());
        event.save();
    }

    /**
     * Builds one object per element holding its id and any of es_id, es_item_id and es_element_id
     * whose config value is non-null. For example, an element with only es_id set gives {"id":…,
     * "es_id":…}.
     */
    private static JsonArray buildPayload(List<ChapterElement> elements) {
        JsonArray array = new JsonArray();
        for (ChapterElement el : elements) {
            array.addObject(e -> {
                e.putString("id", el.getId());
                for (String key : new String[]{"es_id", "es_item_id", "es_element_id"}) {
                    String value;
                    if ((value = el.getConfigString(key, null)) != null) {
                        e.putString(key, value);
                    }
                }
            });
        }
        return array;
    }

    protected abstract List<ChapterElement> fetchElements(List<ChapterElement> elements);
}
