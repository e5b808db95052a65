/*
 * Serves the post pages of a blog-style book: the post form, saving a post's fields and config, a
 * paged post list, reordering, and toggling a post's published state, icon or emoji. Most actions
 * declare their access rules through AccessControl2. save has no such annotation and instead
 * checks owner access against the book it resolves. A new post is stored as a hidden post and
 * inserted at the front of the book's chapter list. page and sort both use a page size of 20, and
 * sort's start index matches the overlap that page adds.
 */
package com.zensario.blog.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.blog.view.Blog;
import com.zensario.blog.view.BlogPost;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.SpecialChapterBuilder;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.SectionView;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.model.PageList;
import com.zensario.task.domain.Category;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PostController extends BaseController {
  @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @MethodDescription(description = "book")
  public ViewResult create(Book book) {
    // Passing a null chapter leaves the "chapter" key out of the result, so the form opens without
    // a post's values.
    return update(book, null);
  }

  @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @MethodDescription(description = "book")
  public ViewResult update(Book book, Chapter chapter) {
    JsonObject result = new JsonObject();
    result.putValue("book", book.toJson(JsonMode.SIMPLE));
    if (chapter != null) {
      result.putValue("chapter", chapter.toJson(JsonMode.FORM));
    }
    // Only categories whose R_SUBJECT is this book are offered.
    result.putValue("categories", ModelQueries.toJsonArray(Category.class, c -> c.addEqual("R_SUBJECT", book), JsonMode.SIMPLE));
    result.putValue("sections", SectionView.options());
    return new ViewResult("PostForm", result);
  }

  @Transactional
  public JsonObject save(User user, JsonObject json) {
    String id = json.getString("id");
    Chapter chapter = StringUtils.isBlank(id) ? new Chapter() : Chapter.findById(id);
    // For an existing chapter, the book checked is the chapter's own book, and any bookId in the
    // json is ignored.
    Book target = chapter.isPersistent() ? chapter.getBook() : BookUtils.findBookById(json.getString("bookId"));
    // save has no AccessControl2 annotation, so this check is its only access gate, and it runs
    // before any field is changed.
    if (!AccessControlHelper.hasAccess(target, AccessControlType.BOOK_OWNER)) {
      throw ErrorType.ERROR_401.newException();
    }
    chapter.setTitle(json.getString("title"));
    chapter.setSubtitle(json.getString("subtitle"));
    chapter.setAuthor(json.getString("author"));
    chapter.setSubject(json.getString("subject"));
    // Values are passed as alternating key and value arguments.
    chapter.setConfig("post_time", json.getString("postTime"),
        "edit_disabled", json.isTrue("editDisabled"),
        "theme_color", json.getString("themeColor"),
        "theme_image", json.getString("themeImage"),
        "section_view", json.getString("sectionView"),
        "icon", json.getString("icon"),
        "emoji", json.getString("emoji")
    );

    if (chapter.isPersistent()) {
      chapter.save();
    } else {
      // The book is looked up again from the same bookId that produced target when the chapter is
      // new.
      Book book = BookUtils.findBookById(json.getString("bookId"));
      List<Chapter> chapters = book.getChapters();
      // New posts start as HIDDEN_POST and become visible only through publish.
      chapter.setType(ChapterType.HIDDEN_POST);
      new SpecialChapterBuilder(book).addChapter(chapter);
      // Index 0 places the new post first in the book's chapter list.
      chapters.add(0, chapter);
      book.setChapters(chapters);
    }

    String subjectId = json.getString("category");
    // A blank category passes null to assignCategory instead of a Category.
    BlogPost.assignCategory(chapter, StringUtils.isNotBlank(subjectId) ? ModelQueries.findById(Category.class, subjectId) : null);

    return chapter.toJson(JsonMode.SIMPLE);
  }

  @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
  public JsonObject page(String bookId, JsonObject json) {
    int page = json.getInt("page");
    // A page value of 0 is treated as the first page.
    if (page == 0) {
      page = 1;
    }
    JsonObject query = json.getObject("query");
    String t = query.getString("type");
    ChapterType type = null;
    if (StringUtils.isNotBlank(t)) {
      type = ChapterType.valueOf(t);
    }

    Blog blog = new Blog(BookUtils.findBookById(bookId));
    PageList<BlogPost> list = blog.searchChapters(query.getString("query"), type, page, 20);
    // Neighbouring posts are added for context. For page 3, posts 41 to 60 get post 40 from page 2
    // added in front and, if page 3 is not the last page, post 61 from page 4 added after, so up
    // to 22 values. totalCount and countOfOnePage still come from the main page's list.
    if (page > 1) {
      PageList<BlogPost> prev = blog.searchChapters(query.getString("query"), type, page - 1, 20);
      if (!prev.isEmpty()) {
        list.add(0, prev.get(prev.size() - 1));
      }
    }

    // The next page is still queried when page is past the last page, and it then comes back
    // empty.
    if (list.getTotalPage() != page) {
      PageList<BlogPost> next = blog.searchChapters(query.getString("query"), type, page + 1, 20);
      if (!next.isEmpty()) {
        list.add(next.get(0));
      }
    }

    JsonObject result = new JsonObject();
    result.putInt("page", page);
    result.putInt("totalCount", list.getTotalCount());
    result.putInt("countOfOnePage", list.getPageSize());
    result.putArray("values", l -> list.forEach(p -> l.addValue(p.toJson(JsonMode.PAGE))));

    return result;
  }

  @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @Transactional
  public void sort(String bookId, JsonObject json) {
    Book book = BookUtils.findBookById(bookId);
    json.getArray("values").forEachString(chapterId -> {
      Book owner = BookUtils.findBookByIdOrChapterId(chapterId);
      // An id must not resolve to another book. An id for which findBookByIdOrChapterId returns
      // null is not rejected here.
      if (owner != null && !owner.getId().equals(book.getId())) {
        throw ErrorType.ERROR_401.newException();
      }
    });
    // The start index lines up with page's overlap: page 1 starts at 1, page 2 at 20 (the
    // carried-over post 20), and page 3 at 40.
    int startIndex = 1;
    int page = json.getInt("page");
    if (page > 1) {
      startIndex = (page - 1) * 20;
    }
    book.setChapterOrderFrom(startIndex, json.getArray("values"));
  }

  @AccessControl2(roles = Role.WRITER, method = HttpMethod.POST, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @Transactional
  public void publish(Book book, Chapter chapter) {
    // Publishing is only allowed for blog books. Any other book throws IllegalStateException.
    if (!book.isBlog()) {
      throw new IllegalStateException();
    }

    BlogPost post = new BlogPost(book, chapter);
    // This toggles the post: a visible post becomes HIDDEN_POST, and any other type becomes POST.
    if (post.isPost()) {
      chapter.setType(ChapterType.HIDDEN_POST);
    } else {
      chapter.setType(ChapterType.POST);
    }
    chapter.save();
  }

  @AccessControl2(roles = Role.WRITER, method = HttpMethod.POST, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @Transactional
  public void changeIcon(Book book, Chapter chapter, String iconId) {
    if (!book.isBlog()) {
      throw new IllegalStateException();
    }

    chapter.setConfig("icon", iconId);
    chapter.save();
  }

  @AccessControl2(roles = Role.WRITER, method = HttpMethod.POST, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @Transactional
  public void changeEmoji(Book book, Chapter chapter, JsonObject json) {
    if (!book.isBlog()) {
      throw new IllegalStateException();
    }

    // Unlike changeIcon, the emoji is read from the JSON body and not from a parameter.
    chapter.setConfig("emoji", json.getString("emoji"));
    chapter.save();
  }
}
