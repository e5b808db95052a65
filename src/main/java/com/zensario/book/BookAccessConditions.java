/*
 * Builds query conditions that limit book rows to those a user may reach. bookAccessCondition
 * wraps accessCondition in a subquery on BOOK.ID. accessCondition groups an OR of three routes
 * (direct access-control entries, project access, and books the user created) with an optional
 * extra condition. The ACCESSOR test is built once per route and used by both the direct and the
 * project routes.
 */
package com.zensario.book;

import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.AccessorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BookAccessConditions {
  /**
   * Matches rows whose bookIdColumn value is the ID of a BOOK row that passes accessCondition with
   * no extra filter.
   */
  public static Condition bookAccessCondition(User user, String bookIdColumn) {
    Condition c = new Condition();
    c.addInSubquery(bookIdColumn, "ID", "BOOK", accessCondition(user, null));
    return c;
  }

  /**
   * The ownership OR group is always added, and c, when non-null, is added beside it, so callers
   * can narrow the result without widening it.
   */
  public static Condition accessCondition(User user, Condition c) {
    ConditionGroup group = new ConditionGroup();
    group.addGroup(ownershipClause(user));
    if (c != null) {
      group.add(c);
    }
    return group.toCondition();
  }

  private static ConditionGroup ownershipClause(User user) {
    ConditionGroup group = new ConditionGroup(ConditionClauseType.OR);
    group.add(accessControlClause(user));
    group.add(projectClause(user));
    // The creator route counts only when a home app exists and the user is an account; otherwise
    // only the access-control and project routes apply.
    if (AppUtils.hasHomeApp() && user.isAccount()) {
      Condition s = new Condition();
      s.addEqual("R_CREATOR", user.getUserid());
      group.add(s);
    }
    return group;
  }

  private static Condition accessControlClause(User user) {
    ConditionGroup group = new ConditionGroup();
    group.add(roleClause(user));
    group.add(accessorClause(user));

    Condition c = new Condition();
    if (ConnectionPool.isMsSql()) {
      // Resolve the matching subjects up front instead of using a subquery.
      List<AccessControl> list = ModelQueries.findAll(AccessControl.class, group.toCondition());
      // With no matching rows this method returns null rather than a condition with an empty IN
      // list.
      if (list.isEmpty()) {
        return null;
      }

      // The set drops duplicate subjects, so a book granted both to the user and to one of their
      // groups appears once.
      Set<String> values = new HashSet<>();
      list.forEach(ac -> values.add(ac.getSubject()));
      c.addInValues("ID", values);
    } else {
      c.addInSubquery("ID", "SUBJECT", "ACCESS_CONTROL", group.toCondition());
    }
    return c;
  }

  private static Condition roleClause(User user) {
    Condition c = new Condition(ConditionClauseType.OR);
    // Writers and readers also match owner and collaborator entries; every user matches reviewer
    // entries.
    if (user.isWriter() || user.isReader()) {
      c.addEqual("TYPE", AccessControlType.BOOK_OWNER);
      c.addEqual("TYPE", AccessControlType.BOOK_COLLABORATOR);
    }
    c.addEqual("TYPE", AccessControlType.BOOK_REVIEWER);
    return c;
  }

  private static Condition projectClause(User user) {
    Condition c = new Condition();
    c.addInSubquery("PROJECT_ID", "SUBJECT", "ACCESS_CONTROL", projectAccessClause(user));
    // The first subquery covers projects granting the user leader or member access; this one
    // covers entries whose accessor is the PROJECT_MEMBERS marker.
    c.addInSubquery("ID", "SUBJECT", "ACCESS_CONTROL", projectMembersClause());
    return c;
  }

  private static Condition projectAccessClause(User user) {
    ConditionGroup group = new ConditionGroup();

    Condition type = new Condition(ConditionClauseType.OR);
    type.addEqual("TYPE", AccessControlType.PROJECT_LEADER);
    type.addEqual("TYPE", AccessControlType.PROJECT_MEMBER);
    group.add(type);
    group.add(accessorClause(user));
    return group.toCondition();
  }

  private static Condition accessorClause(User user) {
    Condition c = new Condition(ConditionClauseType.OR);
    // An entry matches if its accessor is the user, the ALL_USERS marker, or any of the user's
    // groups; for example, a user in two groups yields four equality tests.
    c.addEqual("ACCESSOR", user.getId());
    c.addEqual("ACCESSOR", AccessorType.ALL_USERS);
    for (Group group : user.getGroups()) {
      c.addEqual("ACCESSOR", group.getId());
    }
    return c;
  }

  private static Condition projectMembersClause() {
    Condition c = new Condition();
    c.addEqual("ACCESSOR", AccessorType.PROJECT_MEMBERS);
    return c;
  }
}
