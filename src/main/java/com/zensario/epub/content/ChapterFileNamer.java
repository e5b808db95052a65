/*
 * Gives each chapter a base file name, either its alias or a type prefix with a per-type running
 * counter, and caches it by chapter id. It also records which file each heading, image, table or
 * code element lives in. linkTo turns an id into a link by trying, in order, the current
 * navigation index, included-anchor aliases and the recorded file names, and otherwise falls back
 * to an absolute document URL. Counters advance only when a chapter is first named, so the order
 * of first calls decides the numbers. Elements are found only after their chapter has been
 * registered.
 */
package com.zensario.epub.content;

import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.navigation.NavigationIndex;
import com.zensario.json.JsonObject;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ChapterFileNamer {
	
	private BookHolder holder;
	/**
	 * Chapter ids and element ids share this one map of base file names, which carry no ".xhtml"
	 * extension.
	 */
	private final Map<String,String> fileNames = new HashMap<>();
	/**
	 * Maps an element's "included" alias to that element's real id, so links written against the
	 * alias land on the element.
	 */
	private final Map<String,String> anchorTargets = new HashMap<>();
	
	private int partCount;
	private int chapterCount;
	private int appendixCount;
	private int frontMatterCount;
	private int backMatterCount;
	
	public ChapterFileNamer() {}
	
	public ChapterFileNamer(BookHolder holder) {
		this.holder = holder;
	}
	
	public String fileNameOf(Chapter chapter) {
		String fileName = fileNames.get(chapter.getId());
		if (fileName == null) {
			String alias = chapter.getAlias();
			// An alias of "index" is not used and falls through to a generated name, like a blank
			// alias.
			if (StringUtils.isNotBlank(alias) && !"index".equals(alias)) {
				fileName = alias;
			}
			else {
				// The type flags pick the prefix, and "chapter" is the default when no flag is
				// set.
				String prefix = chapter.isPart() ? "part" : chapter.isAppendix() ? "appendix" : chapter.isFrontMatter() ? "front_matter" : chapter.isBackMatter() ? "back_matter" : "chapter";
				prefix += "_";
				int counter;
				if (chapter.isPart()) {
					counter = ++partCount;
				}
				else if (chapter.isFrontMatter()) {
					counter = ++frontMatterCount;
				}
				else if (chapter.isBackMatter()) {
					counter = ++backMatterCount;
				}
				else if (chapter.isAppendix()) {
					counter = ++appendixCount;
				}
				else {
					counter = ++chapterCount;
				}
				// Counts below 10 get one leading zero: the third plain chapter becomes
				// "chapter_03" and the twelfth "chapter_12".
				if (counter < 10) {
					prefix += "0";
				}
				fileName = prefix + counter;
			}
			// Caching makes later calls return the same name without advancing a counter again.
			fileNames.put(chapter.getId(), fileName);
		}
		return fileName;
	}
	
	public String fileNameById(String id) {
		return fileNames.get(id);
	}
	
	public String linkTo(String id) {
		NavigationIndex navigation = NumberingContext.currentContext().getNavigation();
		if (navigation != null) {
			JsonObject node = navigation.getChapterNode(id);
			if (node != null) {
				String chapterId = node.getString("id");
				// Chapter nodes link to the whole file, and other nodes link to an anchor inside
				// their chapter's file.
				if (node.isTrue("isChapter")) {
					return fileNames.get(chapterId) + ".xhtml";
				}
				else {
					return fileNames.get(chapterId) + ".xhtml#r_" + node.getString("contextId");
				}
			}
		}
		
		// An alias is swapped for its element id first, so both the file lookup and the fragment
		// use the real id.
		if (anchorTargets.containsKey(id)) {
			id = anchorTargets.get(id);
		}
		String fileName = fileNames.get(id);
		if (fileName != null) {
			return fileName + ".xhtml#r_" + id;
		}
		return AppUtils.toAbsoluteUrl("/r/document/view/" + id);
	}
	
	public void registerChapter(Chapter chapter) {
		String fileName = fileNameOf(chapter);
		// The chapter is named before its elements, so every recorded element shares its chapter's
		// file name.
		for (ChapterElement element: getChapterElements(chapter)) {
			if (element.isHeading() || element.isImage() || element.isTable() || element.isCode()) {
				fileNames.put(element.getId(), fileName);
				String anchorAlias = element.getConfigString("included", null);
				if (anchorAlias != null) {
					anchorTargets.put(anchorAlias, element.getId());
				}
			}
		}
	}
	
	public BookHolder getHolder() {
		return holder;
	}
	
	/**
	 * Without a holder, both getters return empty lists, so registerChapter then only names the
	 * chapter.
	 */
	public List<Chapter> getChapters() {
		if (holder == null)
			return Collections.emptyList();
		return holder.getChapters();
	}
	
	public List<ChapterElement> getChapterElements(Chapter chapter) {
		if (holder == null)
			return Collections.emptyList();
		return holder.getChapterElements(chapter);
	}
}
