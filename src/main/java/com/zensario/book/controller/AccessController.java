/*
 * Lets a user view, grant and revoke access rights on an object named by an id and an
 * AccessControlGroup, and reads cached access details. Each entry point first checks that the
 * caller holds the controlling right on the object, through isAccessDenied or detail's own
 * branches, and throws a 401 error otherwise. Grants and revocations go through
 * AccessControlHelper, and project types are also passed to ProjectAccessManager. Revoking refuses
 * to remove the last main grant, and for documents it resyncs the book's owners. Changes are
 * logged with the acting user.
 */
package com.zensario.book.controller;

import com.zensario.ErrorException;
import com.zensario.ErrorType;
import com.zensario.app.domain.AccessProfileCache;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlGroup;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookOwnershipSync;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.project.ProjectAccessManager;

import java.util.logging.Logger;

public class AccessController extends BaseController {

    private final static Logger logger = Logger.getLogger(AccessController.class.getName());

    public ViewResult load(User user, String group, String id) {
        // valueOf throws IllegalArgumentException for a group name that matches no constant,
        // before any rights check.
        AccessControlGroup accessControlGroup = AccessControlGroup.valueOf(group);
        if (isAccessDenied(user, id, accessControlGroup)) {
            throw ErrorType.ERROR_401.newException();
        }

        JsonObject json = new JsonObject();
        json.putString("id", id);
        json.putEnum("group", accessControlGroup);
        // Only document groups look up the book, and the type is added only when the book is
        // found.
        if (accessControlGroup == AccessControlGroup.DOCUMENT) {
            Book book = BookUtils.findBookById(id);
            if (book != null) {
                json.putEnum("documentType", book.getType());
            }
        }

        return new ViewResult("AccessForm", json);
    }

    public JsonObject get(User user, String group, String id) {
        AccessControlGroup accessControlGroup = AccessControlGroup.valueOf(group);
        if (isAccessDenied(user, id, accessControlGroup)) {
            throw ErrorType.ERROR_401.newException();
        }

        JsonObject json = new JsonObject();
        json.putString("id", id);
        json.putEnum("group", accessControlGroup);
        json.putValue("value", AccessControlHelper.accessSummary(id));
        // Users are listed by name. A group whose supportAll() is false only offers users who are
        // writers, while groups are always listed in full.
        json.putArray("users", array ->
                ModelQueries.forEach(User.class, OrderBy.asc("R_NAME"), usr ->
                        { if (accessControlGroup.supportAll() || usr.isWriter()) { array.addValue(usr.toJson(JsonMode.SIMPLE)); } }));
        json.putValue("groups", ModelQueries.toJsonArray(Group.class, OrderBy.asc("R_NAME"), JsonMode.SIMPLE));
        return json;
    }

    @Transactional
    public void add(User user, String id, JsonObject json) {
        AccessControlGroup group = AccessControlGroup.valueOf(json.getString("group"));
        String subject = json.getString("subject");
        // In add and remove, the rights check uses the subject from the body, not the id argument.
        // The id is the other side of the grant and is only passed on to the helpers.
        if (isAccessDenied(user, subject, group)) {
            throw ErrorType.ERROR_401.newException();
        }

        AccessControlType type = AccessControlType.valueOf(json.getString("type"));
        // Granting twice does nothing: an existing grant of the same type returns without logging
        // or touching project access.
        if (AccessControlHelper.hasAccessBetween(subject, id, type)) {
            return;  // already access granted
        }

        AccessControlHelper.grant(type, subject, id);

        if (type.isProject()) {
            ProjectAccessManager.grantAccess(type, subject, id);
        }

        logger.info(String.format("access(%s/%s/%s)_added_by_%s", type, subject, id, user));
    }

    @Transactional
    public void remove(User user, String id, JsonObject json) {
        AccessControlGroup group = AccessControlGroup.valueOf(json.getString("group"));
        String subject = json.getString("subject");
        if (isAccessDenied(user, subject, group)) {
            throw ErrorType.ERROR_401.newException();
        }

        AccessControlType type = AccessControlType.valueOf(json.getString("type"));
        if (!AccessControlHelper.hasAccessBetween(subject, id, type)) {
            return; // no access
        }

        // Since hasAccessBetween already held, a count of one means this grant is the last of a
        // main type on the subject, so it is refused. For example, a document with a single
        // manager grant throws here instead of being left unmanaged. Base groups mention an owner,
        // documents a manager, and every other group a project leader.
        if (type.isMain() && AccessControlHelper.countAccess(subject, type) == 1) {
            if (group.isBase()) {
                throw new ErrorException(I18n.translate("label.at_least_one_owner_must_exist"));
            } else if (group == AccessControlGroup.DOCUMENT) {
                throw new ErrorException(I18n.translate("message.at_least_one_manager_per_doc_must_exist"));
            } else {
                throw new ErrorException(I18n.translate("message.at_least_one_leader_per_project_must_exist"));
            }
        }

        AccessControlHelper.revoke(type, subject, id);

        logger.info(String.format("access(%s/%s/%s)_removed_by_%s", type, subject, id, user));

        // After revoking on a document, ownership is synced so the book's owners follow the
        // remaining grants.
        if (group == AccessControlGroup.DOCUMENT) {
            Book book = BookUtils.findBookById(subject);
            new BookOwnershipSync(book).syncOwners();
        }

        if (type.isProject()) {
            ProjectAccessManager.revokeAccess(type, subject, id);
        }
    }

    /**
     * Returns true when the user lacks the controlling right for the group. Category, channel,
     * filter, glossary and term group need OWNER, directory and project need PROJECT_LEADER, and
     * documents need BOOK_OWNER, each together with writer status. External systems need an admin
     * holding ES_ACCESSOR, and assistants only need admin. Any other group yields false, so no
     * check applies.
     */
    private static boolean isAccessDenied(User user, String accessId, AccessControlGroup group) {
        if (group == AccessControlGroup.CATEGORY ||
                group == AccessControlGroup.CHANNEL ||
                group == AccessControlGroup.FILTER ||
                group == AccessControlGroup.GLOSSARY ||
                group == AccessControlGroup.TERM_GROUP) {
            return !(user.isWriter() && AccessControlHelper.hasAccess(accessId, user, AccessControlType.OWNER));
        } else if (group == AccessControlGroup.DIRECTORY || group == AccessControlGroup.PROJECT) {
            return !(user.isWriter() && AccessControlHelper.hasAccess(accessId, user, AccessControlType.PROJECT_LEADER));
        } else if (group == AccessControlGroup.DOCUMENT) {
            return !(user.isWriter() && AccessControlHelper.hasAccess(accessId, user, AccessControlType.BOOK_OWNER));
        } else if (group == AccessControlGroup.EXTERNAL_SYSTEM) {
            return !(user.isAdmin() && AccessControlHelper.hasAccess(accessId, user, AccessControlType.ES_ACCESSOR));
        } else if (group == AccessControlGroup.ASSISTANT) {
            return !(user.isAdmin());
        }
        return false;
    }

    public JsonArray detail(User user, String id, String type) {
        // Here the type is a plain string rather than a group. BRANCH and DOCUMENT need
        // BOOK_OWNER, PROJECT and DIRECTORY need PROJECT_LEADER, and any other value needs OWNER.
        // Unlike isAccessDenied, no writer or admin status is required.
        if ("BRANCH".equals(type) || "DOCUMENT".equals(type)) {
            if (!AccessControlHelper.hasAccess(id, user, AccessControlType.BOOK_OWNER)) {
                throw ErrorType.ERROR_401.newException();
            }
        } else if ("PROJECT".equals(type) || "DIRECTORY".equals(type)) {
            if (!AccessControlHelper.hasAccess(id, user, AccessControlType.PROJECT_LEADER)) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            if (!AccessControlHelper.hasAccess(id, user, AccessControlType.OWNER)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        // The result comes from the shared AccessProfileCache instance rather than being computed
        // here.
        return AccessProfileCache.getInstance().getAccess(id);
    }
}
