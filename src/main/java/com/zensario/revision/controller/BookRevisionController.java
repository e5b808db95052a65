/*
 * Serves revision data for a whole book as JSON. load lists the book's publishings, and diff
 * builds the chapter tree at a second point in time and tags each chapter as created or
 * content-updated since a first point in time. Both endpoints let anonymous callers through only
 * when revision access is enabled app-wide, and signed-in users only when the book grants them
 * access. In diff, chapters are indexed by ORIGINAL_ID (or their own id), and applyChapterRevision
 * compares each chapter's timestamps against the first point's epoch millis.
 */
package com.zensario.revision.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.BookTreeBuilder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BookRevisionController extends BaseController {
    /**
     * 正式版本播布枠載入
     */
    @AccessControl2(allowAnonymous = true)
    public JsonArray load(User user, Book book) {
        // A null user means an anonymous request, which passes only when the revision access
        // switch is on; a signed-in user must instead pass book.canAccess.
        if (user == null) {
            if (!AppUtils.isRevisionAccessEnabled()) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            // 檢查權限
            if (!book.canAccess(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        // 列出所有播布
        List<Publishing> publishings = PublishingLookup.findAllByBook(book);
        return JsonConverter.toJsonArrayWithMode(publishings, JsonMode.SIMPLE);
    }

    /**
     * 比較兩個時間點之間的差異
     */
    @AccessControl2(allowAnonymous = true)
    public JsonArray diff(User user, Book book, String point1, String point2) {
        if (user == null) {
            if (!AppUtils.isRevisionAccessEnabled()) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            // 檢查權限
            if (!book.canAccess(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        Publishing currentPublishing = null;
        Publishing oldPublishing = null;

        // Epoch millis of the first point; each path below assigns it exactly once, which lets the
        // lambdas further down capture it.
        long oldExecutedTime;

        // Scratch variable shared by both lookups below; it is overwritten by the point1 lookup
        // after the point2 result has been copied out.
        Publishing publishing = null;

        // 現在時刻或播布紀錄
        if (!"current_time".equals(point2) && point2.length() == 16
                && (publishing = PublishingLookup.findById(point2)) != null &&
                publishing.isTimeTag()) {

            // 取第二筆播布記錄
            currentPublishing = publishing;
        }

        // 取第一筆播布記錄
        if (point1.length() == 16
                && (publishing = PublishingLookup.findById(point1)) != null &&
                publishing.isTimeTag()) {

            // point1 counts as a publishing only if it is a 16-character id that resolves to a
            // time-tag publishing; otherwise it is read as a keyword or as millis below.
            oldPublishing = publishing;
        }

        BookHolder holder2 = null;

        // 先判斷是否是兩個播布的比較
        if (currentPublishing != null && oldPublishing != null) {
            // When both points are publishings, the tree shows the second snapshot and the cutoff
            // is the first publishing's creation time.
            oldExecutedTime = oldPublishing.getCreateTimeInMillis();

            holder2 = new BookHolder(book, currentPublishing);
        } else {
            // "current_time" uses the live book rather than a snapshot.
            if ("current_time".equals(point2)) {
                holder2 = new BookHolder(book);
            } else if (currentPublishing != null) {
                // 第二點是播布的話
                holder2 = new BookHolder(book, currentPublishing);
            }

            // For example, "create_time" yields the book's creation time and "1700000000000"
            // parses to that many millis; any other non-numeric text throws NumberFormatException.
            if (oldPublishing != null) {
                oldExecutedTime = oldPublishing.getCreateTimeInMillis();
            } else if ("create_time".equals(point1)) {
                oldExecutedTime = book.getCreateTimeInMillis();
            } else {
                oldExecutedTime = Long.parseLong(point1);
            }
        }

        JsonArray booktree = new BookTreeBuilder(true).toNodes(holder2);

        // 取出舊的章節清單
        final Map<String, Chapter> oldChapters = new HashMap<>();
        // Keyed by ORIGINAL_ID when set, else by the chapter's own id; tree node ids and live
        // chapter ids are looked up against this key, and a repeated key keeps the last chapter.
        holder2.getChapters().forEach(c -> {
            String oid = c.getStringAttribute("ORIGINAL_ID");
            if (StringUtils.isBlank(oid)) {
                oid = c.getId();
            }

            oldChapters.put(oid, c);
        });

        // For a publishing snapshot, each chapter matched by a live chapter's id takes that live
        // chapter's creation time, so CHAPTER_CREATE tests use it; unmatched snapshot chapters
        // keep their own.
        if (holder2.getPublishing() != null) {
            // 沿用書中現有章節的建立時間
            holder2.getBook().getChapters().forEach(c -> {
                Chapter rc = oldChapters.get(c.getId());
                if (rc != null) {
                    rc.setCreateTime(Timestamp.from(Instant.ofEpochMilli(c.getCreateTimeInMillis())));
                }
            });
        }

        // Only top-level nodes and their direct "chapters" children are tagged; deeper levels are
        // not visited.
        booktree.forEachObject(json -> {
            applyChapterRevision(oldExecutedTime, json, oldChapters.get(json.getString("id")));

            if (json.hasKey("chapters")) {
                // 將章節異動合併至 json 中
                json.forEachObject("chapters", cjson -> {
                    Chapter chapter = oldChapters.get(cjson.getString("id"));
                    applyChapterRevision(oldExecutedTime, cjson, chapter);
                });
            }
        });

        return booktree;
    }

    /**
     * A null chapter leaves the node unchanged. If the chapter has an ORIGINAL_ID, the node id is
     * rewritten to it. Creation after executedTime wins over a content edit. With executedTime
     * 1000: created 1500 gives CHAPTER_CREATE, created 500 and edited 1200 gives
     * CHAPTER_CONTENT_UPDATE, and edited 800 sets no revisionType.
     */
    private static void applyChapterRevision(long executedTime, JsonObject json, Chapter chapter) {
        if (chapter == null) {
            return;
        }

        String oid = chapter.getStringAttribute("ORIGINAL_ID");
        if (StringUtils.isNotBlank(oid)) {
            json.putString("id", oid);
        }

        if (executedTime < chapter.getCreateTimeInMillis()) {
            // 如果版本時間較舊，且章節較新時，視為新增章節
            json.putEnum("revisionType", EventType.CHAPTER_CREATE);
        } else if (executedTime < chapter.getContentEditedTimeInMillis()) {
            // 若章節內容較版本新，則認為內容有更新
            json.putEnum("revisionType", EventType.CHAPTER_CONTENT_UPDATE);
        }
    }
}
