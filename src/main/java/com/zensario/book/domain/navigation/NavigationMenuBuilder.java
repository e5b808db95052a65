/*
 * Builds the JSON navigation menu for a user as a flat list of nodes with levels, which
 * JsonTreeBuilder turns into a tree. Editors first get sections for libraries, pages and external
 * channels, when the tree type supports them and they are non-empty. Then the user's books are
 * filtered by tree type and placed under their projects recursively. A shared book map tracks the
 * books not yet placed, and these are appended at top level.
 */
package com.zensario.book.domain.navigation;

import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentTreeType;
import com.zensario.book.page.WebPage;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonTreeBuilder;
import com.zensario.library.Library;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;
import com.zensario.project.ProjectTree;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.Channels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class NavigationMenuBuilder
{
	/**
	 * Each section header is a level-0 node with a null id and its items follow at level 1;
	 * non-editors see only projects and books.
	 */
	public final JsonObject buildMenu(User user, DocumentTreeType treeType)
	{		
		List<Channel> accessibleChannels;
		List<Library> accessibleLibraries;
		List<WebPage> accessiblePages;
		
		// Build menu
		JsonTreeBuilder jsonBuilder = new JsonTreeBuilder();
		if (user.isEditor()) {
			// Libraries
			if (treeType.supportLibrary()) {
				accessibleLibraries = ModelQueries.findAll(Library.class, OrderBy.asc("R_NAME"));
				if (!accessibleLibraries.isEmpty()) {
					jsonBuilder.addNode(null, I18n.translate("label.library"), "project_type", 0);
					accessibleLibraries.forEach(library -> jsonBuilder.addNode(library.getId(), library.getName(), "library_type", 1));
				}
			}
			
			// Web pages
			if (treeType.supportPage()) {
				accessiblePages = WebPage.getPages();
				if (!accessiblePages.isEmpty()) {
					jsonBuilder.addNode(null, I18n.translate("label.page"), "project_type", 0);
					accessiblePages.forEach(page -> jsonBuilder.addNode(page.getId(), page.getName(), "page", 1));
				}
			}
			
			// Channels
			if (treeType.supportChannel()) {
				// Only external channels among those the user can access are listed.
				accessibleChannels = Channels.listAccessibleChannels(user).stream().filter(Channel::isExternal).collect(Collectors.toList());
				if (!accessibleChannels.isEmpty()) {
					jsonBuilder.addNode(null, I18n.translate("label.channel"), "project_type", 0);
					accessibleChannels.forEach(channel -> jsonBuilder.addNode(channel.getId(), channel.getName(), "channel_type", 1));
				}
			}
		}
		
		// Books
		Map<String, Book> books = new LinkedHashMap<>();
		BookUtils.listBooksSortedByTitle(user).forEach(book -> {
			if (treeType.support(book.getType())) {
				books.put(book.getId(), book);
			}
		});
		
		// The project tree is given only the books that passed the tree-type filter.
		List<Project> projects = new ArrayList<>(new ProjectTree(user).getProjectsWithBooks(false, new ArrayList<>(books.values())));
		for (Project project : projects) {
			addProjectNodes(jsonBuilder, project, 0, books);
		}
		
		// Add the remaining books (the ones not in projects)
		books.values().forEach(book -> {
			jsonBuilder.addNode(book.getId(), book.formatTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.HTML_MD}), book.getType().getKlass(), 0);
		});
		
		return jsonBuilder.toTree();
	}

	
	/**
	 * Works depth-first: the project node at its level, then its child projects one level deeper
	 * with their subtrees, then its own books also one level deeper.
	 */
	private void addProjectNodes(JsonTreeBuilder treeBuilder, Project project, int level, Map<String, Book> books)
	{
		treeBuilder.addNode(project.getId(), project.getFormattedName(TextMode.HTML), "project_type", level);
		if (project.getSizeOfChildren() > 0) {
			for (Project child : project.getChildren()) {
				addProjectNodes(treeBuilder, child, level + 1, books);
			}
		}
		
		// Books are listed under the project only when hasBooks returns true; otherwise
		// they stay in the map and appear at top level.
		if (project.hasBooks()) {
			for (Book book : project.getBooks()) {
				treeBuilder.addNode(book.getId(), book.formatTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.HTML_MD}), book.getType().getKlass(), level + 1);
				books.remove(book.getId());
			}
		}
	}
}
