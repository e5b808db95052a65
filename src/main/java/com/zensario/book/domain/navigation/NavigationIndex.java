/*
 * Builds a JSON navigation index for one book: a root with the book and a nested chapter list,
 * where parts hold their chapters and each chapter holds a heading tree plus image, table and code
 * lists. The constructor walks the chapters in book order, tracking the current part and one
 * heading array per level. It fills three lookups: id to node, id to owning chapter node, and id
 * to context id. It reports progress to the NavigatorCache and restores the shared
 * NumberingContext on exit.
 */
package com.zensario.book.domain.navigation;

import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NavigationIndex
{
	/**
	 * Set once at construction; isOlderThan compares against this value, not against lastTime.
	 */
	private final long startTime;
	private long lastTime;
	private final JsonObject root = new JsonObject();
	/**
	 * Holds chapter ids and the ids of headings, images, tables and code, each mapped to its own
	 * JSON node.
	 */
	private final Map<String, JsonObject> nodesById = new HashMap<>();
	/**
	 * Maps chapter, context and original ids, plus most element ids, to the node of the chapter
	 * that holds them.
	 */
	private final Map<String, JsonObject> chapterNodesById = new HashMap<>();
	private final Map<String, String> contextIds = new HashMap<>();
	/**
	 * Persists across elements and across chapters: an excluded HEADING1 sets it, and the next
	 * included HEADING1 clears it.
	 */
	private boolean skipHeading;
	
	
	NavigationIndex(BookHolder bookHolder, NavigatorCache navigatorCache)
	{
		this.startTime = this.lastTime = System.currentTimeMillis();
		
		// Remembered so that the finally block closes only a context opened here; an existing
		// context just has its top-level counters reset.
		boolean oldContext = NumberingContext.isActive();
		NumberingContext numCtx = NumberingContext.currentContext();
		try {
			numCtx.setBook(bookHolder.getBook());
		
			numCtx.resetFromChapterTitle();
			String sourceId = bookHolder.getSourceId();
			// Progress is 1 at the start, 2 to 99 during the loop and 100 at the end.
			navigatorCache.setRate(sourceId, 1);
			this.root.putValue("book", bookHolder.getBook().toJson(JsonMode.SIMPLE));
			JsonArray chapArray = new JsonArray();
			this.root.putValue("chapters", chapArray);
			Theme theme = bookHolder.getTheme();
			Chapter parent = null;
			JsonObject parentNode = null;
	
			// create index
			List<Chapter> chapters = bookHolder.getChapters();
			final int numChapters = chapters.size();
			NumberingContext ctx = NumberingContext.isActive() ? NumberingContext.currentContext() : null;
			JsonArray headings = null;
			for (int i = 0; i < numChapters; i++) {
				// With 10 chapters, i=0 gives 0, which is raised to 2, and i=5 gives 50.
				navigatorCache.setRate(sourceId, Math.max(2, Math.min(99, (int) (100F * i / numChapters))));
				
				Chapter chapter = chapters.get(i);
				if (ctx != null) {
					ctx.setChapter(chapter);
				}
				
				String contextId = chapter.getContextId();
				this.contextIds.put(chapter.getId(), contextId);
				this.contextIds.put(chapter.getContextId(), contextId);
				// A missing ORIGINAL_ID stores a null key, which HashMap accepts.
				this.contextIds.put(chapter.getConfigString("ORIGINAL_ID", null), contextId);
				
				// Always-top chapters and back matter leave the current part, and an appendix
				// stays under a parent only if that parent is an appendix part.
				if (chapter.isAlwaysTop()) {
					parent = null;
					parentNode = null;
				}
				else {
					if (chapter.isAppendix()) {
						if (parent != null && !parent.isAppendixPart()) {
							parent = null;
							parentNode = null;
						}
					}
					else if (chapter.isBackMatter()) {
						parent = null;
						parentNode = null;
					}
				}

				JsonObject node = null;
				// A part becomes the new parent at top level; later non-part chapters nest in its
				// chapters array until a reset clears the parent.
				if (chapter.isPart()) {
					parent = chapter;
					parentNode = createChapterNode(chapter, theme);
					parentNode.putValue("chapters", new JsonArray());
					node = parentNode;
					chapArray.addValue(parentNode);
					this.nodesById.put(chapter.getId(), parentNode);
				}
				else if (parent != null) {
					node = createChapterNode(chapter, theme);
					JsonArray array = parentNode.getOrCreateArray("chapters");
					array.addValue(node);
				}
				else {
					node = createChapterNode(chapter, theme);
					chapArray.addValue(node);
				}
				
				if (node != null) {
					this.nodesById.put(chapter.getId(), node);

					// Maps a heading level to the array that new headings of that level join;
					// level 1 is the chapter's top heading list and is never removed.
					Map<Integer, JsonArray> hMap = new HashMap<>();
					hMap.put(1, new JsonArray());

					// do not use array above as non-elements will be added
					headings = null;
					
					this.chapterNodesById.put(chapter.getId(), node);
					this.chapterNodesById.put(chapter.getContextId(), node);
					String originalId = chapter.getConfigString("ORIGINAL_ID", null);
					if (originalId != null) {
						this.chapterNodesById.put(originalId, node);
					}
					List<ChapterElement> elements = bookHolder.getChapterElements(chapter);
					for (ChapterElement element : elements) {
						JsonObject elementNode = null;
						if (element.isHeading()) {
							// The level comes from the type name, so heading3 gives 3.
							headings = getHeadingArray(hMap, Integer.parseInt(element.getType().replace("heading", "")));
							elementNode = createElementNode(chapter, element, theme);
							headings.addValue(elementNode);
						}
						else {
							String arrayKey = null;
							if (element.isImage()) {
								arrayKey = "images";
							}
							else if (element.isTable()) {
								arrayKey = "tables";
							}
							else if (element.isCode()) {
								arrayKey = "codes";
							}
							
							// Images, tables and code go into the chapter's flat list and also
							// into the heading tree: directly into an empty current array, under
							// the last heading otherwise, or into the level-1 array before any
							// heading.
							if (arrayKey != null) {
								elementNode = createElementNode(chapter, element, theme);
								node.getOrCreateArray(arrayKey).addValue(elementNode);
								
								if (headings != null) {
									if (headings.isEmpty()) {
										headings.addValue(elementNode);
									}
									else {
										JsonObject lastHeading = headings.getObjectAt(headings.size() - 1);
										lastHeading.getOrCreateArray("headings").addValue(elementNode);
									}
								}
								else {
									headings = getHeadingArray(hMap, 1);
									headings.addValue(elementNode);
								}
							}
						}
						
						if (elementNode != null) {
							this.nodesById.put(element.getId(), elementNode);
						}
						
						// map the element to its chapter, except for most object types
						StyleType type = element.getStyleType();
						// Non-object elements, plus the four listed object types, can be resolved
						// to this chapter by id or context id.
						if (!type.isObjectType() || type == StyleType.GLOSSARY || type == StyleType.ABBREVIATION || type == StyleType.JAVASCRIPT_MODULE || type == StyleType.WEB_PAGE) {
							String elementId = element.getId();
							if (elementId != null) {
								this.chapterNodesById.put(elementId, node);
								this.chapterNodesById.put(element.getContextId(), node);
								this.contextIds.put(elementId, contextId);
								this.contextIds.put(element.getContextId(), contextId);
							}
						}
					}
					
					// The top-level heading list is attached to the chapter node only when it is
					// non-empty.
					headings = hMap.get(1);
					if (!headings.isEmpty()) {
						node.putValue("headings", headings);
					}
				}
			}
			
			navigatorCache.setRate(sourceId, 100);
		}
		finally {
			if (!oldContext) {
				NumberingContext.closeContext();
			}
			else {
				// just reset the top-level counters
				numCtx.resetTopLevelCounters();
			}
		}
	}
	
	
	final long getStartTime()
	{
		return this.startTime;
	}
	

	final long getLastTime()
	{
		return this.lastTime;
	}
	
	
	/**
	 * Updates only lastTime; startTime stays fixed.
	 */
	final void touch()
	{
		this.lastTime = System.currentTimeMillis();
	}
	
	
	final boolean isOlderThan(long time)
	{
		return this.startTime < time;
	}
	
	
	public final String getContextId(String id)
	{
		return this.contextIds.get(id);
	}

	
	/**
	 * Drops levels deeper than the requested one, from 5 down, so later headings can't attach to
	 * stale subtrees. It then returns the array for the level, creating it under the last heading
	 * one level up. For example, with levels 1 and 2 known, a heading3 gets the headings array of
	 * the last heading2.
	 */
	private JsonArray getHeadingArray(Map<Integer, JsonArray> hMap, int level)
	{
		for (int i = 5; i > level; i--) {
			hMap.remove(i);
		}
		
		JsonArray result = hMap.get(level);
		if (result == null) {
			JsonObject parent = getHeadingObject(hMap, level - 1);
			result = parent.getOrCreateArray("headings");
			hMap.put(level, result);
		}
		
		return result;
	}
	

	/**
	 * Returns the last heading at the level, adding a pseudo heading if the array is empty or the
	 * level is unknown. Recursion ends at level 1, which is always present. For example, a
	 * heading3 in a chapter with no headings gets a pseudo heading1 and a pseudo heading2 as
	 * parents.
	 */
	private JsonObject getHeadingObject(Map<Integer, JsonArray> hMap, int level)
	{
		if (hMap.containsKey(level)) {
			JsonArray headings = hMap.get(level);
			if (headings.isEmpty()) {
				JsonObject heading = new JsonObject();
				heading.putString("type", "heading" + level);
				heading.putBoolean("pseudo", true);
				headings.addValue(heading);
			}
			
			return (JsonObject) headings.getItems().get(headings.size() - 1);
		}
		
		JsonArray headings = getHeadingObject(hMap, level - 1).getOrCreateArray("headings");
		hMap.put(level, headings);
		JsonObject heading = new JsonObject();
		heading.putString("type", "heading" + level);
		heading.putBoolean("pseudo", true);
		headings.addValue(heading);
		return heading;
	}


	/**
	 * Returns the node corresponding to the given chapter or element ID, or {@code null} if not found.
	 */
	public final JsonObject getChapterNode(String chapterId)
	{
		return this.nodesById.get(chapterId);
	}


	/**
	 * Returns the chapter node corresponding to the given chapter (or element) ID, or {@code null} if not found.
	 */
	public final JsonObject getChapterNodeById(String id)
	{
		return this.chapterNodesById.get(id);
	}
	
	
	public final JsonObject getRoot()
	{
		return this.root;
	}
	
	
	/**
	 * Numbering is added only when a theme exists and the chapter is a numbered appendix, part or
	 * main chapter. SectionNumber gets just the style, so its output depends on state advanced by
	 * earlier calls in book order, such as the counter reset below.
	 */
	private static JsonObject createChapterNode(Chapter chapter, Theme theme)
	{
		final JsonObject node = chapter.toJson(JsonMode.NAVIGATOR);
		if (theme != null && !chapter.isExcludedFromNumbering()) {
			StyleType type = null;
			if (chapter.isAppendix()) {
				type = StyleType.APPENDIX_TITLE;
			}
			else if (chapter.isPart()) {
				type = StyleType.PART_TITLE;
				// Chapter numbering restarts at 0 within this part when it is renumbered.
				if (chapter.isRenumbered()) {
					NumberingContext.currentContext().setCounter(StyleType.CHAPTER_TITLE, 0);
				}
			}
			else if (chapter.isMain()) {
				type = StyleType.CHAPTER_TITLE;
			}
			
			if (type != null) {
				node.putString("numbering", new SectionNumber(theme.getStyleByType(type)).formatNumber());
			}
		}
		
		return node;
	}


	private JsonObject createElementNode(Chapter chapter, ChapterElement element, Theme theme)
	{
		JsonObject node = element.toJson(JsonMode.NAVIGATOR);
		// Front matter, back matter that isn't an appendix, and excluded chapters get no
		// numbering; inside a chapter, elements after an excluded HEADING1 stay unnumbered until
		// an included HEADING1.
		if (chapter.isFrontMatter() || (chapter.isBackMatter() && !chapter.isAppendix()) 
				|| chapter.isExcludedFromNumbering()) {
			return node;
		}

		if (this.skipHeading) {
			if (element.getStyleType() != StyleType.HEADING1 || element.isExcludedFromNumbering()) {
				return node;
			}

			this.skipHeading = false;
		}
		
		// Images in url mode use their content as the src value.
		if (element.isImage() && "url".equals(element.getConfigString("mode", null))) {
			node.putString("src", element.getContent());
		}
		
		String content = node.getString("content");
		// Elements without content text get no numbering, and tables with omit_caption set get
		// none either.
		if (content != null) {
			StyleType type = null;
			if (element.isHeading()) {
				if (element.getStyleType() == StyleType.HEADING1 && element.isExcludedFromNumbering()) {
					this.skipHeading = true;
					return node;
				}
				
				type = element.getStyleType();
			}
			else if (element.isImage()) {
				type = StyleType.IMAGE_CAPTION;
			}
			else if (element.isTable()) {
				if (!element.getConfigBoolean("omit_caption", false)) {
					type = StyleType.TABLE_CAPTION;
				}
			}
			else if (element.isCode()) {
				type = StyleType.CODE_CAPTION;
			}
			
			if (type != null && theme != null) {
				node.putString("numbering", new SectionNumber(theme.getStyleByType(type)).formatNumber());
			}
		}
		return node;
	}
}
