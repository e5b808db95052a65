/*
 * Collects, from a book's chapters, links that point to a different chapter. For each eligible
 * chapter the elements are expanded, and their text is scanned for anchor tags whose href starts
 * with "#". Each fragment is keyed to a Link that holds the source chapter and element. Fragments
 * are resolved first as chapter IDs with one query, and any that remain are then looked up as
 * element IDs. Only links whose resolved target chapter differs from their source chapter are
 * returned; unresolved fragments are dropped.
 */
package com.zensario.link;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ChapterExpander;
import com.zensario.book.domain.ExportType;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * 扫描书籍提取链接 只提取跨章节链接
 *
 */
public final class LinkExtractor {
    
    /**
     * 扫描的方式
     */
    private final ExportType exportType = ExportType.EDIT;
    
    /**
     * Supplies the chapter list for collectLinks and is also given to the ChapterExpander.
     */
    private final Book book;
    
    /**
     * 提取章节的工具类
     */
    private final ChapterExpander elementReader;
    
    public LinkExtractor(Book book) {
        this.book = book;
        elementReader = new ChapterExpander(book);
    }
    
    /**
     * 提取全书的文件链接
     */
    public final List<Link> collectLinks() {
        // Concatenates the per-chapter results in chapter order, without merging links that repeat
        // across chapters.
        List<Link> links = new ArrayList<>();
        List<Chapter> chapters = book.getChapters();
        for (Chapter chapter : chapters) {
            List<Link> chapterLinks = collectChapterLinks(chapter);
            links.addAll(chapterLinks);
        }
        return links;
    }
    
    /**
     * Chapters that are not exportable to WEB, are front matter, or have a reference give an empty
     * list. The element filter below uses EDIT instead.
     */
    public final List<Link> collectChapterLinks(Chapter chapter) {
        // 未发布
        if (!chapter.isExportable(ExportType.WEB)) {
            return new ArrayList<>();
        }
        // 前置内容不需要扫描
        if (chapter.isFrontMatter()) {
            return new ArrayList<>();
        }
        // 引用章节不解析
        if (chapter.hasReference()) {
            return new ArrayList<>();
        }
        
        // Keyed by fragment. putAll lets a later element overwrite an earlier element's link for
        // the same fragment, so within a chapter the last element to link a fragment is the
        // recorded source.
        Map<String, Link> uncheckedLinks = new HashMap<>();
        List<ChapterElement> elements = elementReader.expandChapter(chapter);
        for (ChapterElement element : elements) {
            if (!element.isExportableTo(exportType)) {
                continue;
            }
            // Elements with a non-blank "included" config are skipped entirely.
            if (StringUtils.isNotBlank(element.getConfigString("included", null))) {
                continue;
            }
            
            String html = element.getAnyText();
            if (StringUtils.isBlank(html)) {
                continue;
            }
            
            uncheckedLinks.putAll(parseAnchors(chapter, element, html));
        }
        
        List<Link> crossChapterLinks = new ArrayList<>();
        // 文件链接
        if (!uncheckedLinks.isEmpty()) {
            // Resolved keys are removed here so that the element lookup below only sees fragments
            // that are not chapter IDs. A link back to the source chapter is resolved, but then
            // discarded.
            ModelQueries.forEach(Chapter.class, query -> {
                query.addInValues("R_ID", uncheckedLinks.keySet());
            }, targetChapter -> {
                Link link = uncheckedLinks.remove(targetChapter.getId());
                if (link != null) {
                    link.setAttribute("R_TO_CHAPTER", targetChapter.getId());
                    if (isCrossChapter(link)) {
                        crossChapterLinks.add(link);
                    }
                }
            });
        }
        // 元素锚点
        if (!uncheckedLinks.isEmpty()) {
            uncheckedLinks.keySet().forEach(elementId -> {
                // Fragments matching neither a chapter nor an element are silently ignored.
                Model element = ChapterElementHelper.findElementCached(elementId);
                if (element != null) {
                    Link link = uncheckedLinks.get(elementId);
                    if (link != null) {
                        // The target chapter is taken from the element's own chapter, so an anchor
                        // pointing to an element in the same chapter is not counted as
                        // cross-chapter.
                        link.setAttribute("R_TO_CHAPTER", element.getStringAttribute("R_CHAPTER_ID"));
                        link.setAttribute("R_TO_ELEMENT", element.getId());
                        if (isCrossChapter(link)) {
                            crossChapterLinks.add(link);
                        }
                    }
                }
            });
        }
        
        return crossChapterLinks;
    }
    
    /**
     * 跨章节
     */
    private static boolean isCrossChapter(Link link) {
        String fromChapterId = link.getStringAttribute("R_FROM_CHAPTER");
        String toChapterId = link.getStringAttribute("R_TO_CHAPTER");
        // The comparison is case-sensitive and null-tolerant: two null chapter IDs compare equal,
        // so the link is not treated as cross-chapter.
        return !Strings.CS.equals(fromChapterId, toChapterId);
    }
    
    /**
     * 解析H5 锚点 返回 id -> link对象的映射
     */
    private static Map<String, Link> parseAnchors(Chapter chapter, ChapterElement element, String html) {
        Map<String, Link> resultMap = new HashMap<>();
        String linkPrefix = "<a";
        String linkSuffix = ">";
        String hrefPrefix = "href=\"";
        String hrefSuffix = "\"";
        
        int lastEnd = 0;
        int anchorStart, anchorEnd;
        while ((anchorStart = html.indexOf(linkPrefix, lastEnd)) != -1) {
            anchorEnd = html.indexOf(linkSuffix, anchorStart);
            // When there is no closing ">", the rest of the text cannot form a tag, so scanning
            // stops.
            if (anchorEnd == -1) {
                break;
            }
            
            int hrefStart = html.indexOf(hrefPrefix, anchorStart);
            // An href found beyond this tag's ">" belongs to some later tag, so this tag is
            // skipped and the search resumes after its ">".
            if (hrefStart == -1 || hrefStart > anchorEnd) {
                lastEnd = anchorEnd + linkSuffix.length();
                continue;
            }
            
            int valueStart = hrefStart + hrefPrefix.length();
            int valueEnd = html.indexOf(hrefSuffix, valueStart);
            if (valueEnd == -1 || valueEnd > anchorEnd) {
                lastEnd = anchorEnd + linkSuffix.length();
                continue;
            }
            
            String linkedString = html.substring(valueStart, valueEnd);
            
            if (linkedString.startsWith("#")) {
                linkedString = linkedString.substring(1);
                // Within one element, the first anchor to a fragment wins; later repeats are
                // ignored.
                if (!resultMap.containsKey(linkedString)) {
                    resultMap.put(linkedString, new Link(chapter, element));
                }
            }
            
            lastEnd = anchorEnd + linkSuffix.length();
        }
        
        return resultMap;
    }
    
}
