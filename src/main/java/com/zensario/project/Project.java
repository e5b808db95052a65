/*
 * Represents a project node that holds a name, description, optional type and config, and can nest
 * under a parent project through the R_PARENT_ID attribute. The parent is looked up lazily and
 * cached. Children are either queried on first use or added one by one by ProjectTree, and books
 * are only ever attached by ProjectTree. Access checks go through AccessControlHelper, with the
 * DirectoryService root judged by the admin flag. toJson, toSummaryJson and toTreeJson turn the
 * in-memory tree into nested JSON, and most of their branches read only children already present
 * rather than loading them.
 */
package com.zensario.project;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.resource.directory.DirectoryService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Project extends Model {

	private static final long serialVersionUID = 6699802360390131715L;

	/**
	 * Sentinel stored in parent when the lookup found nothing, so getParent stops querying on
	 * later calls while still returning null to callers.
	 */
	private final static Project NONE = new Project();

	/**
	 * Builds the project trees for the current request user, with the given books attached, and
	 * drops books that land in no accessible project because addUnassigned is false.
	 */
	public static JsonArray toTreeArray(List<Book> books) {
		JsonArray projects = new JsonArray();

		ProjectTree tree = new ProjectTree(RequestContext.getUser());
		for (Project p : tree.getProjectsWithBooks(false, books)) {
			projects.addValue(toTreeJson(p));
		}

		return projects;
	}

	private static JsonObject toTreeJson(Project p) {
		JsonObject obj = new JsonObject("name", p.getFormattedName(TextMode.HTML), "value", p.getId());
		// getSizeOfChildren counts only children already in memory, so a project whose children
		// were never added or loaded gets no "children" key and triggers no query.
		if (p.getSizeOfChildren() > 0) {
			obj.putArray("children", (array) -> {
				p.getChildren().forEach((child) -> array.addValue(toTreeJson(child)));
			});
		}
		return obj;
	}

	private String name;
	private String description;
	private ProjectType type;
	/**
	 * Filled only through addBook, which ProjectTree calls while grouping books; nothing here
	 * loads books from the store.
	 */
	private final List<Book> books = new ArrayList<Book>();
	/**
	 * Null means not loaded yet; getChildren and hasChildren query by R_PARENT_ID on first use,
	 * while addChild starts an empty list without querying.
	 */
	private List<Project> children;
	private Project parent;

	public Project() {
		// empty constructor
	}

	public String getName() {
		return this.name;
	}

	public final String getFormattedName(TextMode mode) {
		return mode.get(this.name);
	}

	public final void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public ProjectType getType() {
		return this.type;
	}

	public final void setType(ProjectType type) {
		this.type = type;
	}

	/**
	 * The copy takes the type, description, parent attribute and config object, and gets the name
	 * with " Copy" appended (for example "Plans" becomes "Plans Copy"); books and children are not
	 * copied and no access is granted here.
	 */
	public final Project saveCopy() {
		Project copy = new Project();
		copy.setType(this.type);
		copy.setName(this.name + " Copy");
		copy.setDescription(this.description);
		copy.setAttribute("R_PARENT_ID", this.getStringAttribute("R_PARENT_ID"));
		copy.setConfigObject(this.getConfigObject());
		copy.save();

		return copy;
	}

	public boolean isFileDirectory() {
		return this.type == ProjectType.DIRECTORY;
	}

	public boolean isImageDirectory() {
		return this.type == ProjectType.IMAGE_DIRECTORY;
	}

	public boolean isInlineImageDirectory() {
		return this.type == ProjectType.INLINE_IMAGE_DIRECTORY;
	}

	public boolean isTemplateDirectory() {
		return this.type == ProjectType.TEMPLATE_DIRECTORY;
	}

	public boolean isLabelDirectory() {
		return this.type == ProjectType.LABEL_DIRECTORY;
	}

	@Override
	public void delete() {
		// Access entries for this project are revoked before the project itself is deleted.
		AccessControlHelper.revokeBySubject(this);
		super.delete();
	}

	/**
	 * True for a leader or a member; unlike isLeader and isMember there is no special case for the
	 * root.
	 */
	public final boolean hasAccess(User user) {
		if (user == null) {
			return false; // no user
		}
		return AccessControlHelper.hasAccess(this, user, AccessControlType.PROJECT_LEADER, AccessControlType.PROJECT_MEMBER);
	}

	public final boolean isLeader(User user) {
		if (user == null) {
			return false; // no user
		}
		// This is an identity check against DirectoryService.root; for that instance only the
		// admin flag counts and no access entries are consulted.
		if (this == DirectoryService.root) {
			return user.isAdmin();
		} else {
			return AccessControlHelper.hasAccess(this, user, AccessControlType.PROJECT_LEADER);
		}
	}

	public final boolean isMember(User user) {
		if (user == null) {
			return false; // no user
		}
		if (this == DirectoryService.root) {
			return user.isAdmin();
		} else {
			return AccessControlHelper.hasAccess(this, user, AccessControlType.PROJECT_MEMBER);
		}
	}

	public final boolean hasBooks() {
		return this.books.isEmpty() ? false : true;
	}

	final void addBook(Book book) {
		this.books.add(book);
	}

	public List<Book> getBooks() {
		return this.books;
	}

	public Project getParent() {
		if (this.parent == null) {
			// A blank or dangling R_PARENT_ID caches NONE, so top-level projects are not queried
			// again.
			this.parent = ModelQueries.findById(Project.class, getStringAttribute("R_PARENT_ID"));
			if (this.parent == null) {
				this.parent = Project.NONE;
			}
		}
		return this.parent == Project.NONE ? null : this.parent;
	}

	public final void setParentId(String parentId) {
		this.setAttribute("R_PARENT_ID", parentId);
		// Clearing the cache makes the next getParent look up the new id.
		this.parent = null;
	}

	public final boolean hasChildren() {
		if (this.children == null) {
			this.loadChildren();
		}
		return this.children.isEmpty() ? false : true;
	}

	public final void addChild(Project project) {
		// Stored children are not loaded first, and once this list exists getChildren no longer
		// queries, so the added projects are the only children seen.
		if (this.children == null) {
			this.children = new ArrayList<Project>();
		}
		this.children.add(project);
	}

	public List<Project> getChildren() {
		if (this.children == null) {
			this.loadChildren();
		}
		return this.children;
	}

	public int getSizeOfChildren() {
		// Unlike getChildren this never loads, so it is 0 until children were added or loaded.
		return this.children == null ? 0 : this.children.size();
	}

	private void loadChildren() {
		this.children = ModelQueries.findAll(Project.class, Condition.ofPairs("R_PARENT_ID", this.getId()));
	}

	/**
	 * Gives a depth-first pre-order list: A with children B (which has child C) and D yields B, C,
	 * D. Each level may query for its children.
	 */
	public List<Project> getDescendants() {
		List<Project> list = new ArrayList<Project>();
		for (Project child : this.getChildren()) {
			list.add(child);
			list.addAll(child.getDescendants());
		}
		return list;
	}

	public boolean isUnassigned() {
		// Matches the id ProjectTree gives to its synthetic holder of books without a project.
		return "project_for_unassigned".equals(this.getId());
	}

	public final boolean isOpened() {
		return this.getConfigBoolean("opened", false);
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject obj = new JsonObject();
		obj.putString("id", this.getId());
		// The type is omitted in API mode; elsewhere a null type is reported as PROJECT.
		if (mode != JsonMode.API) {
			ProjectType type = getType();
			type = (type == null ? ProjectType.PROJECT : type);
			obj.putEnum("type", type);
		}
		obj.putString("name", this.getName());

		if (mode == JsonMode.API) {
			if (StringUtils.isNotBlank(description)) {
				obj.putString("description", description);
			}
			// parent
			Project parent = getParent();
			if (parent != null) {
				obj.putValue("parent", parent.toJson(mode));
			}
		} else if (mode == JsonMode.PAGE) {
			// PAGE mode adds only the leader flag for the current request user.
			obj.putBoolean("isLeader", this.isLeader(RequestContext.getUser()));
		} else if (mode == JsonMode.FORM) {
			// FORM mode sends the raw editable fields, and description and parentId may be null
			// here.
			obj.putString("description", description);
			obj.putString("themeColor", this.getConfigString("theme_color", null));
			obj.putBoolean("opened", this.isOpened());
			obj.putString("parentId", this.getStringAttribute("R_PARENT_ID"));
		} else {
			// color
			obj.putString("color", this.getConfigString("theme_color", null));

			// Only children already in memory are used, so no query runs during rendering.
			if (((this.children == null || this.children.isEmpty()) == false) || (this.books.isEmpty() == false)) {
				obj.putArray("children", (array) -> {
					if (this.children != null) {
						this.children.forEach((project) -> {
							// Subprojects with no books anywhere in their in-memory subtree are
							// skipped except in FULL mode.
							if ((project.isEmpty() == false) || (mode == JsonMode.FULL)) {
								array.addValue(project.toJson(mode));
							}
						});
					}
					this.books.forEach((book) -> array.addValue(book.toJson(mode)));
				});
			}
		}

		return obj;
	}

	public final JsonObject toSummaryJson() {
		final JsonObject obj = new JsonObject();
		obj.putString("id", this.getId());
		obj.putString("name", this.getName());
		if (StringUtils.isNotBlank(description)) {
			obj.putString("description", description);
		}
		if ((this.children == null || this.children.isEmpty()) == false) {
			// Recurses through in-memory children only, without loading any.
			obj.putArray("children", (array) -> this.children.forEach((project) -> array.addValue(project.toSummaryJson())));
		}
		return obj;
	}

	/**
	 * True when neither this project nor any in-memory descendant holds a book; a project whose
	 * children were never loaded is judged by its own books alone.
	 */
	public boolean isEmpty() {
		if (this.books.isEmpty() == false) {
			return false;
		}
		if (this.children != null) {
			for (Project child : this.children) {
				if (child.isEmpty() == false) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		// For example "p1/Plans".
		return String.format("%s/%s", this.getId(), this.getName());
	}

}
