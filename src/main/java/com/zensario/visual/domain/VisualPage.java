/*
 * Persistent model of a page in a visual book, holding a title, content stored as JSON text, and a
 * PAGE or GROUP type. The book and parent links are kept in the R_BOOK_ID and R_PARENT_ID
 * attributes, and folders are GROUP pages that children point at through R_PARENT_ID. Static
 * finders look pages up by ID or by book. Instance methods save while stamping the book, copy a
 * page into another book, delete it together with its R_VISUAL_PAGE_R rows, and build its JSON
 * form.
 */
package com.zensario.visual.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.imports.BookImporter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.executor.BatchBuilder;

import java.util.List;

public class VisualPage extends Model {

  private static final long serialVersionUID = -253969995379059736L;

  /**
   * Returns the page with the specified ID.
   */
  public static VisualPage findById(String id) {
    return ModelQueries.findById(VisualPage.class, id);
  }

  /**
   * Returns all pages of a book.
   */
  public static List<VisualPage> findByBook(Book book) {
    return findByBookId(book.getId());
  }

  /**
   * Returns all pages of the book with the given ID, ordered by title.
   */
  public static List<VisualPage> findByBookId(String bookId) {
    // Returns pages and folders together as one flat list, without regard to nesting.
    return ModelQueries.findAll(VisualPage.class, query -> query.addEqual("R_BOOK_ID", bookId), OrderBy.asc("R_TITLE"));
  }

  private String title;

  private String content;

  /**
   * New pages default to PAGE, so folders must set GROUP explicitly.
   */
  private VisualPageType type = VisualPageType.PAGE;

  public String getContent() {
    return content;
  }

  public final void setContent(String content) {
    this.content = content;
  }

  public String getTitle() {
    // Falls back to the page ID when no title is set. toJson, by contrast, writes the raw field,
    // which may be null.
    return title == null ? getId() : title;
  }

  public String getTitleHtml() {
    // The title goes through TextMode.HTML, while the ID fallback is returned unchanged.
    return title == null ? getId() : TextMode.HTML.get(title);
  }

  public final void setTitle(String title) {
    this.title = title;
  }

  public VisualPageType getType() {
    return type;
  }

  public final void setType(VisualPageType type) {
    this.type = type;
  }

  public boolean isGroup() {
    return type == VisualPageType.GROUP;
  }

  /**
   * Saves the page and stamps the modification times of its book.
   */
  public final void saveAndStampBook() {
    // Saves first, so the book is stamped only after a save that did not throw.
    save();
    ModelQueries.stampTimes(getBook());
  }

  public Book getBook() {
    // Looks the book up anew on each call from R_BOOK_ID, so it follows any change to that
    // attribute.
    return BookUtils.findBookById(getStringAttribute("R_BOOK_ID"));
  }

  public final VisualPage copyTo(Book targetBook, BookImporter exportContext) {
    var dest = new VisualPage();
    dest.type = type;
    dest.title = title;
    dest.content = content;

    // All attributes, R_PARENT_ID included, are copied as they are; only R_BOOK_ID is then
    // replaced with the target book's ID.
    for (var entry : getAttributes().entrySet()) {
      dest.setAttribute(entry.getKey(), entry.getValue());
    }
    dest.setAttribute("R_BOOK_ID", targetBook.getId());
    dest.save();

    // With an importer given, the source and copy are registered as a pair after the copy has been
    // saved.
    if (exportContext != null) {
      exportContext.registerIdMapping(this, dest);
    }
    return dest;
  }

  /**
   * Deletes the page and its rows in R_VISUAL_PAGE_R.
   */
  @Override
  public void delete() {
    super.delete();

    // After the model row is removed, the R_VISUAL_PAGE_R rows keyed by this page's ID are deleted
    // in one batch. Child pages are not touched.
    var batch = new BatchBuilder();
    batch.add(st -> {
      st.append("DELETE FROM R_VISUAL_PAGE_R");
      st.append("WHERE R_VISUAL_PAGE_ID = ?");
      st.addParam(getId());
    });
    batch.execute();
  }

  /**
   * Returns the ID of the parent page.
   */
  public String getParentId() {
    return getStringAttribute("R_PARENT_ID");
  }

  public String getBackgroundColor() {
    return getConfigString("backgroundColor", null);
  }

  public final void setBackgroundColor(String value) {
    setConfig("backgroundColor", value);
  }

  @Override
  public JsonObject toJson(JsonMode mode) {
    var object = new JsonObject();
    object.putString("id", getId());
    object.putString("title", title);
    object.putEnum("type", type);

    // The background colour and parent ID appear only when set. Content is parsed so that it is
    // embedded as a JSON object rather than a string.
    var backgroundColor = getBackgroundColor();
    if (backgroundColor != null) {
      object.putString("backgroundColor", backgroundColor);
    }
    var parentId = getParentId();
    if (parentId != null) {
      object.putString("parentId", parentId);
    }
    if (content != null) {
      object.putValue("content", new JsonParser(content).parseObject());
    }
    return object;
  }
}
