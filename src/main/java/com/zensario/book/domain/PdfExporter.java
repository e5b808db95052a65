/*
 * Renders a Book, or a single chapter of it, to PDF. export resolves the theme and chapter list
 * through a BookExporter and, for a single chapter, first replays the numbering of the chapters
 * before it. writeDocument then builds the document, renders each chapter in order and saves it to
 * the stream. Each chapter is walked twice: once to advance section numbers only to measure their
 * widths into a StyleCache, and once to emit page-start, outline and content components. Numbering
 * state lives in the NumberingContext returned by currentContext(). getProgress may be polled
 * during rendering.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.TextReplacer;
import com.zensario.book.domain.layout.PageLayoutXmlReader;
import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.PdfWriter;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.OptionalFloat;
import com.zensario.pdf.component.PageBreakElement;
import com.zensario.pdf.component.PageStartElement;
import com.zensario.pdf.component.block.BlockContainer;
import com.zensario.pdf.component.header.DesignPageElement;
import com.zensario.pdf.component.text.OutlineEntry;
import com.zensario.pdf.component.text.StyledParagraph;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleCache;
import com.zensario.pdf.syntax.document.PageType;
import com.zensario.pdf.syntax.interactive.OutlineType;
import com.zensario.theme.PropertyType;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.BookExporter;
import com.zensario.theme.numbering.ErrorReport;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;

import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public final class PdfExporter {
   // total number of chapter elements to render, used for progress
   private final AtomicInteger elementCount;
   private PdfDocumentBuilder document;
   private List<Chapter> chapters;
   private BookHolder bookHolder;
   private Book book;
   private Theme theme;
   private String tag;
   private List<ErrorReport> numberings;
   /**
    * The first non-front-matter chapter after leading front matter; stays null when the list
    * starts with body content.
    */
   private Chapter firstBodyChapter;
   /**
    * Created lazily by getTocBuilder.
    */
   private ChapterComponentFactory tocBuilder;
   /**
    * Set by markFinished; makes getProgress report 100.
    */
   private boolean finished;
   // set while the outline entries belong to an appendix part
   private boolean inAppendixPart = false;

   public PdfExporter() {
      // Starting at Integer.MAX_VALUE keeps the ratio in getProgress at 0 until initDocument
      // stores the real count.
      this.elementCount = new AtomicInteger(Integer.MAX_VALUE);
   }

   public final void export(OutputStream output, Book book, ContextInitializer context) {
      this.export(output, book, null, null, context);
   }

   public final void export(
      OutputStream output, Book book, Chapter chapter, String tag, ContextInitializer context
   ) {
      // Any Throwable, checked ones included, is rethrown unchanged through sneakyThrow rather
      // than wrapped.
      try {
         this.book = book;
         this.bookHolder = new BookHolder(book, ExportType.PDF);

         // The BookExporter must run first, because the theme and chapter list are read from
         // bookHolder after export(). It stays open until the PDF has been saved.
         try (BookExporter exporter = new BookExporter(this.bookHolder, context)) {
            exporter.export();
            this.theme = this.bookHolder.getTheme();
            this.tag = tag == null ? "" : tag;
            if (chapter == null) {
               this.chapters = this.bookHolder.getChapters();
            } else {
               this.chapters = new ArrayList<>();
               this.chapters.add(chapter);
            }

            // Only a single-chapter export replays earlier chapters, so its numbers match its
            // position in the full book.
            if (chapter != null) {
               this.prepareNumbering(chapter);
            }

            // A single non-title chapter supplies the document title; otherwise the book's title
            // is used.
            this.writeDocument(
               output, chapter != null && chapter.getType() != ChapterType.TITLE ? chapter.resolveTitle(TextMode.HTML) : book.formatTitle(TextMode.HTML)
            );
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   private void writeDocument(OutputStream output, String title) {
      NumberingContext numbering = NumberingContext.currentContext();

      try {
         this.initDocument(title);
         // Replaces the formatted PDF title set in initDocument with the book's plain title.
         this.document.setTitle(this.book.getPlainTitle());

         for (Chapter chapter : this.chapters) {
            // The context is pointed at each chapter before it renders, so numbers and error
            // reports are tied to that chapter.
            numbering.setChapter(chapter);
            numbering.setChapterId(chapter.getId());
            this.renderChapter(chapter);
         }

         this.document.save(new PdfWriter(output));
      } finally {
         // Runs even if rendering or saving fails, so the numbering errors gathered so far remain
         // available through getNumberings.
         this.numberings = numbering.getErrors();
      }
   }

   /**
    * Advances the numbering counters over every chapter before the target, as a full export would.
    * Part, main and appendix chapters each advance their own title counter. A chapter that is
    * renumbered resets the chapter counter. The target only applies that reset
    * and then stops. If no chapter id matches, the whole book is replayed.
    */
   private void prepareNumbering(Chapter chapter) {
      NumberingContext numbering = NumberingContext.currentContext();
      // Starts from a clean chapter-level state before replaying the counters.
      numbering.resetFromChapterTitle();

      for (Chapter ch : this.bookHolder.getChapters()) {
         if (!ch.getId().equals(chapter.getId())) {
            if (ch.isRenumbered()) {
               numbering.resetChapterCounter();
            }

            if (ch.isPart()) {
               numbering.nextNumber(StyleType.PART_TITLE);
            } else if (ch.isMain()) {
               numbering.nextNumber(StyleType.CHAPTER_TITLE);
            } else if (ch.isAppendix()) {
               numbering.nextNumber(StyleType.APPENDIX_TITLE);
            }
         } else {
            if (ch.isRenumbered()) {
               numbering.resetChapterCounter();
            }
            break;
         }
      }
   }

   private void initDocument(String title) {
      this.document = createDocument(title);
      this.document.setTitle(this.book.formatTitle(TextMode.PDF_TITLE));
      this.document.setTableFootnote(this.theme.getStyleByType(StyleType.FOOTNOTE).getProperty(PropertyType.TABLE_FOOTNOTE));
      this.document.setReplacer(buildReplacer(this.document, this.book));
      // Sums the element counts over the chapters to export, which is the denominator of the
      // progress ratio.
      int count = 0;

      for (Chapter chapter : this.chapters) {
         List<ChapterElement> elements = this.bookHolder.getChapterElements(chapter);
         count += elements.size();
      }

      this.elementCount.set(count);

      // Example: chapters [front, front, main] set firstBodyChapter to main. [main, …] leaves it
      // null because the loop stops at index 0, and all-front-matter lists also leave it null.
      for (int i = 0; i < this.chapters.size(); i++) {
         Chapter chapter = this.chapters.get(i);
         if (i == 0 && !chapter.isFrontMatter()) {
            break;
         }

         if (!chapter.isFrontMatter()) {
            this.firstBodyChapter = chapter;
            break;
         }
      }
   }

   private PdfDocumentBuilder createDocument(String title) {
      PdfDocumentBuilder document;
      PdfPageLayout pageLayout = this.book.getPageLayout();
      // Without a page layout, the builder's default page is used.
      if (pageLayout != null) {
         document = new PdfDocumentBuilder(PdfUtils.createPage(pageLayout));
      } else {
         document = new PdfDocumentBuilder();
      }

      document.layoutContent();
      document.flushWriter();
      document.setMetadata(
         title,
         this.book.getSubtitle(),
         this.book.getEdition(),
         this.book.getAuthor(),
         this.book.getSubject(),
         this.book.getKeywords()
      );
      // A StyleCache built from the book's PDF theme is added before any chapter content.
      document.addElement(StyleCache.create(document, this.book.getPdfTheme()));
      return document;
   }

   private TextReplacer buildReplacer(PdfDocumentBuilder document, Book book) {
      TextReplacer replacer = new TextReplacer();
      // Document fields are escaped for angle brackets before becoming replacement values; the tag
      // is inserted as given.
      replacer.addParameter("title", PdfUtils.escapeAngleBrackets(document.formatTitle(TextMode.PDF_TITLE)), true);
      replacer.addParameter("author", PdfUtils.escapeAngleBrackets(document.getCreator()), true);
      replacer.addParameter("subtitle", PdfUtils.escapeAngleBrackets(document.getAuthor()), true);
      replacer.addParameter("edition", PdfUtils.escapeAngleBrackets(document.getSubject()), true);
      replacer.addParameter("tag", this.tag, true);
      // Date and time come from the content stream's calendar in English locale: a four-digit year
      // and two-digit month, day, 24-hour hour and minute, so 9 a.m. gives hour "09".
      Calendar calendar = document.getContentStream().getCalendar();
      replacer.addParameter("year", String.format(Locale.ENGLISH, "%1$tY", calendar), true);
      replacer.addParameter("month", String.format(Locale.ENGLISH, "%1$tm", calendar), true);
      replacer.addParameter("day", String.format(Locale.ENGLISH, "%1$td", calendar), true);
      replacer.addParameter("hour", String.format(Locale.ENGLISH, "%1$tH", calendar), true);
      replacer.addParameter("minute", String.format(Locale.ENGLISH, "%1$tM", calendar), true);
      // The book's own parameters are loaded after these built-in ones.
      replacer.loadParameters(book.getParameters());
      return replacer;
   }

   /**
    * Without this call getProgress tops out at 99, which is 20 plus 79.
    */
   public final void markFinished() {
      this.finished = true;
   }

   private void renderChapter(Chapter chapter) {
      try {
         // A fresh cache per chapter holds the number widths measured in the pass below.
         StyleCache styleCache = StyleCache.create(this.document, this.theme);
         NumberingContext numberingContext = NumberingContext.currentContext();
         numberingContext.setPdf();
         // A renumbered chapter restarts the chapter counter before either pass.
         if (chapter.isRenumbered()) {
            numberingContext.resetChapterCounter();
         }

         numberingContext.resetFromChapterTitle();
         List<ChapterElement> chapterElements = this.bookHolder.getChapterElements(chapter);

         // This first pass formats and advances every heading, image, table and code number only
         // to measure it. Each width is passed to the matching _n style, so its number area can be
         // sized for all numbers in the chapter. Headings excluded from numbering are not
         // measured.
         for (ChapterElement element : chapterElements) {
            if (element.isHeading()) {
               if (!element.isExcludedFromNumbering()) {
                  String hTag = element.getType();
                  SectionNumber sectionNumber = new SectionNumber(this.theme.getStyle(hTag));
                  String numbering = sectionNumber.formatAndAdvance();
                  ComputedStyle style = styleCache.getStyle(hTag + "_n");
                  style.expandNumberingWidth(style.measureText(numbering));
               }
            } else if (element.isImage()) {
               SectionNumber sectionNumber = new SectionNumber(this.theme.getStyleByType(StyleType.IMAGE_CAPTION));
               String numbering = sectionNumber.formatAndAdvance();
               ComputedStyle style = styleCache.getStyle(StyleType.IMAGE_CAPTION_N.toString().toLowerCase());
               style.expandNumberingWidth(style.measureText(numbering));
            } else if (element.isTable()) {
               SectionNumber sectionNumber = new SectionNumber(this.theme.getStyleByType(StyleType.TABLE_CAPTION));
               String numbering = sectionNumber.formatAndAdvance();
               ComputedStyle style = styleCache.getStyle(StyleType.TABLE_CAPTION_N.toString().toLowerCase());
               style.expandNumberingWidth(style.measureText(numbering));
            } else if (element.isCode()) {
               SectionNumber sectionNumber = new SectionNumber(this.theme.getStyleByType(StyleType.CODE_CAPTION));
               String numbering = sectionNumber.formatAndAdvance();
               ComputedStyle style = styleCache.getStyle(StyleType.CODE_CAPTION_N.toString().toLowerCase());
               style.expandNumberingWidth(style.measureText(numbering));
            }
         }

         // The cache is added only after all widths have been expanded.
         this.document.addElement(styleCache);
         // Resets the counters again, so the second pass numbers elements from the same start the
         // measuring pass used.
         numberingContext.resetFromChapterTitle();
         ChapterType chapterType = chapter.getType();
         // Title chapters get no page-start or outline-entry component. They are added to the
         // renderer's outline directly, under the document's plain title, as CHAPTER.
         if (chapterType != ChapterType.TITLE) {
            PageType pageType = pageTypeOf(chapter, chapterType);
            this.document.addComponent(new PageStartElement(pageType, this.book.getConfigBoolean("start_chapter_in_odd", true)));
            this.document.addComponent(this.buildOutlineEntry(chapter, this.theme));
            // A page break follows the first body chapter's outline entry, unless page numbers run
            // continuously through the book.
            if (this.firstBodyChapter != null && this.firstBodyChapter == chapter && !this.book.isContinuousPageNumbers()) {
               this.document.addComponent(new PageBreakElement());
            }
         } else {
            this.document.getRenderer().addOutline(chapter.getId(), this.document.formatTitle(TextMode.PLAIN_TITLE), OutlineType.CHAPTER);
         }

         // True after a step element: the following non-step components are hung until a heading
         // or an ignore_step_indent element resets it. Example: step, paragraph, paragraph,
         // heading hangs both paragraphs but not the heading.
         boolean afterStep = false;

         for (int i = 0; i < chapterElements.size(); i++) {
            ChapterElement chapterElement = chapterElements.get(i);
            StyleType styleType = chapterElement.getStyleType();
            // A page-break element only closes any open ordered list. BOX_END elements are skipped
            // here because buildBox consumes the box up to its end.
            if (styleType == StyleType.PAGE_BREAK) {
               this.document.endOrderedList();
            } else if (styleType != StyleType.BOX_END) {
               if (styleType == StyleType.BOX_START) {
                  ChapterBox box = ChapterBox.collectFrom(chapterElements, i);
                  this.document.addComponent(buildBox(chapter, this.theme, styleCache, box));
                  // Jumps to the box's end index; the loop's increment then resumes after it.
                  i = box.getEndIndex();
               } else if (styleType == StyleType.TOC) {
                  // A blank toc_level gives -1 and "CHAPTER_TITLE" gives 0. Otherwise "HEADING" is
                  // removed and the rest parsed, so "HEADING2" gives 2, and a non-numeric rest
                  // throws NumberFormatException.
                  int level = -1;
                  String levelValue = chapterElement.getConfigString("toc_level", null);
                  if (StringUtils.isNotBlank(levelValue)) {
                     if (levelValue.equals("CHAPTER_TITLE")) {
                        level = 0;
                     } else {
                        level = Integer.parseInt(levelValue.replace("HEADING", ""));
                     }
                  }

                  this.document.addComponent(this.getTocBuilder().toc(chapter, level));
               } else if (styleType == StyleType.LIST_OF_FIGURES) {
                  this.document.addComponent(this.getTocBuilder().listOfFigures(chapter));
               } else if (styleType == StyleType.LIST_OF_TABLES) {
                  this.document.addComponent(this.getTocBuilder().listOfTables(chapter));
               } else if (styleType == StyleType.LIST_OF_CODES) {
                  this.document.addComponent(this.getTocBuilder().listOfCodes(chapter));
               } else if (styleType == StyleType.LAYOUT_PAGE) {
                  // Requires the book to have a page layout; the element's layout_page value
                  // selects its items and background color.
                  String layoutId = chapterElement.getConfigString("layout_page", null);
                  DesignPageElement designPageElement = new DesignPageElement(
                     this.document,
                     this.book.getPageLayout().getItemsByType(layoutId),
                     this.book.getPageLayout().getBackgroundColor(layoutId)
                  );
                  designPageElement.setName(chapterElement.getId());
                  this.document.addComponent(designPageElement);
               } else if (styleType == StyleType.SINGLE_DESIGN_PAGE) {
                  DesignPageElement designPageElement = this.createDesignPage(chapterElement);
                  designPageElement.setName(chapterElement.getId());
                  this.document.addComponent(designPageElement);
               } else {
                  // Cleared before the step check, so a heading that is itself a step still starts
                  // a new hanging run.
                  if (chapterElement.isHeading() || "true".equals(chapterElement.getConfigString("ignore_step_indent", null))) {
                     afterStep = false;
                  }

                  boolean indented = chapterElement.isIndent();
                  List<ContentComponent> components = chapterElement.toPdfComponents(chapter, this.theme, styleCache);
                  // With element styles supported, a configured css_margin_top becomes the space
                  // before the element's first component only.
                  if (Preference.SUPPORT_ELEMENT_STYLE.isTrue()
                     && chapterElement.getStyleType().isSupportElementStyle()
                     && !components.isEmpty()) {
                     ContentComponent first = components.get(0);
                     first.setSpaceBefore(cssMarginTop(chapterElement));
                  }

                  for (ContentComponent component : components) {
                     component.setName(chapterElement.getId());
                     if (indented) {
                        component.setIndented();
                     }

                     // The step itself is never hung; only non-step components after it are.
                     if (!chapterElement.isStep() && afterStep) {
                        component.setHanging();
                     }

                     this.document.addComponent(component);
                  }

                  if (chapterElement.isStep()) {
                     afterStep = true;
                  }
               }
            }
         }

         // Emits whatever the builder still holds for this chapter before the next one starts.
         this.document.flushPending();
      } catch (Throwable e) {
         // Wraps any failure with the chapter's title as the message, so the failing chapter is
         // named.
         throw new RuntimeException(chapter.resolveTitle(TextMode.HTML_MD), e);
      }
   }

   private BlockContainer buildBox(
      Chapter chapter, Theme theme, StyleCache styleCache, ChapterBox box
   ) {
      List<ContentComponent> components = new ArrayList<>();
      // A non-blank label becomes a leading paragraph styled "r_" plus the lowercased BOX_LABEL
      // name.
      if (StringUtils.isNotBlank(box.getLabel())) {
         components.add(new StyledParagraph(box.getLabel(), "r_" + StyleType.BOX_LABEL.toString().toLowerCase()));
      }

      // Unlike renderChapter, box content gets indentation and margin but no step hanging.
      for (ChapterElement chapterElement : box.getBody()) {
         boolean indented = chapterElement.isIndent();
         List<ContentComponent> items = chapterElement.toPdfComponents(chapter, theme, styleCache);
         if (Preference.SUPPORT_ELEMENT_STYLE.isTrue()
            && chapterElement.getStyleType().isSupportElementStyle()
            && !items.isEmpty()) {
            ContentComponent first = items.get(0);
            first.setSpaceBefore(cssMarginTop(chapterElement));
         }

         for (ContentComponent component : items) {
            component.setName(chapterElement.getId());
            if (indented) {
               component.setIndented();
            }

            components.add(component);
         }
      }

      BlockContainer container = new BlockContainer(
         ChapterBox.getStyleName(), components.toArray(new ContentComponent[0])
      );
      // The container takes the id of the box's opening element.
      container.setName(box.getHead().getId());
      return container;
   }

   private DesignPageElement createDesignPage(ChapterElement cp) {
      // With no inline XML, the page is built from the element itself; otherwise the content is
      // read as a page layout and its single_design_page background is used.
      if (StringUtils.isBlank(cp.getContent())) {
         return new DesignPageElement(this.document, cp);
      } else {
         Reader reader = new StringReader(cp.getContent());
         PageLayoutXmlReader plr = new PageLayoutXmlReader();
         PdfPageLayout layout = plr.read(reader);
         return new DesignPageElement(
            this.document, layout.getItems(), layout.getBackgroundColor("single_design_page")
         );
      }
   }

   private static PageType pageTypeOf(Chapter chapter, ChapterType chapterType) {
      PageType pageType;
      // Type checks come before the front and back matter checks, so a part or an appendix gets
      // its own first-page type.
      if (chapterType == ChapterType.PART) {
         pageType = PageType.PART_FIRST_PAGE;
      } else if (chapterType == ChapterType.APPENDIX) {
         pageType = PageType.APPENDIX_FIRST_PAGE;
      } else if (chapter.isFrontMatter()) {
         pageType = PageType.FRONT_MATTER_FIRST_PAGE;
      } else if (chapter.isBackMatter()) {
         pageType = PageType.BACK_MATTER_FIRST_PAGE;
      } else {
         pageType = PageType.CHAPTER_FIRST_PAGE;
      }

      return pageType;
   }

   private static OptionalFloat cssMarginTop(ChapterElement element) {
      String cssMarginTop = element.getConfigString("css_margin_top", null);
      OptionalFloat margin;
      // Returns null when no css_margin_top is set. A non-numeric value throws
      // NumberFormatException from Float.parseFloat.
      if (cssMarginTop == null) {
         margin = null;
      } else {
         margin = new OptionalFloat();
         margin.setValue(Float.parseFloat(cssMarginTop));
      }

      return margin;
   }

   private ChapterComponentFactory getTocBuilder() {
      if (this.tocBuilder == null) {
         this.tocBuilder = new ChapterComponentFactory(this.bookHolder, this.theme);
      }

      return this.tocBuilder;
   }

   private OutlineEntry buildOutlineEntry(Chapter chapter, Theme theme) {
      OutlineType type;
      String title;
      if (chapter.isPart()) {
         type = OutlineType.PART;
         // A part decides for the appendices after it whether they belong to an appendix part. An
         // always-top chapter or back matter clears the flag.
         this.inAppendixPart = chapter.isAppendixPart();
         // The prefix is the current part number as formatted by the theme's PART_TITLE style.
         title = new SectionNumber(theme.getStyleByType(StyleType.PART_TITLE)).formatNumber() + pdfTitle(chapter);
      } else if (chapter.isAppendix()) {
         type = this.inAppendixPart ? OutlineType.APPENDIX_IN_PART : OutlineType.APPENDIX;
         title = new SectionNumber(theme.getStyleByType(StyleType.APPENDIX_TITLE)).formatNumber() + pdfTitle(chapter);
      } else if (chapter.isMain()) {
         type = chapter.isAlwaysTop() ? OutlineType.CHAPTER_ALWAYS_TOP : OutlineType.CHAPTER;
         title = new SectionNumber(theme.getStyleByType(StyleType.CHAPTER_TITLE)).formatNumber() + pdfTitle(chapter);
         if (chapter.isAlwaysTop()) {
            this.inAppendixPart = false;
         }
      } else {
         // Chapters that are neither part, appendix nor main, and not back matter, such as front
         // matter, are entered as CHAPTER without a number.
         type = chapter.isBackMatter() ? OutlineType.BACK_MATTER : OutlineType.CHAPTER;
         title = pdfTitle(chapter);
         if (chapter.isBackMatter()) {
            this.inAppendixPart = false;
         }
      }

      return new OutlineEntry(
         chapter.getId(), title, type, chapter.resolveSubtitle(TextMode.HTML), chapter.resolveAuthor(TextMode.HTML)
      );
   }

   private static String pdfTitle(Chapter chapter) {
      return TextMode.PDF_TITLE.get(chapter.resolveTitle(TextMode.HTML));
   }

   public final int getProgress() {
      if (this.finished) {
         return 100;
      } else {
         // The first 20 points come from components added against the total element count, and up
         // to 79 come from the content stream. Example: 50 components of 200 elements give
         // 20*50/200 = 5; with stream progress 30 the result is 35.
         return this.document == null
            ? 0
            : Math.min(20, 20 * this.document.getComponentCount() / Math.max(1, this.elementCount.get()))
               + Math.min(79, this.document.getContentStream().getProgress());
      }
   }

   public final boolean hasNumberings() {
      return this.numberings != null && !this.numberings.isEmpty();
   }

   public final void addNumbering(ErrorReport numbering) {
      // The list is created on first use, so hasNumberings is false until an entry exists.
      if (this.numberings == null) {
         this.numberings = new ArrayList<>();
      }

      this.numberings.add(numbering);
   }

   public final List<ErrorReport> getNumberings() {
      return this.numberings;
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable propagates as is. The
      // return type only lets callers write throw sneakyThrow(e).
      throw (T) thrown;
   }
}
