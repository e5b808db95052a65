/*
 * Lists the latest content of a book-like document on a tag node: the first count posts of a blog,
 * or the first count visible clips of a video book. It also writes the book's simple JSON and a
 * default title. The count attribute defaults to 5, the document is looked up through the page
 * context, and every failure is reported with addError on the node.
 */
package com.zensario.wp.handlers;

import com.zensario.ErrorType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.blog.view.Blog;
import com.zensario.blog.view.BlogPost;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.PageList;
import com.zensario.video.domain.Clip;
import com.zensario.video.domain.ClipUrls;
import com.zensario.video.domain.VideoBook;
import com.zensario.webpage.WebPageRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class BookContentHandler extends TagHandler {

    @Override
    @SuppressWarnings("unchecked")
    public final void process(JsonObject node) {
        String docId = node.getString("id");
        if (StringUtils.isBlank(docId)) {
            WebPageRenderer.addError(node, ErrorType.REQUIRED_PARAMETER_MISSING.format("(id)"));
            return;
        }
        String text = node.getString("count");
        // A non-numeric count such as "ten" keeps the default 5 after recording the error.
        // isNumeric rejects signs, so "-3" is also an error. A digit string beyond int range makes
        // parseInt throw.
        int count = 5;
        if (StringUtils.isNotBlank(text)) {
            if (StringUtils.isNumeric(text)) {
                count = Integer.parseInt(text);
            } else {
                WebPageRenderer.addError(node, ErrorType.NUMBER_REQUIRED.format("(count)"));
            }
        }
        // count is reassigned above, so the clip lambda needs this effectively final copy.
        int limit = count;
        BookHolder holder = source.getBookHolder(docId);
        if (holder != null) {
            Book book = holder.getBook();
            // The book JSON and the title are written before the type check, so unsupported types
            // still get them.
            node.putValue("book", book.toJson(JsonMode.SIMPLE));
            if (!node.hasKey("title")) {
                node.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
            }
            if (book.isBlog()) {
                Blog blog = new Blog(book);
                List<BlogPost> chapterList = new ArrayList<>();
                PageList page;
                int pageNum = 1;
                // Walk the pages until enough posts are collected or no pages remain
                out:
                while (!(page = blog.listChapters(pageNum)).isEmpty()) {
                    for (BlogPost item : (List<BlogPost>) page) {
                        // Only posts count toward the limit, and other entries are skipped. With
                        // count 5, three posts on page 1 and two posts on page 2 end the loop
                        // partway through page 2. With count 0 the equality never holds, so every
                        // post is collected.
                        if (item.isPost()) {
                            chapterList.add(item);
                            if (count == chapterList.size()) {
                                break out;
                            }
                        }
                    }
                    pageNum++;
                }
                node.putValue("posts", JsonConverter.toJsonArrayWithMode(chapterList, JsonMode.VIEW));
            } else if (book.isVideo()) {
                node.putArray("clips", array -> {
                    VideoBook videoBook = new VideoBook(book);
                    ClipUrls urls = new ClipUrls(videoBook);
                    List<Clip> clips = videoBook.getClips();
                    List<Clip> result = new ArrayList<>();
                    for (Clip clip : clips) {
                        // Group clips are skipped and, like hidden clips, never count toward
                        // limit.
                        if (clip.isGroup()) {
                            continue;
                        }
                        // Only visible clips are listed.
                        if (clip.isVisible()) {
                            result.add(clip);
                            if (limit == result.size()) {
                                break;
                            }
                        }
                    }
                    // All clips are exported through one ClipUrls built from the same video book.
                    for (Clip clip : result) {
                        array.addValue(clip.toExportJson(urls));
                    }
                });
            } else {
                WebPageRenderer.addError(node, ErrorType.UNSUPPORTED_DOC_TYPE.format("(%s)", book.getType()));
            }
        } else {
            WebPageRenderer.addError(node, ErrorType.DOC_NOT_EXIST);
        }
    }
}
