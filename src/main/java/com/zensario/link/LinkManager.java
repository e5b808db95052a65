/*
 * Keeps stored links in step with books and answers backlink and graph queries. A single shared
 * instance holds in-memory maps of the last processed update times per book and per chapter.
 * refresh seeds these maps once from LinkCacheRebuilder while the book map is empty. It then
 * handles each book of type book, article or blog in parallel, re-extracting links only for
 * chapters modified since they were last recorded, or for every chapter when the change detector
 * flags the book. rebuildBook does the same for one book without checking times. getBacklinks and
 * buildGraph are static and read only stored links and chapters.
 */
package com.zensario.link;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookChangeDetector;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.DocumentType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.CategoryMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * 维护文件链接并保存数据库
 *      提供反向链接查找与关系图
 *
 */
public class LinkManager {
    
    private static final Logger logger = Logger.getLogger(LinkManager.class.getName());
    
    private static final LinkManager instance = new LinkManager();
    
    public static LinkManager getInstance() {
        return instance;
    }
    
    public final void refresh() {
        
        if (bookUpdateTimes.isEmpty()) {
            // The emptiness check is repeated under the lock so that concurrent callers run the
            // rebuild once. If the rebuild leaves bookUpdateTimes empty, for instance because no
            // valid links exist, the next refresh rebuilds again.
            synchronized (lock) {
                if (bookUpdateTimes.isEmpty()) {
                    // 初始化 重建缓存时间
                    RequestContext.runInContext(() -> {
                        timestampCache.rebuild(bookUpdateTimes, chapterUpdateTimes);
                    });
                }
            }
        }
        
        List<Book> books = ModelQueries.findAll(Book.class, condition -> {
            condition.addInValues("R_TYPE", DocumentType.BOOK, DocumentType.ARTICLE, DocumentType.BLOG);
        });
        
        // 启动并发扫描
        books.parallelStream().forEach(this::refreshBook);
    }
    
    /**
     * Book ID to the last recorded book time. When seeded by LinkCacheRebuilder, it holds the
     * newest link creation times instead.
     */
    private final Map<String, Long> bookUpdateTimes = new ConcurrentHashMap<>();
    
    /**
     * Chapter ID to the last recorded modification time, as given by getLastModifiedTime. These
     * values live only in memory.
     */
    private final Map<String, Long> chapterUpdateTimes = new ConcurrentHashMap<>();
    
    /**
     * 重建相关锁
     */
    private final Object lock = new Object();
    
    /**
     * 重建缓存相关
     */
    private final LinkCacheRebuilder timestampCache = new LinkCacheRebuilder();
    
    /**
     * 扫描方法
     * @param book
     */
    private void refreshBook(Book book) {
        // Any exception for one book is logged and swallowed, so the other books in the parallel
        // scan continue. That book's time is not recorded, so it is retried on the next refresh.
        try {
            RequestContext.runInContext(() -> {
                String bookId = book.getId();
                // 变化标志
                boolean bookChanged = BookChangeDetector.getInstance().hasChangedBook(book);
                long bookUpdateTime = book.getUpdateTimeInMillis();
                Long previousTime = bookUpdateTimes.get(bookId);
                // 强制刷新
                if (bookChanged || previousTime == null || previousTime < bookUpdateTime) {
                    BookHolder holder = new BookHolder(book);
                    
                    LinkExtractor extractor = new LinkExtractor(book);
                    for (Chapter chapter : holder.getChapters()) {
                        String chapterId = chapter.getId();
                        long chapterUpdateTime = getLastModifiedTime(chapter);
                        Long previousChapterTime = chapterUpdateTimes.get(chapterId);
                        // 更新判定 内存存储 刷新重启后依然会重新扫描
                        if (bookChanged || previousChapterTime == null || previousChapterTime < chapterUpdateTime) {
                            List<Link> links = extractor.collectChapterLinks(chapter);
                            // 先删除该章节的旧链接 确保不存在重复项
                            ModelQueries.delete(Link.class, condition -> {
                                condition.addEqual("R_FROM_CHAPTER", chapterId);
                            });
                            links.forEach(Model::save);
                            // The chapter's time is stored only after its links are saved. A
                            // failure before this point leaves the chapter to be rescanned.
                            chapterUpdateTimes.put(chapterId, chapterUpdateTime);
                        }
                    }
                    // Recorded only after every chapter has been processed, so a failure midway
                    // leaves the book eligible for another pass.
                    bookUpdateTimes.put(bookId, bookUpdateTime);
                }
            });
        } catch (Exception ex) {
            logger.log(Level.WARNING, "link_update_failed_for_book: " + book.getId(), ex);
        }
    }
    
    public final void rebuildBook(Book book) {
        // 清空章节的相关链接
        BookHolder holder = new BookHolder(book);
        Set<String> chapterIds = holder.getChapters().stream()
                .map(Model::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (!chapterIds.isEmpty()) {
            ModelQueries.delete(Link.class, condition -> condition.addInValues("R_FROM_CHAPTER", chapterIds));
        }
        
        LinkExtractor extractor = new LinkExtractor(book);
        // The extractor walks book.getChapters(). Chapters it skips, such as front matter, end up
        // with no stored links, because their old links were deleted above.
        List<Link> links = extractor.collectLinks();
        links.forEach(Model::save);
        
        holder.getChapters().forEach(chapter -> {
            // 记录各个章节的更新时间
            String chapterId = chapter.getId();
            // Every chapter is stamped, including those the extractor skipped, so refresh will not
            // rescan them until they change.
            chapterUpdateTimes.put(chapterId, getLastModifiedTime(chapter));
        });
        // 记录整本书的更新时间
        bookUpdateTimes.put(book.getId(), book.getUpdateTimeInMillis());
    }
    
    public static JsonArray getBacklinks(Chapter chapter) {
        // Finds links that target this chapter. It then loads their source chapters in one query
        // and returns one entry per distinct source chapter, using the element of the first link
        // seen.
        List<Link> targetLinks = ModelQueries.findAll(Link.class, condition -> {
            condition.addEqual("R_TO_CHAPTER", chapter.getId());
        });
        if (targetLinks == null || targetLinks.isEmpty()) {
            return new JsonArray();
        }
        
        Set<String> fromChapterIds = targetLinks.stream()
                .map(link -> link.getStringAttribute("R_FROM_CHAPTER"))
                .collect(Collectors.toSet());
        
        ConcurrentHashMap<String, Chapter> chapterMap = new ConcurrentHashMap<>();
        if (!fromChapterIds.isEmpty()) {
            ModelQueries.forEach(Chapter.class, query -> query.addInValues("R_ID", fromChapterIds),
                    c -> chapterMap.put(c.getId(), c));
        }
        
        JsonArray backlinks = new JsonArray();
        Set<String> uniqueChapterIds = new HashSet<>();
        
        targetLinks.forEach(link -> {
            String fromChapterId = link.getStringAttribute("R_FROM_CHAPTER");
            // The ID is marked as seen before the chapter lookup, so a source chapter that no
            // longer exists is skipped only once.
            if (!uniqueChapterIds.add(fromChapterId)) {
                return;
            }
            
            Chapter fromChapter = chapterMap.get(fromChapterId);
            if (fromChapter == null) {
                return;
            }
            
            backlinks.addObject(obj -> {
                String chapterId = fromChapter.getId();
                obj.putString("id", chapterId);
                obj.putString("name", fromChapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                
                String elementId = link.getStringAttribute("R_FROM_ELEMENT");
                if (elementId != null) {
                    obj.putString("elementId", elementId);
                }
                
                // Points to the source element when one is recorded; otherwise it points to the
                // chapter itself.
                obj.putString("href", "/r/document/view/" + (elementId != null ? elementId : chapterId));
            });
        });
        
        return backlinks;
    }
    
    public static JsonObject buildGraph(Book book) {
        // Only chapters that are not front matter and are of type CHAPTER, APPENDIX or POST become
        // nodes. If there are none, the graph has empty "nodes" and "edges" arrays.
        Set<String> relevantChapterIds = book.getChapters().stream()
                .filter(chapter -> {
                    if (chapter.isFrontMatter()) {
                        return false;
                    }
                    ChapterType type = chapter.getType();
                    return type == ChapterType.CHAPTER || type == ChapterType.APPENDIX
                            || type == ChapterType.POST;
                })
                .map(Model::getId)
                .collect(Collectors.toSet());
        
        JsonObject graph = new JsonObject();
        JsonArray nodesArray = new JsonArray();
        JsonArray edgesArray = new JsonArray();
        
        graph.putValue("nodes", nodesArray);
        graph.putValue("edges", edgesArray);
        
        if (relevantChapterIds.isEmpty()) {
            return graph;
        }
        
        Map<String, Chapter> chapterMap = new HashMap<>();
        ModelQueries.forEach(Chapter.class, query -> query.addInValues("R_ID", relevantChapterIds),
                c -> chapterMap.put(c.getId(), c));
        
        Map<String, String> chapterCategoryMap = new HashMap<>();
        
        ModelQueries.forEach(CategoryMap.class, query -> query.addInValues("R_TARGET_ID", relevantChapterIds),
                categoryMap -> {
                    String targetId = categoryMap.getStringAttribute("R_TARGET_ID");
                    // When a chapter has several category mappings, the first one returned by the
                    // query is kept.
                    if (!chapterCategoryMap.containsKey(targetId)) {
                        chapterCategoryMap.put(targetId, categoryMap.getStringAttribute("R_CATEGORY_ID"));
                    }
                });
        
        chapterMap.values().forEach(chapter -> {
            nodesArray.addObject(nodeObj -> {
                nodeObj.putString("id", chapter.getId());
                nodeObj.putString("name", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
                nodeObj.putString("href", "/r/document/view/" + chapter.getId());
                
                String categoryId = chapterCategoryMap.get(chapter.getId());
                if (categoryId != null) {
                    nodeObj.putString("category", categoryId);
                }
            });
        });
        
        Map<String, Integer> edgeWeights = new HashMap<>();
        
        // Only links with both ends among the relevant chapters become edges. They are counted per
        // ordered pair: two links A to B and one link B to A give an A-B edge with count 2 and a
        // B-A edge with count 1.
        ModelQueries.forEach(Link.class, q -> {
            q.addInValues("R_FROM_CHAPTER", relevantChapterIds);
            q.addInValues("R_TO_CHAPTER", relevantChapterIds);
        }, link -> {
            String sourceId = link.getStringAttribute("R_FROM_CHAPTER");
            String targetId = link.getStringAttribute("R_TO_CHAPTER");
            String edgeKey = sourceId + "->" + targetId;
            edgeWeights.put(edgeKey, edgeWeights.getOrDefault(edgeKey, 0) + 1);
        });
        
        edgeWeights.forEach((key, weight) -> {
            // The key is split at the first "->" to recover the source and target IDs joined
            // above.
            int arrowIndex = key.indexOf("->");
            if (arrowIndex == -1) {
                return;
            }
            
            String source = key.substring(0, arrowIndex);
            String target = key.substring(arrowIndex + 2);
            
            edgesArray.addObject(edgeObj -> {
                edgeObj.putString("from", source);
                edgeObj.putString("to", target);
                edgeObj.putInt("count", weight);
            });
        });
        
        return graph;
    }
    
    private static long getLastModifiedTime(Chapter chapter) {
        long contentEditedTime = chapter.getContentEditedTimeInMillis();
        // A content edit time of -1 is taken to mean none was recorded, so the chapter's general
        // update time is used instead.
        if (contentEditedTime == -1) {
            return chapter.getUpdateTimeInMillis();
        }
        
        return contentEditedTime;
    }
    
}
