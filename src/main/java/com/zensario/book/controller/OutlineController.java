/*
 * Serves the editor screens and JSON actions for outlines and for the tree of outline items inside
 * them. An item's parent and position live in its R_PARENT_ID and R_SORT attributes. An item sits
 * directly under the outline when R_PARENT_ID equals the outline id, and under another item
 * otherwise. build turns an outline into a new book: it grants ownership, adds two special
 * chapters, then numbers the outline's chapters after them. Every action requires the EDITOR role,
 * and every one that changes data runs inside a transaction.
 */
package com.zensario.book.controller;

import com.zensario.AppType;
import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.SpecialChapterBuilder;
import com.zensario.book.outline.Outline;
import com.zensario.book.outline.OutlineItem;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.quota.LicenseQuota;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class OutlineController extends BaseController {

    private static final Logger log = Logger.getLogger(OutlineController.class.getName());

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult load() {
        // Builds the Outlines view from ModelQueries.toJsonArray over the Outline model,
        // serialised in WEB mode.
        return new ViewResult("Outlines", ModelQueries.toJsonArray(Outline.class, JsonMode.WEB));
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult view(Outline outline) {
        JsonObject json = new JsonObject();
        json.putValue("outline", outline.toJson(JsonMode.VIEW));
        return new ViewResult("Outline", json);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult create() {
        // Reuses the form action with null, so the form payload carries no "outline" key.
        return update(null);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult update(Outline outline) {
        JsonObject json = new JsonObject();
        // The "outline" key is filled only for an existing outline, so a null argument yields an
        // empty form payload.
        if (outline != null) {
            json.putValue("outline", outline.toJson(JsonMode.FORM));
        }
        return new ViewResult("OutlineForm", json);
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject save(JsonObject json) {
        String id = json.getString("id");
        Outline outline;
        // A blank or missing id starts a new Outline, and any other id loads the stored one. Name,
        // locale and description are overwritten on both paths, so the form must send all three.
        if (StringUtils.isBlank(id)) {
            outline = new Outline();
        } else {
            outline = Outline.findById(id);
        }
        outline.setName(json.getString("name"));
        outline.setLocale(json.getLocale("locale"));
        outline.setDescription(json.getString("description"));
        outline.save();
        return outline.toJson(JsonMode.SIMPLE);
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    public void remove(Outline outline) {
        outline.delete();
        // The log line is written after the delete and uses the deleted outline's string form.
        log.info("outline(" + outline + ")_removed_by_" + currentUser());
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject addItem(Outline outline, JsonObject json) {
        OutlineItem item = new OutlineItem();
        item.setTitle(json.getString("title"));
        item.setAttribute("R_OUTLINE_ID", outline.getId());
        item.setAttribute("R_PARENT_ID", json.getString("parentId"));
        // A parentId equal to the outline's own id marks a top-level item, which is typed CHAPTER
        // and gets no parent object. Any other parentId is looked up as an existing item and set
        // as the parent.
        if (outline.getId().equals(item.getStringAttribute("R_PARENT_ID"))) {
            item.setType(ChapterType.CHAPTER);
        } else {
            item.setParent(OutlineItem.findById(item.getStringAttribute("R_PARENT_ID")));
        }
        // The new item goes last among its siblings: R_SORT becomes one more than the largest
        // sibling value. For example, siblings at 1, 2 and 5 give 6, and no siblings give 1.
        int sort = 0;
        for (OutlineItem sibling : OutlineItem.findSiblings(item)) {
            sort = Math.max(sort, sibling.getIntAttribute("R_SORT"));
        }
        item.setAttribute("R_SORT", ++sort);
        item.insert();
        return item.toTreeJson();
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public void updateItem(OutlineItem outlineItem, JsonObject json) {
        // Only the title changes; parent, order and type are left as they are.
        outlineItem.setTitle(json.getString("title"));
        outlineItem.save();
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    public void removeItem(OutlineItem outlineItem) {
        outlineItem.delete();
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public void moveItem(OutlineItem outlineItem, JsonObject json) {
        // position is "bottom", "after", or any other value, which places the item before a
        // target. Each branch renumbers every item under the destination parent from 1, in the
        // order findAll returns them. The moved item is skipped during renumbering so it is not
        // counted twice.
        String position = json.getString("position");
        if ("bottom".equals(position)) {
            String parentId = json.getString("parentId");
            // Other children are renumbered 1..n and the moved item takes n+1. For example, three
            // other children get 1, 2 and 3, and the moved item gets 4.
            int sort = 1;
            for (OutlineItem item : ModelQueries.findAll(OutlineItem.class, condition -> condition.addEqual("R_PARENT_ID", parentId))) {
                if (outlineItem.getId().equals(item.getId())) {
                    continue;
                }
                item.setAttribute("R_SORT", sort++);
                item.save();
            }
            outlineItem.setAttribute("R_PARENT_ID", parentId);
            outlineItem.setAttribute("R_SORT", sort);
            outlineItem.save();
        } else {
            OutlineItem target = OutlineItem.findById(json.getString("itemId"));
            // The destination parent comes from the target item, not from the request, so the
            // moved item always becomes a sibling of the target.
            String parentId = target.getStringAttribute("R_PARENT_ID");
            List<OutlineItem> siblings = ModelQueries.findAll(OutlineItem.class, condition -> condition.addEqual("R_PARENT_ID", parentId));
            int sort = 0;
            // With siblings A, B (the target) and C and moved item X, this gives A=1, B=2, X=3,
            // C=4.
            if ("after".equals(position)) {
                for (OutlineItem item : siblings) {
                    if (outlineItem.getId().equals(item.getId())) {
                        continue;
                    }
                    item.setAttribute("R_SORT", ++sort);
                    item.save();
                    if (target.getId().equals(item.getId())) {
                        outlineItem.setAttribute("R_SORT", ++sort);
                    }
                }
            } else {
                // Same siblings, inserted before the target: A=1, X=2, B=3, C=4.
                for (OutlineItem item : siblings) {
                    if (outlineItem.getId().equals(item.getId())) {
                        continue;
                    }
                    if (target.getId().equals(item.getId())) {
                        outlineItem.setAttribute("R_SORT", ++sort);
                    }
                    item.setAttribute("R_SORT", ++sort);
                    item.save();
                }
            }
            // R_SORT was already set for the moved item inside the loop; only its parent and a
            // single save remain.
            outlineItem.setAttribute("R_PARENT_ID", parentId);
            outlineItem.save();
        }
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    public void setType(OutlineItem outlineItem, String type) {
        // A blank type clears the chapter type. Otherwise the text must match a ChapterType
        // constant name exactly, because Enum.valueOf throws IllegalArgumentException for any
        // other name.
        if (StringUtils.isBlank(type)) {
            outlineItem.setType(null);
        } else {
            outlineItem.setType(ChapterType.valueOf(type));
        }
        outlineItem.save();
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject build(Outline outline, JsonObject json) {
        // The book quota is checked before anything is created, so a full quota fails with
        // EXCEED_BOOK_LIMIT and leaves no book behind.
        LicenseQuota quota = LicenseQuota.forApp(AppType.BOOK);
        if (!quota.hasCapacity()) {
            throw ErrorType.EXCEED_BOOK_LIMIT.newException();
        }

        Book book = new Book();
        book.setTitle(json.getString("title"));
        book.setType(DocumentType.BOOK);
        book.setLocale(outline.getLocale());
        book.save();
        RequestContext.cacheModel(book);

        // 소유권 획득.
        User currentUser = currentUser();
        AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book, currentUser);
        // Admins become extra owners only when the preference is on and the builder is not an
        // admin. The builder is skipped in the loop because it already holds ownership from the
        // grant above.
        if (Preference.SET_ADMIN_AS_OWNER.getBoolean() && !currentUser.isAdmin()) {
            Iterator iterator = Users.iterateUsers();
            while (iterator.hasNext()) {
                User user = (User) iterator.next();
                if (user.isAdmin() && !user.getId().equals(currentUser.getId())) {
                    // 관리자에게 소유권 부여.
                    AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book, user);
                }
            }
        }

        // The title and toc special chapters are added before any outline chapter.
        SpecialChapterBuilder builder = new SpecialChapterBuilder(book);
        builder.addSpecialChapter("title");
        builder.addSpecialChapter("toc");

        // the outline chapters are sorted after the title and toc chapters
        int sort = 2;
        // Because sort starts at 2 and is pre-incremented, the first top item gets 3. Only PART
        // items bring their children, each numbered right after its part. For example, part P with
        // children a and b, then chapter C, give P=3, a=4, b=5, C=6. Children of items that are
        // not PART are not added.
        for (OutlineItem item : outline.getTops()) {
            item.addToBook(book, ++sort);
            if (ChapterType.PART == item.getType()) {
                for (OutlineItem child : item.getChildren()) {
                    child.addToBook(book, ++sort);
                }
            }
        }

        // Only the new book's id is returned.
        return JsonConverter.buildObject(result -> result.putString("id", book.getId()));
    }
}
