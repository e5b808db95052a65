/*
 * Grants one access-control type on every book to a single accessor named on the command line. The
 * -type option picks owner, collaborator or reviewer. The -user value is tried in turn as one of
 * the two accessor keywords, then as a user id, then as a group id, and the first match becomes
 * the accessor id. Failed checks set an error and return before anything is written. The grants
 * run in one SQL transaction and skip books that already have an identical entry, so running the
 * command again adds only what is missing.
 */
package com.zensario.system.command;

import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.AccessorType;
import com.zensario.base.domain.GroupService;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.book.domain.Book;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class AccessControlCommand extends Command {
    @Override
    public final String getCommandNames() {
        return "add-doc-ac";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        // Any other name leaves the command line with neither a result nor an error.
        if ("add-doc-ac".equals(commandLine.getName())) {
            String aclType;

            if (StringUtils.isBlank(aclType = commandLine.getOption("type"))) {
                commandLine.setError(I18n.translateWithArgs("console.option_required", "-type"));
                return;
            }

            AccessControlType type = null;

            // Matching is exact and case-sensitive, so a value such as "Owner" leaves type null
            // and is rejected below.
            switch(aclType) {
                case "owner": type = AccessControlType.BOOK_OWNER; break;
                case "collaborator": type = AccessControlType.BOOK_COLLABORATOR; break;
                case "reviewer": type = AccessControlType.BOOK_REVIEWER; break;
            }

            if (type == null) {
                commandLine.setError(I18n.translateWithArgs("console.option_value_not_supported", "-type"));
                return;
            }

            String userId;

            if (StringUtils.isBlank(userId = commandLine.getOption("user"))) {
                commandLine.setError(I18n.translateWithArgs("console.option_required", "-user"));
                return;
            }

            String accessor = null;

            // The keywords are compared case-insensitively but stored in the enum's own toString
            // spelling.
            if (userId.equalsIgnoreCase(AccessorType.ALL_USERS.toString()))
                accessor = AccessorType.ALL_USERS.toString();
            else if (userId.equalsIgnoreCase(AccessorType.PROJECT_MEMBERS.toString()))
                accessor = AccessorType.PROJECT_MEMBERS.toString();

            // Only ALL_USERS is refused as owner; PROJECT_MEMBERS, a user or a group may still be
            // made owner.
            if ((type == AccessControlType.BOOK_OWNER) && AccessorType.ALL_USERS.toString().equals(accessor)) {
                commandLine.setError(I18n.translateWithArgs("label.cannot_set_all_users_as_owner", "-type"));
                return;
            }

            if (accessor == null) {
                List<User> users;
                User user;

                // The first user whose R_USERID equals the option wins; with no match, accessor
                // stays null and the value is tried as a group id next.
                if ((user = (users = ModelQueries.findAll(User.class, Condition.ofPairs(new String[]{"R_USERID", userId}))).isEmpty() ? null : users.get(0)) != null) {
                    // Owner and collaborator need a writer, reviewer does not; a matched
                    // non-writer ends the command here instead of falling through to the group
                    // lookup.
                    if (((type == AccessControlType.BOOK_OWNER) || (type == AccessControlType.BOOK_COLLABORATOR)) && !user.isWriter()) {
                        commandLine.setError(I18n.translateWithArgs("label.writer_role_required", "-type"));
                        return;
                    }

                    accessor = user.getId();
                }
            }

            if (accessor == null) {
                Model group;

                if ((group = GroupService.findFirstGroupByGroupId(userId)) != null)
                    accessor = group.getId();
            }

            if (accessor == null)
                commandLine.setError(I18n.translateWithArgs("console.option_value_not_supported", "-user"));
            else {
                // Copied into effectively final locals because the lambda cannot capture accessor
                // and type, which are assigned more than once.
                String accessorId = accessor;
                AccessControlType accessControlType = type;

                // grant the access to every book that does not have it yet
                SqlTransaction.execute(() -> {
                    Iterator<Book> iterator = ModelQueries.findAll(Book.class).iterator();

                    while(iterator.hasNext()) {
                        Book book = iterator.next();
                        Condition condition;

                        (condition = new Condition()).addEqual("R_TYPE", accessControlType);
                        condition.addEqual("R_SUBJECT", book.getId());
                        condition.addEqual("R_ACCESSOR", accessorId);

                        // Type, book and accessor are checked together, so an entry of another
                        // type for the same accessor does not block this grant.
                        if (ModelQueries.count(AccessControl.class, condition) == 0)
                            AccessControlHelper.grant(accessControlType, book, accessorId);
                    }
                });
            }
        }
    }
}
