/*
 * Lists a user's documents for the API, optionally filtered by title, subtitle, publishing state
 * and link presence, and optionally grouped by project. BookUtils returns the books sorted by
 * title. The publishing filters narrow that list in turn, then only documents the API may reach
 * are kept before the JSON is built.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Publishing;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.project.ProjectTree;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DocListByUserCall extends ApiRequestHandler
{
    @Override
    public void execute()
    {
        checkRequired("userId", true);

        if (hasErrors()) {
            return;
        }

        User user = Users.findByUserid(getParameter("userId"));
        if (user == null) {
            addError(ErrorType.USER_NOT_EXIST);
            return;
        }

        JsonArray bookList = new JsonArray();

        List<Book> books = BookUtils.listBooksSortedByTitle(user, new BookSearchFilter(
                getParameter("title"), getParameter("subtitle")));

        if (!books.isEmpty()) {
            String published = getParameter("published");
            String hasLink = getParameter("hasLink");
            // Publishing rows are loaded only when one of the two flags is exactly "true" or
            // "false"; any other values skip both filters.
            if ("true".equals(published) || "false".equals(published)
                    || "true".equals(hasLink) || "false".equals(hasLink)) {
                Map<String, Publishing> publishings = new HashMap<>();
                // books is reassigned below, so the query lambda needs this effectively final
                // copy.
                List<Book> finalBooks = books;
                // Only publishings with a link are loaded, keyed by book id; a later row for the
                // same book replaces an earlier one.
                ModelQueries.forEach(Publishing.class, cond -> {
                    cond.addIsNotNull("R_LINK");
                    cond.addInValues("R_BOOK_ID", finalBooks);
                }, bms -> {
                    publishings.put(bms.getBookId(), bms);
                });

                if (StringUtils.isNotBlank(published)) {
                    // published=true keeps books whose loaded publishing is publicly accessible;
                    // published=false keeps every other book, including those with no linked
                    // publishing.
                    boolean yes = "true".equals(published);
                    books = books.stream().filter(b -> {
                        Publishing bs = publishings.get(b.getId());
                        if (yes) {
                            if (bs == null || !bs.isPublicAccessible()) {
                                return false;
                            }
                        } else {
                            if (bs != null && bs.isPublicAccessible()) {
                                return false;
                            }
                        }
                        return true;
                    }).collect(Collectors.toList());
                }

                if (StringUtils.isNotBlank(hasLink)) {
                    // hasLink=true keeps books with a loaded publishing, and hasLink=false keeps
                    // those without one.
                    boolean l = "true".equals(hasLink);
                    books = books.stream().filter(b -> {
                        return l == publishings.containsKey(b.getId());
                    }).collect(Collectors.toList());
                }
            }

            // Runs after the publishing filters and is skipped when the user has no matching
            // books.
            books = books.stream().filter(b -> api.isBookAvailable(b)).collect(Collectors.toList());
        }

        if (getBooleanParameter("groupByProject")) {
            Collection<Project> docProjects = new ProjectTree(user).getProjectsWithBooks(true, books);
            docProjects.forEach(prj -> {
                // Books outside any project are emitted as plain entries; projects with books
                // become project entries, and empty projects are left out.
                if (prj.isUnassigned()) {
                    prj.getBooks().forEach(b -> bookList.addValue(b.toJson(JsonMode.API_LIST)));
                    return;
                }

                if (!prj.isEmpty()) {
                    bookList.addValue(prj.toJson(JsonMode.API_LIST));
                }
            });
        } else {
            books.forEach(b -> bookList.addValue(b.toJson(JsonMode.API_LIST)));
        }

        putValue("documents", bookList);
    }

}
