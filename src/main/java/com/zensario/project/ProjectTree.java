/*
 * Builds project trees in memory for one user. loadProjects reads every project with no type in
 * name order, indexes them by id and links children through addChild. collectRootProjects keeps
 * the accessible top-level ones. groupBooksByProject attaches books and may add a synthetic
 * project for the rest, and sortProjects orders the roots. Each public call reloads, so Project
 * objects from earlier calls are separate copies.
 */
package com.zensario.project;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserPreference;
import com.zensario.base.domain.UserPreferenceType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ProjectTree {

	private final User user;
	/**
	 * Rebuilt by every loadProjects call and read by the grouping and root-collecting steps that
	 * follow it.
	 */
	private Map<String, Project> projectsById;

	public ProjectTree(User user) {
		this.user = user;
	}

	/**
	 * Only projects with a null R_TYPE are loaded, so typed directories never appear in these
	 * trees.
	 */
	public final Collection<Project> getRootProjects() {
		// project list
		loadProjects(null);
		// collect roots
		Map<String, Project> roots = collectRootProjects();
		return sortProjects(roots);
	}

	public final Collection<Project> getUserProjects(boolean addUnassigned) {
		List<Book> list = BookUtils.listBooksSortedByTitle(this.user);

		return sortProjects(this.groupBooksByProject(addUnassigned, list));
	}

	public final Collection<Project> getProjectsWithBooks(boolean addUnassigned, List<Book> list) {
		return sortProjects(this.groupBooksByProject(addUnassigned, list));
	}

	private Map<String, Project> groupBooksByProject(boolean addUnassigned, List<Book> books) {
		// project list
		this.loadProjects(null);
		// collect roots
		final Map<String, Project> roots = this.collectRootProjects();
		// collect book without project
		final List<Book> unassigned = new ArrayList<Book>();
		// assign books to project
		books.forEach((book) -> {
			// A book goes to the unassigned list when its project id is unknown, belongs to a
			// typed project, or names a project the user cannot access. Books keep their list
			// order within each project.
			Project project = this.projectsById.get(book.getStringAttribute("R_PROJECT_ID"));
			if (project == null || project.hasAccess(user) == false) {
				unassigned.add(book);
			} else {
				project.addBook(book);
			}
		});
		// create unassigned project model
		if (addUnassigned && unassigned.isEmpty() == false) {
			Project project = new Project();
			project.setId("project_for_unassigned");
			project.setName(I18n.translate("label.project_for_unassigned"));
			unassigned.forEach((book) -> project.addBook(book));
			roots.put(project.getId(), project);
		}

		return roots;
	}

	private Map<String, Project> collectRootProjects() {
		// collect accessible root projects
		Map<String, Project> roots = new LinkedHashMap<String, Project>();
		for (Project proj : this.projectsById.values()) {
			Project project = proj;
			// An accessible child of an inaccessible parent still has a non-blank parent id, so it
			// is skipped here and shows up nowhere among the roots.
			if (project.hasAccess(user) == false) {
				continue;
			}
			String parentId = project.getStringAttribute("R_PARENT_ID");
			if (StringUtils.isNotBlank(parentId)) {
				continue;
			}
			roots.put(project.getId(), project);
		}
		return roots;
	}

	private void loadProjects(ProjectType type) {
		this.projectsById = new LinkedHashMap<String, Project>();
		List<Project> list = ModelQueries.findAll(Project.class, (condition) -> {
			if (type == null) {
				condition.addIsNull("R_TYPE");
			} else {
				condition.addEqual("R_TYPE", type);
			}
		}, OrderBy.asc("R_NAME"));
		// project index
		list.forEach((project) -> this.projectsById.put(project.getId(), project));
		// assign children
		for (Project project : list) {
			String parentId = project.getStringAttribute("R_PARENT_ID");
			Project parent = this.projectsById.get(parentId);
			// A blank, dangling or typed parent id leaves the project unlinked.
			if (parent == null) {
				continue;
			}
			parent.addChild(project);
		}
	}

	private static Collection<Project> sortProjects(Map<String, Project> projects) {
		// With this preference on, the map order is kept: name order from the query, then any
		// unassigned project.
		if (Preference.SORT_PROJECT_BY_NAME.getBoolean()) {
			return projects.values();
		}

		String sortKey = new UserPreference(UserPreferenceType.PROJECT_SORT_KEY).getValue();
		if (sortKey == null) {
			return projects.values();
		}

		List<Project> sorted = new ArrayList<Project>();
		// The key is a semicolon-separated list of ids. With key "p3;p1;x" and roots p1, p2, p3
		// the result is p3, p1, p2. Unknown ids are ignored, and the unlisted roots follow in map
		// order after being removed from the given map.
		for (String projectId : sortKey.split(";")) {
			if (projects.containsKey(projectId)) {
				sorted.add(projects.get(projectId));
			}
		}
		for (Project project : sorted) {
			projects.remove(project.getId());
		}
		if (projects.isEmpty() == false) {
			sorted.addAll(projects.values());
		}
		return sorted;
	}

}
