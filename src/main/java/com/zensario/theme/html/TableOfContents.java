/*
 * Writes a sample table of contents as a ul in which each entry's li takes the CSS of the substyle
 * named by its entry type, so front matter, parts, chapters, headings, appendix and back matter
 * can each look different. Entries carry an optional number, a title and a page label. Numbered
 * entries put the number in a left float of the numbering width and indent the title by the same
 * width. Every entry pins its page label to the bottom-right of its li.
 */
package com.zensario.theme.html;

import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of how a table of contents could be styled.
 *
 * <p>This renderer will transform the following markup:</p>
 *
 * <pre><code>{@code <ul>
 *  <li class="list_of_xxx theme_item" style="...">
 *  <div style="float: left; width: ...;">{number}</div>
 *  <div style="padding-left: ...; padding-right: ...;">{title}</div>
 *  <div style="position: absolute; right: 0; bottom: 0;">{page}</div></li>
 *  ...
 *</ul>}</code></pre>
 */
final class TableOfContents extends BlockWriter {

  @Override
  protected void render(Style style) {
    // Both widths are read directly from the style as CSS lengths: one sizes the number column and
    // the title's left indent, and the other reserves right padding so titles stay clear of the
    // page label.
    String numberingWidth = style.getProperty(PropertyType.NUMBERING_WIDTH).getValue();
    String pageNumberWidth = style.getProperty(PropertyType.PAGE_NUMBER_WIDTH).getValue();

    List<TocEntry> entries = new ArrayList<>();
    entries.add(new TocEntry(StyleType.TOC_FRONT_MATTER, null, "Preface", "v"));
    entries.add(new TocEntry(StyleType.TOC_FRONT_MATTER, null, "Acknowledgments", "vii"));
    entries.add(new TocEntry(StyleType.TOC_CHAPTER, "1", "Introduction", "1"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "1.1", "A (very) brief history of concurrency", "1"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "1.2", "Benefits of threads", "3"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "1.3", "Risks of threads", "5"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "1.4", "Threads are everywhere", "9"));
    entries.add(new TocEntry(StyleType.TOC_PART, "I", "Fundamentals", "13"));
    entries.add(new TocEntry(StyleType.TOC_CHAPTER, "2", "Thread Safety", "15"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "2.1", "What is thread safety?", "17"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "2.2", "Atomicity", "19"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "2.3", "Locking", "23"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "2.4", "Guarding stat with locks", "27"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "2.5", "Liveness and performance", "29"));
    entries.add(new TocEntry(StyleType.TOC_CHAPTER, "3", "Sharing Objects", "33"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "3.1", "Visibility", "33"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "3.2", "Publication and escape", "39"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "3.3", "Thread confinement", "42"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "3.4", "Immutability", "46"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "3.5", "Safe publication", "49"));
    entries.add(new TocEntry(StyleType.TOC_PART, "II", "Structuring Concurrent Applications", "111"));
    entries.add(new TocEntry(StyleType.TOC_CHAPTER, "6", "Task Execution", "113"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "6.1", "Executing tasks in threads", "113"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "6.2", "The Executor framework", "117"));
    entries.add(new TocEntry(StyleType.TOC_HEADING1, "6.3", "Finding exploitable parallelism", "123"));
    entries.add(new TocEntry(StyleType.TOC_APPENDIX, "A", "Annotations for Concurrency", "353"));
    entries.add(new TocEntry(StyleType.TOC_BACK_MATTER, null, "Bibliography", "355"));
    entries.add(new TocEntry(StyleType.TOC_BACK_MATTER, null, "Index", "359"));

    writeLine("<ul>");
    for (final TocEntry entry : entries) {
      // clear: both stops this item from wrapping beside the previous item's floated number, and
      // position: relative makes the li the anchor for the absolutely positioned page label.
      String cssStyle = "clear: both; position: relative; " + style.getCssOfSubstyle(entry.styleType);
      writeFormattedLine("<li class=\"list_of_xxx theme_item\" style=\"%s\">", cssStyle);
      // Entries with a null number, which here are the front and back matter, get no number div
      // and no left indent.
      if (entry.number == null) {
        writeFormattedLine("<div style=\"padding-right: %s;\">%s</div>", pageNumberWidth, entry.title);
      } else {
        writeFormattedLine("<div style=\"float: left; width: %s;\">%s</div>", numberingWidth, entry.number);
        writeFormattedLine("<div style=\"padding-left: %s; padding-right: %s;\">%s</div>", numberingWidth,
            pageNumberWidth, entry.title);
      }
      // The page label sits at the bottom-right of the li, so when a title wraps, the label lines
      // up with the last line.
      writeFormattedLine("<div style=\"position: absolute; right: 0; bottom: 0;\">%s</div></li>", entry.page);
    }
    writeLine("</ul>");
  }

}
