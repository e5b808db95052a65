package com.zensario.book.domain.navigation;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentTreeType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonTreeBuilder;
import com.zensario.visual.domain.VisualPage;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class NavigationTreeBuilder
{
	private final JsonTreeBuilder jsonBuilder;
	private final boolean includeChapters;
	private final DocumentTreeType treeType;
	/**
	 * Always PLAIN here, so numbering is prefixed when present.
	 */
	private final NameFormatType nameFormat = NameFormatType.PLAIN;
	
	
	/**
	 * Constructs a navigator for the given book.
	 * @param type The tree type (for filtering).
	 * @param book The book to be queried.
	 * @param includeChapters If true, only parts and chapters are listed, without their elements.
	 */
	public NavigationTreeBuilder(DocumentTreeType type, Book book, boolean includeChapters)
	{
		this.treeType = type;
		// The chapter selector always lists only parts and chapters, whatever the flag says.
		this.includeChapters = includeChapters || this.treeType == DocumentTreeType.CHAPTER_SELECTOR;
		this.jsonBuilder = new JsonTreeBuilder();
		
		// Visual books list their non-group pages flat at level 0 and skip the chapter index
		// entirely.
		if (book.isVisual()) {
			List<VisualPage> pages = VisualPage.findByBook(book);
			for (VisualPage page : pages) {
				if (!page.isGroup()) {
					this.jsonBuilder.addNode(page.getId(), page.getTitle(), 0);
				}
			}
			return;
		}
		
		// For articles the root children are at level -1, so they are not added, but their
		// children are, at level 0.
		addChildren(NavigatorCache.INSTANCE.navigatorFor(book).getRoot(), book.isArticle() ? -1 : 0);
	}
		
	
	/**
	 * Adds the child nodes of the given node at the given level.
	 * 
	 * @param parent The parent.
	 * @param level The level.
	 */
	private void addChildren(JsonObject parent, int level)
	{
		JsonArray array = NavigationNodes.getChildren(parent);
		if (array != null) {
			array.forEachObject(child -> {
				// Only link trees keep images, tables and code as selectable nodes.
				if (this.treeType != DocumentTreeType.LINK) {
					String type = child.getString("type");

					// images, code segments and tables are only listed in link trees
					if ("image".equals(type) || "table".equals(type) || "code".equals(type)) {
						return;
					}
				}
				
				if (level >= 0) {
					// get text to be displayed
					String content = child.getString("content");
					if (this.nameFormat != NameFormatType.IGNORE_NUMBERING) {
						String numbering = child.getString("numbering");
						if (StringUtils.isNotBlank(numbering)) {
							content = TextMode.REMOVE_TAG.get(numbering) + " " + content;
						}
					}
					
					if (content == null) {
						content = I18n.translate("label.no_caption");
					}

					String nodeType = "element";
					if (NavigationNodes.isPart(child)) {
						nodeType = "part";
					}
					else if (child.isTrue("isChapter")) {
						nodeType = "chapter";
					}
					else if ("image".equals(child.getString("type"))) {
						nodeType = "image";
					}
					else if ("table".equals(child.getString("type"))) {
						nodeType = "table";
					}
					else if ("code".equals(child.getString("type"))) {
						nodeType = "code";
					}
					this.jsonBuilder.addNode(child.getString("id"), content, nodeType, level);
				}
	
				// In chapter-only mode, descend only into nodes that carry a "chapters" array.
				if (!this.includeChapters || child.hasKey("chapters")) {
					addChildren(child, level + 1);
				}
			});
		}
	}
	
	
	public final JsonObject toJson()
	{
		return this.jsonBuilder.toTree();
	}
}
