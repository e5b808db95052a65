package com.zensario.book.controller;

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
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookTreeBuilder;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.InnerRevisionType;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.task.domain.Status;
import com.zensario.task.domain.Todo;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for document workflow (i.e. writer progress display).
 */
public class DocumentProgressController extends BaseController {

    @AccessControl2(roles = {Role.WRITER}, 
	handler = BookAccessHandler.class, 
	accessTypes = { AccessControlType.BOOK_OWNER,
	    AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER })
    public ViewResult load(User user, Book book, String todoId,
	    String commentId) {
	// Only books and articles are accepted; any other kind of Book fails with 400 before any JSON
	// is built.
	if (!(book.isBook() || book.isArticle()))
	    throw ErrorType.ERROR_400.newException();
	JsonObject result = buildBookDetails(user, book);
	result.putBoolean("enableDocWorkflow",
		Preference.ENABLE_DOC_WORKFLOW.getBoolean());
	if (todoId != null)
	    result.putString("todoId", todoId);
	if (commentId != null)
	    result.putString("commentId", commentId);
	return new ViewResult("DocumentProgress", result);
    }

    @AccessControl2(roles = { Role.WRITER })
    public ViewResult project(User user, Project project,
	    boolean includeDescendants) {
	// The annotation has no access handler, so project access is checked here and fails with 401.
	if (!project.hasAccess(user))
	    throw ErrorType.ERROR_401.newException();
	JsonObject result = new JsonObject();
	result.putBoolean("enableDocWorkflow", Preference.ENABLE_DOC_WORKFLOW
		.getBoolean());
	result.putValue("project", project.toJson(JsonMode.SIMPLE));
	// The project comes first, then its descendants if requested; the list feeds the IN condition
	// on R_PROJECT_ID below.
	List<Project> projects = new ArrayList<Project>();
	projects.add(project);
	if (includeDescendants) {
	    projects.addAll(project.getDescendants());
	}
	result.putArray("documents", (JsonArray array) -> {
	    // Each book in the listed projects is visited, and only books and articles are added, so
	    // "documents" can be an empty array.
	    ModelQueries.forEach(Book.class, (Condition cond) -> {
		cond.addInValues("R_PROJECT_ID", projects);
	    }, book -> {
		if (book.isArticle() || book.isBook()) {
		    array.addValue(buildBookDetails(user, book));
		}
	    });
	});
	return new ViewResult("DocumentProgress", result);
    }

    private static JsonObject buildBookDetails(User user, Book book) {
	RequestContext.cacheModel(book);
	JsonObject result = new JsonObject();
	result.putValue("book", book.toJson(JsonMode.SIMPLE));
	result.putValue("chapters", new BookTreeBuilder().toEditTree(book));
	result.putBoolean("owner", book.isOwner(user));
	result.putBoolean("collaborator", book.isCollaborator(user));
	result.putValue("tasks", JsonConverter.toJsonArrayWithMode(
		Todo.findByBook(book), JsonMode.LIST));
	return result;
    }

    @Transactional
    public void setRate(User user, Chapter chapter, int rate) {
	Book book = chapter.getBook();
	// Edit rights are checked on the chapter's parent book, not on the chapter itself.
	if (!book.canEdit(user))
	    throw ErrorType.ERROR_401.newException();
	chapter.setRate(Math.max(10, rate));
	chapter.save();
    }

    @AccessControl2(roles = { Role.WRITER })
    public JsonObject getAuthorizedApprovers(User user, Todo todo) {
	if (!todo.getType().supportedWorkflow())
	    throw ErrorType.ERROR_400.newException();
	JsonObject result = new JsonObject();
	Book book = todo.getBook();
	if (book != null) {
	    if (!book.canAccess(user))
		throw ErrorType.ERROR_401.newException();
	    // This is the approver that requestApproval last stored; an id that no longer matches a
	    // user is left out.
	    String approverId = book.getConfigString("approver", null);
	    Model approver = null;
	    if (approverId != null
		    && (approver = Users.findUser(approverId)) != null)
		result.putValue("approver", approver.toJson(JsonMode.SIMPLE));
	    result.putValue("approvers", AccessControlHelper.listAccess(
		    todo.getStringAttribute("R_SUBJECT"),
		    new AccessControlType[] { AccessControlType.BOOK_OWNER })
		    .sortedBy("name"));
	}
	return result;
    }

    @AccessControl2(roles = { Role.WRITER })
    @Transactional
    public JsonObject requestApproval(User user, Todo todo, JsonObject data) {
	Book doc = todo.getBook();
	if (doc != null && !doc.canAccess(user))
	    throw ErrorType.ERROR_401.newException();
	if (!todo.getType().supportedWorkflow()
		|| !todo.getStatus().supportRequest())
	    throw ErrorType.ERROR_400.newException();
	// The approver id comes from the request body, and an unknown id fails with USER_NOT_EXIST and
	// a translated prompt.
	User approver = ModelQueries.findById(User.class, data.getString("approver"));
	if (approver == null)
	    throw ErrorType.USER_NOT_EXIST.newExceptionWithMessage(I18n
		    .translate("label.select_approver"));
	todo.setStatus(Status.REQUESTED);
	todo.setAttribute("R_APPROVER", approver.getUserid());
	todo.addRevision(InnerRevisionType.REQUESTED);
	Model book = todo.getBook();
	if (book == null)
	    throw ErrorType.ERROR_400.newExceptionWithMessage("book is null");
	// Storing the approver on the book lets getAuthorizedApprovers preselect them for the next
	// request.
	book.setConfig(new Object[] { "approver", approver.getId() });
	book.save();
	return todo.toJson(JsonMode.LIST);
    }

    @AccessControl2(roles = { Role.WRITER })
    public JsonArray getTodoRevisions(User user, Todo todo) {
	Book book = todo.getBook();
	if (book != null && !book.canAccess(user))
	    throw ErrorType.ERROR_401.newException();
	// The revisions include the REQUESTED entries that requestApproval adds.
	return todo.getInnerRevisions();
    }
}
