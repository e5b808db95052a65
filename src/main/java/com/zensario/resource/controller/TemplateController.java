/*
 * Supports inserting template content into chapters. all() writes the tree of template
 * directories, where each node lists its child directories and the template chapters inside it.
 * add() copies every element of one template into a target chapter after an anchor element, and
 * addSelected() copies chosen elements by id. Both share appendElements, which writes the JSON
 * built by ElementJsonBuilder. getElements() returns each template element's edit HTML after
 * checking the user belongs to the template's directory.
 */
package com.zensario.resource.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.ProjectTreeBuilder;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.ElementJsonBuilder;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;
import com.zensario.resource.directory.DirectoryService;

import java.util.ArrayList;
import java.util.List;

public class TemplateController extends BaseController{

	@AccessControl2(roles = Role.WRITER)
	public void all() {
		writeJsonArray(array -> {
			// Each top-level project from the user's template-directory tree is written, and
			// projectToJson recurses into its children.
			for(Project project : ProjectTreeBuilder.buildProjectTree(currentUser(), ProjectType.TEMPLATE_DIRECTORY)) {
				array.addValue(projectToJson(project));
			}
		});
	}

	/**
	 * Builds one node of the tree recursively. The "children" and "templates" keys are added only
	 * when non-empty, so a leaf directory with no templates has just id and name.
	 */
	private JsonObject projectToJson(Project project) {
		JsonObject data = new JsonObject();
		data.putString("id", project.getId());
		data.putString("name", project.getName());
		
		if(project.getSizeOfChildren()>0) {
			data.putArray("children", array -> {
				project.getChildren().forEach(proj -> array.addValue(projectToJson(proj)));
			});
		}
		
		// Only chapters whose R_TYPE is TEMPLATE count as templates, and they are sorted by title.
		List<Chapter> templates = DirectoryService.listModels(Chapter.class, project, OrderBy.asc("R_TITLE"), sql -> sql.addEqual("R_TYPE", ChapterType.TEMPLATE));
		if(!templates.isEmpty()) {
			data.putArray("templates", array -> {
				templates.forEach(chapter -> {
					array.addObject(obj -> {
						obj.putString("id", chapter.getId());
						obj.putString("title", chapter.getTitle());
					});
				});
			});
		}
		
		return data;
	}
	
	@AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
	@Transactional
	public void add() {
		// The path is read by position: segment 2 is the target chapter, segment 3 the template
		// chapter, and segment 4 the id of the element after which content is inserted.
		Chapter target = Chapter.findById(pathSegment(2));
		if(target==null) {
			throw new IllegalArgumentException();
		}
		
		Chapter template = Chapter.findById(pathSegment(3));
		if(template==null) {
			throw new IllegalArgumentException();
		}
		// A template's R_BOOK_ID holds its directory id, and the user must lead that directory or
		// be a member of it to copy from it.
		if(!AccessControlHelper.hasAccess(template.getStringAttribute("R_BOOK_ID"), currentUser(), AccessControlType.PROJECT_LEADER, AccessControlType.PROJECT_MEMBER)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		appendElements(pathSegment(4), target, template.getElements());
	}

	@AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
	@Transactional
	public void addSelected(Chapter target, String start, JsonArray selected) {
		List<ChapterElement> elements = new ArrayList<>();
		// The current request model is saved so it can be restored after the element lookups.
		Book model = RequestContext.getModel(Book.class);
		try {
			// The lookups run while a new Book(0) is cached as the request model. The finally
			// block puts the original model back even if a lookup throws.
			RequestContext.cacheModel(new Book(0));
			selected.forEachString(id -> {
				ChapterElement element = ChapterElementHelper.findElement(id);
				// Ids that resolve to no element are dropped, so the result may hold fewer
				// elements than were selected.
				if(element!=null) {
					elements.add(element);
				}
			});
		}finally {
			RequestContext.cacheModel(model);
		}
		
		appendElements(start, target, elements);
	}

	private void appendElements(String id, Chapter target, List<ChapterElement> elements) {
		// Writes the JSON produced for placing elements after the element with the given id in
		// target.
		writeJson(new ElementJsonBuilder().toJsonAfter(id, target, elements));
	}
	
	@AccessControl2(roles = Role.WRITER)
	@Transactional
	public JsonArray getElements(User user, Chapter chapter) {
		if(!AccessControlHelper.hasAccess(chapter.getStringAttribute("R_BOOK_ID"), user, AccessControlType.PROJECT_LEADER, AccessControlType.PROJECT_MEMBER)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		JsonArray elements = new JsonArray();
		for(ChapterElement elem : chapter.getElements()) {
			elements.addObject(obj -> {
				obj.putString("id", elem.getId());
				// Each element is rendered in edit form, and its id is sent alongside the markup.
				obj.putString("html", RendererFactory.create(elem).toEditHtml());
			});
		}
		
		return elements;
	}
}
