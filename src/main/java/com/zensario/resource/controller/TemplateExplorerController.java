/*
 * Backs the template explorer. It renders the view with the template-directory tree, and lists one
 * directory's template chapters with an edit flag for leaders and creators. It also creates,
 * renames, moves and deletes template chapters. Templates are Chapter records of type TEMPLATE
 * whose R_BOOK_ID attribute holds the id of their directory, not a real book.
 */
package com.zensario.resource.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.ProjectTreeBuilder;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;
import com.zensario.resource.directory.DirectoryService;

import java.util.logging.Logger;

public class TemplateExplorerController extends BaseController{

	private static final Logger logger = Logger.getLogger(TemplateExplorerController.class.getName());
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult load(User user) {
		JsonObject params = new JsonObject();
		params.putValue("directories", new ProjectTreeBuilder().toJsonTree(user, ProjectType.TEMPLATE_DIRECTORY));
		
		return new ViewResult("Template", params);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public JsonArray list(String id, User user) {
		// An unknown directory id gives 404, and a known directory the user cannot access gives
		// 401.
		Project project = DirectoryService.findProject(id);
		if(project==null) {
			throw ErrorType.ERROR_404.newException();
		}
		if(!project.hasAccess(user)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		boolean leader = project.isLeader(user);
		JsonArray books = new JsonArray();
		// Only chapters typed TEMPLATE are listed, sorted by ascending title.
		DirectoryService.listModels(Chapter.class, project, OrderBy.asc("R_TITLE"), sql -> sql.addEqual("R_TYPE", ChapterType.TEMPLATE)).forEach(book -> {
			JsonObject json = book.toJson(JsonMode.PAGE);
			if(leader || book.isCreator(user)) {
				json.putBoolean("isLeader", true);
			}
			books.addValue(json);
		});
		
		return books;
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER)
	public void create(String id, JsonObject json) {
		DirectoryService.withProject(id, directory -> {
			// The new chapter is tied to the directory through R_BOOK_ID and typed TEMPLATE so the
			// list and tree queries find it.
			Chapter book = new Chapter();
			book.setTitle(json.getString("title"));
			book.setAttribute("R_BOOK_ID", directory.getId());
			book.setType(ChapterType.TEMPLATE);
			book.save();
		});
	}

	@Transactional
	@AccessControl2(roles = Role.WRITER)
	public void update(Chapter book, JsonObject json) {
		// The permission check runs before the directory lookup, and the rename happens inside the
		// callback for the template's current directory.
		if(!DirectoryService.canModify(book)) {
			throw ErrorType.ERROR_401.newException();
		}
		DirectoryService.withProject(book.getBookId(), directory -> {
			book.setTitle(json.getString("title"));
			book.save();
		});
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER)
	public void move(String directoryId, Chapter book) {
		// Moving also requires the chapter to be a template, so an ordinary chapter gets 401 even
		// when the user may modify it.
		if(!DirectoryService.canModify(book) || book.getType()!=ChapterType.TEMPLATE) {
			throw ErrorType.ERROR_401.newException();
		}
		DirectoryService.withProject(directoryId, directory -> {
			book.setAttribute("R_BOOK_ID", directory.getId());
			book.save();
		});
	}

	@AccessControl2(roles = Role.WRITER)
	public void remove(Chapter book) {
		// If the user may not modify the template, nothing is deleted or logged and no error is
		// raised.
		if(DirectoryService.canModify(book)) {
			// A book built from the template is cached as the request model before the chapter is
			// deleted.
			RequestContext.cacheModel(BookUtils.createTemplateBook(book));
			book.delete();
			logger.info(new StringBuilder().append("template(").append(book.getId()).append(" ").append(book.getTitle()).append(")_removed_by_").append(currentUser()).toString());
		}
	}
}
