/*
 * Serves live change notifications for a chapter to editor clients. monitor keeps a Server-Sent
 * Events stream open on the request thread and polls the shared ChapterTimestamps every five
 * seconds. It sends a changed event when the chapter's timestamp advances, and comment-line
 * keepalives in between. getChanged is the follow-up call: given the last time a client saw, it
 * returns the current element order and the elements other users changed since then. Each
 * streaming thread is registered in sseThreads so that shutdown can interrupt them.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.mcp.domain.ChapterTimestamps;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class EditorEventController extends BaseController {

    private static final Logger logger = Logger.getLogger(EditorEventController.class.getName());
    /**
     * Concurrent set, because streaming threads add and remove themselves while shutdown iterates
     * over it.
     */
    private static final Set<Thread> sseThreads = ConcurrentHashMap.newKeySet();

    /**
     * Interrupting makes each monitor loop return at its next interrupt check or sleep; the set is
     * emptied here as well as in each thread's finally block.
     */
    public static void shutdown() {
        for (Thread thread : sseThreads) {
            thread.interrupt();
        }

        logger.info("EditorEvent SSE threads interrupted: " + sseThreads.size());
        sseThreads.clear();
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public void monitor(String id) {
        Chapter chapter = Chapter.findById(id);

        if (chapter == null) throw ErrorType.CHAPTER_NOT_EXIST.newException();

        /* set response headers */
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");

        final ChapterTimestamps chapterTimestamps = ChapterTimestamps.getInstance();
        // Starting from the connect time means only timestamps later than the connection trigger a
        // changed event.
        long lastUpdateTime = System.currentTimeMillis();
        long lastKeepAliveTime = lastUpdateTime;
        Thread currentThread = Thread.currentThread();

        sseThreads.add(currentThread);

        try {
            sendEvent("connected", lastUpdateTime);

            for (;;) {
                // Exits on an interrupt from shutdown; sleepFiveSeconds also returns false when it
                // is interrupted during the sleep.
                if (currentThread.isInterrupted()) return;
                if (!sleepFiveSeconds()) return;

                final long updateTime = chapterTimestamps.getChapterTimestamp(id);
                final long currentTime = System.currentTimeMillis();

                // Any sent event resets the keepalive timer. With five-second polls and a 15000 ms
                // threshold, an idle stream sends a keepalive about every third poll.
                if (updateTime > lastUpdateTime) {
                    lastUpdateTime = updateTime;
                    lastKeepAliveTime = currentTime;
                    sendEvent("changed", updateTime);
                } else if (currentTime - lastKeepAliveTime >= 15000) {
                    lastKeepAliveTime = currentTime;
                    // A line starting with a colon is an SSE comment: clients ignore it, but it
                    // keeps traffic flowing on an idle stream.
                    print(": keepalive\n\n");
                }

                // PrintWriter does not throw on IO failures, so a closed client connection is
                // detected only here, and that ends the loop.
                if (hasWriteError()) break;
            }

            logger.info(currentThread.getName() + " disconnected");

        } finally {
            sseThreads.remove(currentThread);
        }
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public JsonObject getChanged(User user, Chapter chapter, long time) {
        final String username = user.getUserid();
        // Newest element update time, or the client's time when the chapter has no elements.
        final long newTime = chapter.getElements().stream()
                .mapToLong(ChapterElement::getUpdateTimeInMillis)
                .max()
                .orElse(time);
        final JsonObject data = new JsonObject();

        data.putLong("time", newTime);
        data.putArray("order", array -> {
            for (ChapterElement element : chapter.getElements()) {
                array.addString(element.getId());
            }
        });
        data.putArray("elements", array -> {
            // No element is newer than the client's time, so the elements array stays empty.
            if (newTime <= time) return;

            // prev tracks the element just before curr in chapter order, including skipped ones,
            // so previousId tells the client where the changed element sits. Example: with time
            // 100, A updated at 90, B at 150 by another user and C at 120 by the caller, only B is
            // returned, with previousId A.
            ChapterElement prev = null;

            for (ChapterElement curr : chapter.getElements()) {
                if (curr.getUpdateTimeInMillis() <= time) {
                    prev = curr;
                    continue;
                }

                // The caller's own edits are not sent back to them.
                if (username.equals(curr.getUpdater())) {
                    prev = curr;
                    continue;
                }

                JsonObject obj = curr.toJson(JsonMode.MCP);

                obj.putString("previousId", prev == null ? null : prev.getId());
                obj.putString("html", RendererFactory.create(curr).toEditHtml());
                obj.putString("updater", curr.getUpdater());
                obj.putLong("time2", curr.getUpdateTimeInMillis());

                // time1 is the update time of the previous revision, added only when that revision
                // exists.
                int version = curr.getVersion();
                if (version > 0) {
                    ChapterElement prevCurr = curr.getRevision(version - 1);
                    if (prevCurr != null) {
                        obj.putLong("time1", prevCurr.getUpdateTimeInMillis());
                    }
                }

                array.addValue(obj);
                prev = curr;
            }
        });

        return data;
    }

    /* private methods */

    private void sendEvent(String event, long updateTime) {
        // Each event is an event line, a data line carrying the JSON, and a blank line that ends
        // the event.
        final JsonObject json = new JsonObject();
        final JsonValue data = json;

        json.putLong("updateTime", updateTime);

        print(String.format("event: %s\n", event));
        print(String.format("data: %s\n\n", data.render()));
    }

    private boolean hasWriteError() {
        try {
            // checkError flushes the writer and reports whether any write failed; an exception
            // from getWriter also counts as an error.
            return response.getWriter().checkError();

        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Restores the interrupt flag so the monitor loop also sees the interruption.
     */
    private static boolean sleepFiveSeconds() {
        try {
            Thread.sleep(5000);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }

        return true;
    }

}
