/*
 * Manages term groups: the create/edit form, save, delete, and moving a term into a group or back
 * to the root. Ownership is checked against currentUser() with isOwner on edit, on saving a stored
 * group, on removal, and on both the source and target group when moving a term. A new group gets
 * its owner grant only after its first save, and removal revokes grants before deleting. A group
 * that still has terms cannot be removed.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.book.glossary.Term;
import com.zensario.book.glossary.TermGroup;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import org.apache.commons.lang3.StringUtils;

public class TermGroupController extends BaseController {

    @AccessControl2(roles = {Role.WRITER})
    public ViewResult create() {
        // Passing null skips the lookup, so the form opens with an empty payload.
        return update(null);
    }

    @AccessControl2(roles = {Role.WRITER})
    public ViewResult update(String id) {
        var json = new JsonObject();
        if (id != null) {
            TermGroup group = ModelQueries.findById(TermGroup.class, id);
            // An unknown id gives 404 and a group the user doesn't own gives 401, so the form
            // never exposes another user's group.
            if (group == null) {
                throw ErrorType.ERROR_404.newException();
            }

            if (!group.isOwner(currentUser())) {
                throw ErrorType.ERROR_401.newException();
            }

            json.putValue("group", group.toJsonWithChildren(null));
        }

        return new ViewResult("TermGroupForm", json);
    }

    @Transactional
    @AccessControl2(roles = {Role.WRITER})
    public void save(JsonObject json) {
        var id = json.getString("id");
        // A blank or missing id means a new group; any other id loads the stored one.
        TermGroup group = StringUtils.isBlank(id) ? new TermGroup() : ModelQueries.getById(TermGroup.class, id);

        // A fresh group has no owner yet, so the ownership check applies only to groups already
        // persisted.
        if (group.isPersistent() && !group.isOwner(currentUser())) {
            throw ErrorType.ERROR_401.newException();
        }

        group.setName(json.getString("name"));
        group.setDescription(json.getString("description"));
        group.save();

        // The owner grant is made only for new groups and after save, so it refers to a stored
        // group.
        if (StringUtils.isBlank(id)) {
            AccessControlHelper.grantOwner(group, currentUser());
        }
    }

    @Transactional
    @AccessControl2(roles = {Role.WRITER})
    public JsonObject remove(String id) {
        TermGroup group = ModelQueries.findById(TermGroup.class, id);
        if (group == null) {
            throw ErrorType.ERROR_404.newException();
        }
        // The request must be a POST by the owner; otherwise an IllegalAccessError is thrown
        // rather than an ErrorType exception.
        if (!isPost() || !group.isOwner(currentUser())) {
            throw new IllegalAccessError();
        }

        // Any term still pointing at the group through R_GROUP_ID blocks deletion; the caller gets
        // a translated error JSON instead of an exception.
        if (ModelQueries.count(Term.class, Condition.ofPairs("R_GROUP_ID", group.getId())) > 0) {
            return errorJson(I18n.translate("label.cannot_delete_group_with_items"));
        }

        // Grants are revoked before the delete; a successful removal returns null.
        AccessControlHelper.revokeBySubject(group);

        group.delete();
        return null;
    }

    @Transactional
    @AccessControl2(roles = {Role.WRITER})
    public void assign(String id, String to) {
        var cache = GlossaryCache.getInstance();
        var term = cache.getTerm(to);
        if (term != null) {
            // The source group is the term's current R_GROUP_ID; a term in no group yields null
            // and skips this check.
            var from = ModelQueries.findById(TermGroup.class, term.getStringAttribute("R_GROUP_ID"));
            if (from != null && !from.isOwner(currentUser())) {
                throw ErrorType.ERROR_401.newException();
            }
            if (id.equals("root")) {
                // "root" clears the group link, moving the term out of any group.
                term.setAttribute("R_GROUP_ID", null);
                term.save();
            } else {
                var group = ModelQueries.findById(TermGroup.class, id);
                // An unknown target group id leaves the term unchanged without an error.
                if (group != null) {
                    if (!group.isOwner(currentUser())) {
                        throw ErrorType.ERROR_401.newException();
                    }
                    term.setAttribute("R_GROUP_ID", id);
                    term.save();
                }
            }
        }
    }
}
