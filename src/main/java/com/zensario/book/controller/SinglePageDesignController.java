/*
 * Serves the single-page design editor for one chapter element and saves what it produces. load
 * renders a page whose metadata carries either the book's page layout merged with the element's
 * stored items, or, when the book has no layout, the list of layouts to pick from. setLayout
 * stores the chosen layout on the book and returns the same merged JSON. update turns the editor's
 * items and background colour into layout XML kept as the element's content, which buildLayoutJson
 * reads back on the next load.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.layout.PageLayoutItemParser;
import com.zensario.book.domain.layout.PageLayoutWriter;
import com.zensario.book.domain.layout.PageLayoutXmlReader;
import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.html.Web;
import com.zensario.html.page.SinglePage;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SinglePageDesignController extends BaseController {

   @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
   public void load() {
      // Path segment 2 is the chapter id and segment 3 the element id.
      final ChapterElement chapterElement = ChapterElementHelper.findElement(pathSegment(3));
      final Chapter chapter = ModelQueries.getById(Chapter.class, pathSegment(2));
      final Book book = chapter.getBook();

      SinglePage page = new SinglePage();
      page.setHeadWebs(Web.WEB, Web.DOC, Web.APP, Web.BOOK);
      page.setFootWebs(Web.WEB, Web.DOC, Web.APP, Web.BOOK);

      JsonObject meta = new JsonObject();
      meta.putString("loader", "SinglePageDesign");
      meta.putString("elementId", chapterElement.getId());
      meta.putValue("option", PdfPageLayout.getOption());

      PdfPageLayout pageLayout = book.getPageLayout();
      // With no book layout, the editor gets no "layout", only the choices added into the option
      // object set above.
      if (pageLayout != null) {
         JsonObject layout = buildLayoutJson(pageLayout, chapterElement);
         meta.putValue("layout", layout);
      } else {
         meta.getObject("option").putValue("layouts", PdfPageLayout.listAll());
      }

      WebUtils.writePage(response, page.createPage(meta));
   }

   /**
    * A fresh layout copies only the book's paper size, dimensions and margins, so the book's own
    * items are not carried over. Items and background colours come only from the element's stored
    * XML.
    */
   private static JsonObject buildLayoutJson(PdfPageLayout bookLayout, ChapterElement chapterElement) {
      PdfPageLayout backgroundLayout = new PdfPageLayout();
      backgroundLayout.setPaperSize(bookLayout.getPaperSize());
      backgroundLayout.setHeight(bookLayout.getHeight());
      backgroundLayout.setWidth(bookLayout.getWidth());
      backgroundLayout.setMarginTop(bookLayout.getMarginTop());
      backgroundLayout.setMarginBottom(bookLayout.getMarginBottom());
      backgroundLayout.setMarginInsideLeft(bookLayout.getMarginInsideLeft());
      backgroundLayout.setMarginOutsideLeft(bookLayout.getMarginOutsideLeft());
      backgroundLayout.setMarginInsideRight(bookLayout.getMarginInsideRight());
      backgroundLayout.setMarginOutsideRight(bookLayout.getMarginOutsideRight());

      String content = chapterElement.getContent();
      // Blank content still sets an empty item list.
      if (StringUtils.isNotBlank(content)) {
         PdfPageLayout tempLayout = new PageLayoutXmlReader().read(new StringReader(content));
         backgroundLayout.addItems(tempLayout.getItems());
         backgroundLayout.getBackgroundColors().putAll(tempLayout.getBackgroundColors());
      } else {
         backgroundLayout.addItems(new ArrayList<>());
      }

      // The element id replaces the layout id in the JSON, and the translated name and
      // singlePageDesign flag mark it as this element's page.
      JsonObject layout = backgroundLayout.toJson(JsonMode.VIEW);
      layout.putString("id", chapterElement.getId());
      layout.putString("name", I18n.translate("label.single_design_page"));
      layout.putBoolean("singlePageDesign", true);
      return layout;
   }

   @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
   @Transactional
   public JsonObject setLayout(String elementId, JsonObject param) {
      // Uses the cached lookup, unlike load and update; a missing element gives ERROR_404.
      final ChapterElement chapterElement = ChapterElementHelper.findElementCached(elementId);
      if (chapterElement == null) {
         throw ErrorType.ERROR_404.newException();
      }
      Book book = chapterElement.getChapter().getBook();
      // The book's layout id is replaced with the raw "layout" value and saved, and the reread
      // layout is merged with the element's items for the reply.
      book.setAttribute("R_PDF_PAGE_LAYOUT_ID", param.getString("layout"));
      book.save();

      PdfPageLayout bookLayout = book.getPageLayout();
      return buildLayoutJson(bookLayout, chapterElement);
   }

   @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
   @Transactional
   public void update(JsonObject param) {
      final JsonArray items = param.getArray("items");
      // A missing items array is rejected before the element is looked up.
      if (items == null) {
         throw ErrorType.INVALID_PARAMETER.newException();
      }

      final ChapterElement chapterElement = ChapterElementHelper.findElement(pathSegment(2));
      List pageLayoutItems = new PageLayoutItemParser().parseItems(items);
      PdfPageLayout backgroundLayout = new PdfPageLayout();
      backgroundLayout.addItems(pageLayoutItems);

      JsonObject backgroundColors = param.getObject("backgroundColors");
      if (backgroundColors != null) {
         // Only the "single_design_page" colour is kept; any other keys are ignored.
         for (String key : backgroundColors.getKeys()) {
            if ("single_design_page".equals(key)) {
               backgroundLayout.putBackgroundColor(key, backgroundColors.getString(key));
            }
         }
      }

      // The layout is written as XML into the element content and saved, and then the chapter
      // content is updated. The writer is closed whether or not these steps fail.
      StringWriter writer = new StringWriter();
      try {
         new PageLayoutWriter(backgroundLayout).write(writer);
         chapterElement.setContent(writer.toString());
         chapterElement.save();
         chapterElement.getChapter().updateContent();
      } finally {
         AppUtils.textHelper.closeQuietly(writer);
      }
   }
}
