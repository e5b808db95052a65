/*
 * Builds one table-of-contents tree node per chapter. The public constructor classifies the
 * chapter into an OutlineType and formats its title. The add methods then append child nodes for
 * headings and for figure, table and code captions, each kind to its own list. Child nodes use the
 * private constructor and hold no chapter, theme or numbering, so only a chapter node formats
 * titles. Number prefixes come from the NumberingContext's current state, so callers must advance
 * that context to the right element before each add call.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.syntax.interactive.OutlineType;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class OutlineNode {
   /**
    * Null on child nodes built by the private constructor.
    */
   private Chapter chapter;
   private Theme theme;
   private NumberingContext numbering;
   final String chapterId;
   final String title;
   final OutlineType type;
   final List<OutlineNode> headings = new ArrayList<>();
   final List<OutlineNode> figures = new ArrayList<>();
   final List<OutlineNode> tables = new ArrayList<>();
   final List<OutlineNode> codes = new ArrayList<>();

   OutlineNode(Chapter chapter, Chapter lastChapter, Theme theme, NumberingContext numbering) {
      this.chapter = chapter;
      this.theme = theme;
      this.numbering = numbering;
      this.chapterId = chapter.getId();
      String t = chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD);
      if (chapter.isPart()) {
         t = this.formatTitle(t, StyleType.PART_TITLE);
         this.type = OutlineType.PART;
      } else if (chapter.isAppendix()) {
         t = this.formatTitle(t, StyleType.APPENDIX_TITLE);
         // An appendix counts as inside a part only when lastChapter, which may be null, is an
         // appendix part.
         this.type = lastChapter != null && lastChapter.isAppendixPart()
            ? OutlineType.APPENDIX_IN_PART
            : OutlineType.APPENDIX;
      } else if (chapter.isMain()) {
         t = this.formatTitle(t, StyleType.CHAPTER_TITLE);
         this.type = chapter.isAlwaysTop() ? OutlineType.CHAPTER_ALWAYS_TOP : OutlineType.CHAPTER;
      } else {
         // Front and back matter titles get no number prefix.
         this.type = chapter.isFrontMatter() ? OutlineType.FRONT_MATTER : OutlineType.BACK_MATTER;
      }

      // The MD conversion runs after any number span was prefixed, so the span passes through it
      // too.
      this.title = TextMode.MD.get(t);
   }

   private OutlineNode(String chapterId, String title, OutlineType type) {
      this.chapterId = chapterId;
      this.title = title;
      this.type = type;
   }

   public final Chapter getChapter() {
      return this.chapter;
   }

   final void addHeading(ChapterElement element) {
      // The element's type, uppercased, must equal an OutlineType constant or valueOf throws
      // IllegalArgumentException.
      OutlineType t = OutlineType.valueOf(element.getType().toUpperCase());
      this.headings
         .add(new OutlineNode(element.getId(), this.getTitle(element.getContent(), element.getStyleType(), element), t));
   }

   final void addFigure(ChapterElement element) {
      // Figures with omit_caption set, or with no caption value, get no entry.
      if (!element.getConfigBoolean("omit_caption", false)) {
         String caption = element.getConfigString("caption", null);
         if (caption != null) {
            this.figures.add(new OutlineNode(element.getId(), this.getTitle(caption, StyleType.IMAGE_CAPTION, element), OutlineType.FIGURE));
         }
      }
   }

   final void addTable(ChapterElement element) {
      if (!element.getConfigBoolean("omit_caption", false)) {
         String html = element.getContent();
         if (!StringUtils.isBlank(html)) {
            String caption = null;
            // Example: "<table><caption> Sales </caption>…" yields "Sales"; "<caption></caption>"
            // has end equal to start plus the tag length and is skipped.
            int start = html.indexOf("<caption>");
            if (start != -1) {
               int end = html.indexOf("</caption>");
               if (end > start + "<caption>".length()) {
                  caption = html.substring(start + "<caption>".length(), end).trim();
               }
            }

            if (StringUtils.isNotBlank(caption)) {
               this.tables.add(new OutlineNode(element.getId(), this.getTitle(caption, StyleType.TABLE_CAPTION, element), OutlineType.TABLE));
            }
         }
      }
   }

   final void addCode(ChapterElement element) {
      // Only a null text is skipped; blank code text still gets an entry.
      String code = ChapterElementHelper.getElementText(element);
      if (code != null) {
         this.codes.add(new OutlineNode(element.getId(), this.getTitle(code, StyleType.CODE_CAPTION, element), OutlineType.CODE));
      }
   }

   /**
    * Numbers child entries only in chapters that are not front matter, not parts, and either
    * appendices or not back matter, and only when the element itself is not excluded from
    * numbering.
    */
   private String getTitle(String title, StyleType styleType, ChapterElement element) {
      return !this.chapter.isFrontMatter()
            && !this.chapter.isPart()
            && (this.chapter.isAppendix() || !this.chapter.isBackMatter())
            && !element.isExcludedFromNumbering()
         ? this.formatTitle(title, styleType)
         : title;
   }

   private String formatTitle(String title, StyleType styleType) {
      if (title != null) {
         title = PdfUtils.stripMarkSpans(title);
      }

      String name = null;
      if (styleType == StyleType.PART_TITLE) {
         name = "toc_part_n";
      } else if (styleType == StyleType.CHAPTER_TITLE) {
         name = "toc_chapter_n";
      } else if (styleType == StyleType.APPENDIX_TITLE) {
         name = "toc_appendix_n";
      } else if (styleType == StyleType.HEADING1) {
         name = "toc_heading1_n";
      } else if (styleType == StyleType.HEADING2) {
         name = "toc_heading2_n";
      } else if (styleType == StyleType.HEADING3) {
         name = "toc_heading3_n";
      } else if (styleType == StyleType.HEADING4) {
         name = "toc_heading4_n";
      } else if (styleType == StyleType.HEADING5) {
         name = "toc_heading5_n";
      } else if (styleType == StyleType.IMAGE_CAPTION
         || styleType == StyleType.TABLE_CAPTION
         || styleType == StyleType.CODE_CAPTION) {
         // All three caption kinds share the heading1 number class.
         name = "toc_heading1_n";
      }

      // Other style types return the title with no number.
      if (name == null) {
         return title;
      } else {
         // Example: number "2.1" and title "Setup" under HEADING2 give <span
         // class="toc_heading2_n">2.1</span>Setup; a blank number leaves the title alone.
         String number = new SectionNumber(this.theme.getStyleByType(styleType)).formatNumber(this.numbering);
         return StringUtils.isBlank(number)
            ? title
            : "<span class=\"" + name + "\">" + number + "</span>" + title;
      }
   }
}
