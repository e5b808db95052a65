/*
 * Builds, for one user, a JSON listing of every book with per-type counts, whether the user may
 * open or owns each book, its owner names and any public link. The constructor loads all books and
 * fills several id sets and maps from access-control, user, group and publishing records; toJson
 * only reads that state, so its output reflects the data as loaded at construction. Grants to the
 * user, to all users or to one of the user's groups count directly. Grants to project members
 * count only when the book's project is one the user leads or belongs to.
 */
package com.zensario.book.controller;

import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.AccessorType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.Publishing;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.util.AppUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The book access index for unlocking books you have access for.
 *
 */
final class BookAccessIndex {

    private final User user;

    private final List<Book> books;

    /**
     * Subjects of the project leader or member grants held by the user's accessor set; toJson
     * compares them with each book's R_PROJECT_ID.
     */
    private final Set<String> projectSubjects = new HashSet<>();

    /**
     * Book ids granted directly to the user's accessor set, split into owner grants and
     * collaborator or reviewer grants; one book can sit in both sets.
     */
    private final Set<String> ownedBookIds = new HashSet<>();
    private final Set<String> sharedBookIds = new HashSet<>();

    /**
     * Book ids granted to the project-members accessor, split the same way; these cover every
     * project, so toJson uses them only when the book's project is in projectSubjects.
     */
    private final Set<String> projectOwnedBookIds = new HashSet<>();
    private final Set<String> projectSharedBookIds = new HashSet<>();

    /**
     * Book id to a comma-separated list of owner names, collected from owner grants of every
     * accessor, not only this user's.
     */
    private final Map<String, StringBuilder> ownerNames = new HashMap<>();

    /**
     * Book id to a link path with a leading slash, from public publishings only; a later record
     * for the same book replaces an earlier one.
     */
    private final Map<String, String> publishedLinks = new HashMap<>();

    public BookAccessIndex(User user) {
        // Books come ordered by R_TITLE ascending, and the documents array keeps that order.
        this.books = ModelQueries.findAll(Book.class, OrderBy.asc("R_TITLE"));
        this.user = user;
        {
            // A grant counts for this user when its accessor is the user's own id, the ALL_USERS
            // marker or the id of any of the user's groups.
            Set<String> accessors = new HashSet<>();
            accessors.add(this.user.getId());
            accessors.add(AccessorType.ALL_USERS.toString());
            this.user.getGroups().forEach(g -> accessors.add(g.getId()));
            // For example, a collaborator grant on book B to one of the user's groups puts B into
            // sharedBookIds, while an owner grant to the user puts it into ownedBookIds.
            ModelQueries.forEach(AccessControl.class, c -> {
                c.addInValues("R_TYPE", AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER);
                c.addInValues("R_ACCESSOR", accessors);
            }, acl -> {
                if (acl.getType() == AccessControlType.BOOK_OWNER) {
                    ownedBookIds.add(acl.getSubject());
                } else {
                    sharedBookIds.add(acl.getSubject());
                }
            });
            ModelQueries.forEach(AccessControl.class, c -> {
                c.addInValues("R_TYPE", AccessControlType.PROJECT_LEADER, AccessControlType.PROJECT_MEMBER);
                c.addInValues("R_ACCESSOR", accessors);
            }, acl -> projectSubjects.add(acl.getSubject()));
            // This query is not narrowed to the user; it gathers every book shared with project
            // members, and the project filter is applied later in toJson.
            ModelQueries.forEach(AccessControl.class, c -> {
                c.addInValues("R_TYPE", AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER);
                c.addInValues("R_ACCESSOR", AccessorType.PROJECT_MEMBERS);
            }, acl -> {
                if (acl.getType() == AccessControlType.BOOK_OWNER) {
                    projectOwnedBookIds.add(acl.getSubject());
                } else {
                    projectSharedBookIds.add(acl.getSubject());
                }
            });
        }
        {
            Map<String, User> users = new HashMap<>();
            ModelQueries.forEach(User.class, u -> users.put(u.getId(), u));
            Map<String, Group> groups = new HashMap<>();
            ModelQueries.forEach(Group.class, g -> groups.put(g.getId(), g));
            // Walks every owner grant in the system. For a book owned by user A and group G it
            // yields "A, G" in the order the records arrive.
            ModelQueries.forEach(AccessControl.class, c -> c.addInValues("R_TYPE", AccessControlType.BOOK_OWNER), acl -> {
                String bookId = acl.getSubject();
                if (!ownerNames.containsKey(bookId)) {
                    ownerNames.put(bookId, new StringBuilder());
                }
                StringBuilder sb = ownerNames.get(bookId);
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                String accessor = acl.getAccessor();
                // The project-members label is translated here, so it uses whatever locale is
                // active while the index is built.
                if (accessor.equals(AccessorType.PROJECT_MEMBERS.toString())) {
                    sb.append(I18n.translate("label.project_members"));
                } else {
                    // User ids are tried before group ids, and an accessor matching neither adds
                    // no name.
                    User matchUser = users.get(accessor);
                    if (matchUser != null) {
                        sb.append(matchUser.getName());
                    } else {
                        Group matchGroup = groups.get(accessor);
                        if (matchGroup != null) {
                            sb.append(matchGroup.getName());
                        }
                    }
                }
            });
        }
        ModelQueries.forEach(Publishing.class, c -> c.addEqual("R_IS_PUBLIC", Boolean.TRUE), p -> {
            publishedLinks.put(p.getBookId(), "/" + p.getLink());
        });
    }

    /**
     * Output has a "counts" array with one entry per document type and a "documents" array with
     * one entry per book.
     */
    final JsonObject toJson() {
        JsonObject payload = new JsonObject();
        {
            // Seeding every type with zero makes each type appear in counts even with no books,
            // and gives the increment below a starting value.
            Map<DocumentType, Integer> counts = new HashMap<>();
            for (DocumentType t : DocumentType.values()) {
                counts.put(t, 0);
            }
            for (Book book : books) {
                counts.put(book.getType(), counts.get(book.getType()) + 1);
            }
            // Entries follow the enum's declaration order. With two books of one type and none of
            // another, the result is one entry with count 2 and one with count 0.
            payload.putArray("counts", arr -> {
                for (DocumentType t : DocumentType.values()) {
                    arr.addObject(o -> {
                        o.putEnum("type", t);
                        o.putInt("count", counts.get(t));
                    });
                }
            });
        }
        payload.putArray("documents", arr -> {
            books.forEach(book -> arr.addObject(o -> {
                o.putString("id", book.getId());
                o.putEnum("type", book.getType());
                String bookId = book.getId();
                // For example, a book not granted to the user directly, in a project the user
                // belongs to, and shared with project members as a reviewer ends up accessible.
                boolean accessible = ownedBookIds.contains(bookId) || sharedBookIds.contains(bookId);
                if (!accessible) {
                    // Books of the user's projects are reachable through project member access
                    if (projectSubjects.contains(book.getStringAttribute("R_PROJECT_ID"))) {
                        accessible = projectOwnedBookIds.contains(bookId) || projectSharedBookIds.contains(bookId);
                    }
                }
                o.putBoolean("accessible", accessible);
                // Ownership follows the same two-step rule as accessibility, but with owner grants
                // only.
                boolean isOwner = ownedBookIds.contains(bookId);
                if (!isOwner) {
                    if (projectSubjects.contains(book.getStringAttribute("R_PROJECT_ID"))) {
                        isOwner = projectOwnedBookIds.contains(bookId);
                    }
                }
                o.putBoolean("isOwner", isOwner);
                // An empty string marks a book with no owner grant at all.
                o.putString("owner", ownerNames.containsKey(bookId) ? ownerNames.get(bookId).toString() : "");
                o.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                o.putString("subtitle", book.formatSubtitle(TextMode.HTML_MD));
                o.putString("edition", book.getEdition());
                o.putString("locale", AppUtils.getLocaleDisplayName(book.getLocale()));
                // Books without a public publishing get a null link.
                o.putString("link", publishedLinks.getOrDefault(bookId, null));
                o.putLong("updateTime", book.getUpdateTimeInMillis());
            }));
        });
        return payload;
    }

}
