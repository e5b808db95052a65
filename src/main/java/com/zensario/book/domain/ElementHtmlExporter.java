/*
 * Turns a list of chapter or blog elements into a JSON array holding each element's view JSON and
 * rendered HTML. The three public methods differ only in where export type, theme and element list
 * come from; blog posts and plain element lists always render as WEB. exportElementList walks the
 * list, folds box start, body and end into a single entry through appendBox, and passes other
 * elements to appendElement. Both helpers set the shared numbering context's source name before
 * each render, and table elements switch that context into nested mode while their footnotes are
 * gathered.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.blog.view.BlogPost;
import com.zensario.book.html.FootnotePanel;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.theme.IndentType;
import com.zensario.theme.PropertyType;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Exports chapter elements and blog document elements to JSON arrays carrying
 * their rendered HTML.
 */
public final class ElementHtmlExporter {

  /**
   * Exports all elements in the given chapter as a JSON array.
   */
  public final JsonArray exportChapter(BookHolder a_source, Chapter a_chapter) {
    return exportElementList(a_source.getExportType(), a_source.getTheme(), a_source.getChapterElements(a_chapter));
  }

  /**
   * Exports all elements of a blog post as a JSON array.
   */
  public final JsonArray exportDocument(BlogPost a_post) {
    return exportElementList(ExportType.WEB, a_post.getBlog().getTheme(), a_post.getElements());
  }

  /**
   * Exports the given list of elements with the given theme for the WEB export type.
   */
  public final JsonArray exportElements(Theme a_theme, List<ChapterElement> a_elements) {
    return exportElementList(ExportType.WEB, a_theme, a_elements);
  }

  private JsonArray exportElementList(ExportType a_exportType, Theme a_theme, List<ChapterElement> a_elements) {
    //use target stack to inject a nested stack with footnotes for tables
    NumberingContext l_numberingContext = NumberingContext.currentContext();
    // Read once per list from the theme's footnote style; it decides whether tables get a separate
    // footnote panel.
    boolean l_enableTableFootnotes = a_theme.getStyleByType(StyleType.FOOTNOTE).getBooleanValue(PropertyType.TABLE_FOOTNOTE);

    JsonArray la_target = new JsonArray();
    for(int i = 0; i < a_elements.size(); i++) {
      ChapterElement l_element = a_elements.get(i);
      // Box ends are skipped because the box start already covers everything up to its end.
      if(l_element.getStyleType() == StyleType.BOX_END) {
        continue;
      }

      if(l_element.getStyleType() == StyleType.BOX_START) {
        // When no box can be collected from this start, the start element itself produces no entry
        // and the loop carries on with the next element.
        ChapterBox l_box = ChapterBox.collectFrom(a_elements, i);
        if(l_box != null) {
          appendBox(la_target, l_numberingContext, a_exportType, a_theme, l_box);
          // Jumps to the box end; the loop increment then moves past it, so body elements are not
          // exported twice.
          i = l_box.getEndIndex();
        }
      } else {
        appendElement(la_target, l_numberingContext, a_exportType, a_theme, l_enableTableFootnotes, l_element);
      }
    }

    return la_target;
  }

  private static void appendElement(JsonArray a_target, NumberingContext a_numbering, ExportType a_exportType, Theme a_theme, boolean a_enableTableFootnotes, ChapterElement a_element) {
    // Numbering done during render is recorded against this element id.
    a_numbering.setSourceName(a_element.getId());

    //tables collect their footnotes in a nested mode
    final boolean l_enableFootnotePanel = a_enableTableFootnotes && a_element.getStyleType() == StyleType.TABLE;
    if(l_enableFootnotePanel) {
      a_numbering.enableNestedMode();
    }

    JsonObject lp_addObject = a_element.toJson(JsonMode.VIEW);

    String l_elementId = a_element.getId();
    String l_contextId = a_element.getContextId();
    // A differing ORIGINAL_ID replaces the id in the JSON, and the contextId comparison below is
    // made against that replacement.
    String l_originalId = a_element.getConfigString("ORIGINAL_ID", null);
    if(l_originalId != null && !l_originalId.equals(l_elementId)) {
      l_elementId = l_originalId;
      lp_addObject.putString("id", l_elementId);
    }
    if(l_contextId != null && !l_elementId.equals(l_contextId)) {
      lp_addObject.putString("contextId", l_contextId);
    }
    // The object is added before its html is set; it is the same instance, so later puts still
    // show up in the array.
    a_target.addValue(lp_addObject);

    lp_addObject.putString("html", a_element.render(a_theme, a_exportType));

    //restore numbering-stack after element
    if(l_enableFootnotePanel) {
      // The footnote panel text is read while nested mode is still on, so it holds the footnotes
      // gathered while rendering this table.
      lp_addObject.putString("footnote", new FootnotePanel().getText());

      //disable the nested footnote-panel
      a_numbering.disableNestedMode();
    }

    if(a_element.getConfigBoolean("indent", false)) {
      // The indent type is read from the current context after render, so it reflects whatever the
      // render left there.
      IndentType l_indentType = NumberingContext.currentContext().getIndentType();
      if(l_indentType != null) {
        lp_addObject.putString("indented", l_indentType.getClassName());
      }
    }
  }

  private static void appendBox(JsonArray a_target, NumberingContext a_numbering, ExportType a_exportType, Theme a_theme, ChapterBox a_box) {
    ChapterElement l_boxHead = a_box.getHead();
    a_numbering.setSourceName(l_boxHead.getId());

    JsonObject lp_addObject = l_boxHead.toJson(JsonMode.VIEW);
    a_target.addValue(lp_addObject);

    // Non-HTML export types get an "r_" prefix on the box's DOM id.
    String l_boxContextId = a_exportType.isHtmlBased() ? l_boxHead.getContextId() : "r_" + l_boxHead.getContextId();

    XmlWriter l_writer = new XmlWriter();
    // The head contributes only the wrapper and its JSON; the box's visible HTML is the optional
    // label paragraph followed by each body element's rendered HTML in order.
    l_writer.openTag("div", "id", l_boxContextId, "class", "element box " + ChapterBox.getStyleName(), "data-element-id", l_boxHead.getOriginalId());
    if(StringUtils.isNotBlank(a_box.getLabel())) {
      l_writer.openTag("p", "class", "box_label").appendHtml(a_box.getLabel()).openTag("/p");
    }

    for(ChapterElement l_bodyElement: a_box.getBody()) {
      // Each body element becomes the numbering source before it renders, as in appendElement.
      a_numbering.setSourceName(l_bodyElement.getId());
      l_writer.appendText(l_bodyElement.render(a_theme, a_exportType));
    }
    l_writer.openTag("/div");
    lp_addObject.putString("html", l_writer.toString());
  }

}
