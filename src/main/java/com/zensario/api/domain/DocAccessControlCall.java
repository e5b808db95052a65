/*
 * Changes who can access one document, using signed list parameters: "+owners", "-owners",
 * "+collaborators" and so on. Entries of each list can be users, groups or keyword accessors.
 * Every entry is first parsed into an access rule, and each invalid entry adds an error. The rules
 * are applied only if no errors were found, so a request with a bad entry changes nothing. Grants
 * are skipped when the access already exists, while revokes are applied unconditionally.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.AccessorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.GroupService;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonArray;
import com.zensario.model.AccessControlHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Doc access-control api
 */
public class DocAccessControlCall extends ApiRequestHandler {

    @Override
    public void execute() {

        final String docId = getParameter("docId");

        if (StringUtils.isBlank(docId)) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "docId");
            return;
        }

        final Book book = BookUtils.findBookById(docId);
        if (book == null) {
            addError(ErrorType.DOC_NOT_EXIST);
            return;
        }

        // The document must both exist and be available to the calling API.
        if (!api.isDocAvailable(docId)) {
            addErrorMessage(ErrorType.API_HAS_NOT_DOC, "docId");
            return;
        }

        // Each accessor type is read twice, as a granting "+" list and a revoking "-" list, so up
        // to six parameters are read.
        final String[] accessorTypeNames = new String[] {
                "owners",
                "collaborators",
                "reviewers"
        };

        final List<AccessRule> rules = new ArrayList<>();
        for (final String accessorTypeName : accessorTypeNames) {
            // The grant list is collected before the revoke list, so rules run in the order
            // +owners, -owners, +collaborators, and so on.
            collectAccessors(rules, accessorTypeName, true);
            collectAccessors(rules, accessorTypeName, false);
        }

        // Validation runs across all lists before any change, so one unknown user leaves every
        // permission untouched.
        if (hasErrors()) {
            return;
        }

        rules.forEach(rule -> {
            if (rule.hasAccess) {
                if (rule.model != null) {
                    // Grant access to model
                    if (!AccessControlHelper.hasAccessBetween(book, rule.model, rule.accessControl)) {
                        AccessControlHelper.grant(rule.accessControl, book, rule.model);
                    }
                } else if (rule.accessor != null) {
                    // Grant access to accessor
                    if (!AccessControlHelper.hasAccessBetween(book.getId(), rule.accessor.toString(), rule.accessControl)) {
                        AccessControlHelper.grant(rule.accessControl, book.getId(), rule.accessor.toString());
                    }
                }
            } else {
                if (rule.model != null) {
                    // Revoke access to model
                    AccessControlHelper.revoke(rule.accessControl, book, rule.model);
                } else if (rule.accessor != null) {
                    // Revoke access to accessor
                    AccessControlHelper.revoke(rule.accessControl, book, rule.accessor.toString());
                }
            }
        });
    }

    /**
     * Reads one signed list and appends a rule for each valid entry. Entries whose type is not
     * user, group or keyword are ignored without an error.
     */
    private void collectAccessors(final List<AccessRule> rules, final String accessorTypeName, final boolean hasAccess) {
        final JsonArray array = getArrayParameter((hasAccess ? "+" : "-") + accessorTypeName);
        if (array == null) {
            // Parameter not given: nothing to collect
        } else {
            // Drops the plural "s" and prefixes "BOOK_": "owners" becomes BOOK_OWNER,
            // "collaborators" BOOK_COLLABORATOR and "reviewers" BOOK_REVIEWER.
            final AccessControlType accessControl = AccessControlType.valueOf("BOOK_" + accessorTypeName.substring(0, accessorTypeName.length() - 1).toUpperCase());
            array.forEachObject(object -> {
                final String type = object.getString("type");
                final String id = object.getString("id");
                if ("user".equals(type)) {
                    final User user = Users.findByUserid(id);
                    if (user != null) {
                        AccessRule rule = new AccessRule();
                        rule.hasAccess = hasAccess;
                        rule.accessControl = accessControl;
                        rule.model = user;
                        rules.add(rule);
                    } else {
                        addErrorMessage(ErrorType.USER_NOT_EXIST, id);
                    }
                } else if ("group".equals(type)) {
                    // When several groups share the id, only the first match is used.
                    final Group group = GroupService.findFirstGroupByGroupId(id);
                    if (group != null) {
                        AccessRule rule = new AccessRule();
                        rule.hasAccess = hasAccess;
                        rule.accessControl = accessControl;
                        rule.model = group;
                        rules.add(rule);
                    } else {
                        addErrorMessage(ErrorType.GROUP_NOT_EXIST, id);
                    }
                } else if ("keyword".equals(type)) {
                    try {
                        // An id that names no AccessorType constant makes valueOf throw, and the
                        // catch block reports it as INVALID_PARAMETER.
                        final AccessorType accessor = AccessorType.valueOf(id);
                        // The ALL_USERS keyword is rejected for owners. The return only ends the
                        // callback for this entry; later entries are still processed.
                        if (accessor == AccessorType.ALL_USERS && accessorTypeName.equals("owners")) {
                            addErrorMessage(ErrorType.INVALID_PARAMETER, "owners & " + id);
                            return;
                        }
                        AccessRule rule = new AccessRule();
                        rule.hasAccess = hasAccess;
                        rule.accessControl = accessControl;
                        rule.accessor = accessor;
                        rules.add(rule);
                    } catch (Exception e) {
                        addErrorMessage(ErrorType.INVALID_PARAMETER, id);
                    }
                }
            });
        }
    }

}
