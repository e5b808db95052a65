/*
 * Rebuilds the caller's per-chapter and per-book link-time maps from the stored links, in three
 * passes. First it collects the IDs of chapters whose book is of type book, article or blog. Next
 * it scans every link. Links whose source is blank or not in that set, or whose non-blank target
 * is outside it, are deleted, and the newest creation time of each remaining source chapter is
 * recorded. Last, those chapters are loaded and their times are folded into their books.
 */
package com.zensario.link;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.DocumentType;
import com.zensario.model.ModelQueries;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 重建链接时间缓存
 * 同时删除指向无效章节的链接
 * 
 */
public final class LinkCacheRebuilder {
    
    /**
     * Both maps are cleared first and then filled in place, so they must be mutable and end up
     * holding only rebuilt data.
     */
    public final void rebuild(Map<String, Long> bookTimes, Map<String, Long> chapterTimes) {
        bookTimes.clear();
        chapterTimes.clear();
        
        HashSet<String> validChapterIds = new HashSet<>();
        ModelQueries.forEach(Chapter.class, query -> {
            query.addInSubquery("R_BOOK_ID", "R_ID", "R_BOOK", subQuery -> {
                subQuery.addInValues("R_TYPE", DocumentType.BOOK, DocumentType.ARTICLE, DocumentType.BLOG);
            });
        }, chapter -> validChapterIds.add(chapter.getId()));
        
        Set<String> invalidLinkIds = new HashSet<>();
        
        ModelQueries.forEach(Link.class, link -> {
            String linkId = link.getId();
            String fromChapterId = link.getStringAttribute("R_FROM_CHAPTER");
            String toChapterId = link.getStringAttribute("R_TO_CHAPTER");
            
            // A link with a valid source and a blank target is kept, while a link with a blank
            // source is always dropped. For example, source C1 (valid) with target C9 (not valid)
            // is invalid.
            boolean valid = !StringUtils.isBlank(fromChapterId) && validChapterIds.contains(fromChapterId)
                    && (StringUtils.isBlank(toChapterId) || validChapterIds.contains(toChapterId));
            if (!valid) {
                invalidLinkIds.add(linkId);
                return;
            }
            
            // Keeps the latest creation time per source chapter: links created at 100 and 250 from
            // C1 leave C1 mapped to 250.
            chapterTimes.merge(fromChapterId, link.getCreateTimeInMillis(), Math::max);
        });
        
        if (!invalidLinkIds.isEmpty()) {
            // Invalid links are removed in a single batched delete after the scan has finished.
            ModelQueries.delete(Link.class, q -> q.addInValues("R_ID", invalidLinkIds));
        }
        
        if (!chapterTimes.isEmpty()) {
            ModelQueries.forEach(Chapter.class, query -> query.addInValues("R_ID", chapterTimes.keySet()),
                    chapter -> {
                Long linkTime = chapterTimes.get(chapter.getId());
                if (linkTime != null) {
                    // A book's time is the maximum over its chapters: chapters at 250 and 400 in
                    // book B give B 400.
                    bookTimes.merge(chapter.getBookId(), linkTime, Math::max);
                }
            });
        }
        
    }
}
