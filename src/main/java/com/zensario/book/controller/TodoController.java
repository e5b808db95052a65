package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.OpenTodoCounter;
import com.zensario.book.feedback.FeedbackCache;
import com.zensario.html.component.UIScript;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.InnerRevisionType;
import com.zensario.model.Model;
import com.zensario.task.domain.Status;
import com.zensario.task.domain.Todo;
import com.zensario.task.domain.TodoType;

import java.util.logging.Logger;

public class TodoController extends BaseController {

    private static final Logger logger = Logger.getLogger(TodoController.class.getName());

    @Transactional
    public JsonObject get(User currentUser, Todo todo) {
        if (!todo.isCreator(currentUser)) {
            throw ErrorType.ERROR_401.newException();
        }
        return todo.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR}, roles = Role.WRITER)
    @Transactional
    public JsonObject create(Book book, JsonObject data) {
        var bookId = book.getId();
        var todo = new Todo();
        todo.setType(TodoType.USER);
        todo.setStatus(Status.OPENED);
        todo.setAttribute("R_SUBJECT", bookId);
        todo.setDescription(data.getString("description"));
        todo.addRevision(InnerRevisionType.CREATED);
        OpenTodoCounter.getInstance().increment(bookId);
        var result = todo.toJson(JsonMode.LIST);
        result.putBoolean("editable", true);
        return result;
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public JsonObject update(User currentUser, Todo todo, JsonObject data) {
        // Editing the text is limited to the creator; book editors get no exception here, unlike
        // remove and status changes.
        if (!todo.isCreator(currentUser)) {
            throw ErrorType.ERROR_401.newException();
        }

        todo.setDescription(data.getString("description"));
        todo.addRevision(InnerRevisionType.UPDATED);
        return todo.toJson(JsonMode.LIST);
    }

    @AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
    @Transactional
    public void remove(User currentUser, Todo todo) {
        Model changeRequest;
        var book = BookUtils.findBookById(todo.getStringAttribute("R_SUBJECT"));
        RequestContext.cacheModel(book);

        var type = todo.getType();
        // Creator-owned types may also be handled by their creator; change requests, proofreading
        // and other system types need book edit rights.
        if (type == TodoType.USER || type == TodoType.REVIEW_REQUEST) {
            if (!(todo.isCreator(currentUser) || book.canEdit(currentUser))) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            if (!book.canEdit(currentUser)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        if (type == TodoType.CHANGE_REQUEST) {
            changeRequest = todo.getChangeRequest();
            if (changeRequest != null) {
                FeedbackCache.getInstance().clear();
                changeRequest.delete();
            }
        } else if (type == TodoType.PROOFREADING) {
            var chapterElement = todo.getChapterElement();
            if (chapterElement != null) {
                chapterElement.delete();
            }
        }

        todo.delete();

        if (todo.getStatus() != Status.CLOSED) {
            OpenTodoCounter.getInstance().decrement(book.getId());
        }
        logger.info("todo(" + todo + "/" + book + ")_removed_by_" + currentUser);
    }

    @AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
    @Transactional
    public void close(User currentUser, Todo todo) {
        changeStatus(currentUser, todo, Status.CLOSED);
        logger.info("todo(" + todo + ")_closed_by_" + currentUser);
    }

    @AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
    @Transactional
    public void reopen(User currentUser, Todo todo) {
        changeStatus(currentUser, todo, Status.OPENED);
        logger.info("todo(" + todo + ")_reopened_by_" + currentUser);
    }

    /**
     * Shared by close and reopen: checks the same permissions as remove, sets the status with a
     * revision, then moves the book's open count by the target status alone, down for CLOSED and
     * up otherwise.
     */
    private static void changeStatus(User currentUser, Todo todo, Status status) {
        var book = BookUtils.findBookById(todo.getStringAttribute("R_SUBJECT"));
        var type = todo.getType();
        if (type == TodoType.USER || type == TodoType.REVIEW_REQUEST) {
            if (!(todo.isCreator(currentUser) || book.canEdit(currentUser))) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            if (!book.canEdit(currentUser)) {
                throw ErrorType.ERROR_401.newException();
            }
        }
        todo.setStatus(status);
        todo.addRevision(InnerRevisionType.STATUS_CHANGED);

        var openTodoCounter = OpenTodoCounter.getInstance();
        if (status == Status.CLOSED) {
            openTodoCounter.decrement(book.getId());
        } else {
            openTodoCounter.increment(book.getId());
        }
    }

    public void editSubject(Todo todo) {
        Model model;
        // A change request reaches its chapter element through the change request; other types
        // hold it directly. The redirect opens the chapter editor anchored at the element, and a
        // missing element gives a 404.
        if (todo.getType() == TodoType.CHANGE_REQUEST) {
            var changeRequest = todo.getChangeRequest();
            model = changeRequest.getChapterElement();
        } else {
            model = todo.getChapterElement();
        }

        if (model != null) {
            redirect("/r/editor/edit/" + model.getAttribute("R_CHAPTER_ID") + "#" + model.getId());
        } else {
            throw ErrorType.ERROR_404.newException();
        }
    }

    public void openSubject(Todo todo) {
        if (todo.getType() == TodoType.CHANGE_REQUEST) {
            var changeRequest = todo.getChangeRequest();
            var comment = changeRequest.getComment();
            int spaceIndex;
            // The comment text before its first space is used as the anchor in the book link.
            // Example: a comment "intro-2 typo here" redirects to the book link plus "#intro-2".
            // Without a space, or when the book is not found, nothing is written.
            if ((spaceIndex = comment.indexOf(" ")) != -1) {
                var book = BookUtils.findBookById(todo.getStringAttribute("R_SUBJECT"));
                if (book != null) {
                    redirect(BookUtils.getBookLink(book) + "#" + comment.substring(0, spaceIndex));
                }
            }
        }
    }

    public void view(Todo todo) {
        writeHtml(new UIScript(String.format("window.location.hash = '/r/document_progress/load/%s/%s';", todo.getStringAttribute("R_SUBJECT"), todo.getId())));
    }

}
