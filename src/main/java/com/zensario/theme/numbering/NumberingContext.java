/*
 * Holds the per-thread numbering state for a rendering run: a counter per style type with its last
 * formatted string, footnote entries, error reports, temporary files, and the current book,
 * chapter and output flags. openContext binds one instance to a ThreadLocal so that currentContext
 * and the static helpers in SectionNumber share it. closeContext or close should follow, to delete
 * the temp files and drop the thread binding. nextNumber advances one counter and zeroes the
 * levels nested under it through resetLowerCounters. setCounter drops a heading's formatted string
 * when it is zeroed, so placeholders for that heading fall back to "0".
 */
package com.zensario.theme.numbering;

import com.zensario.ErrorType;
import com.zensario.book.breadcrumb.Breadcrumb;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.Footnote;
import com.zensario.book.domain.navigation.NavigationIndex;
import com.zensario.pdf.element.StyleSpacing;
import com.zensario.theme.IndentType;
import com.zensario.theme.PropertyType;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.util.FileOps;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class NumberingContext implements Closeable {

  private static final Logger LOG = Logger.getLogger(NumberingContext.class.getName());

  /**
   * Binding per thread, so contexts on different threads never share counters, entries or errors.
   */
  private static final ThreadLocal<NumberingContext> CURRENT = new ThreadLocal<>();

  public static boolean isActive() {
    return CURRENT.get() != null;
  }

  /**
   * Never returns null: when nothing is bound it creates and binds a fresh context with no theme
   * and no locale.
   */
  public static NumberingContext currentContext() {
    return openContext(null, null);
  }

  public static NumberingContext openContext(Theme theme) {
    return openContext(null, theme);
  }

  /**
   * Only the first call on a thread builds a context and applies the theme's locale. Later calls
   * return the bound instance unchanged, except that a theme that ignores numbering in cross
   * references still sets themeFlagged, which nothing here clears.
   */
  public static NumberingContext openContext(ContextInitializer contextInitializer, Theme theme) {
    NumberingContext context = CURRENT.get();
    if (context == null) {
      context = new NumberingContext();
      if (theme != null) {
        if (theme.ignoresNumberingInCrossReference()) {
          context.themeFlagged = true;
        }
        Locale locale = theme.getLocale();
        context.setLocale(locale);
      }
      // Bound before the initializer runs, so code reached from apply that calls currentContext
      // gets this instance instead of creating a second one.
      CURRENT.set(context);
      if (contextInitializer != null) {
        contextInitializer.apply(context);
      }
      LOG.finer("numbering_context_created");
    }
    else if (theme != null && theme.ignoresNumberingInCrossReference()) {
      context.themeFlagged = true;
    }
    return context;
  }

  /**
   * Does nothing when nothing is bound. Otherwise it deletes every registered temp file and
   * unbinds, so the next currentContext on this thread starts with empty counters.
   */
  public static void closeContext() {
    NumberingContext context = CURRENT.get();
    if (context == null) {
      return;
    }
    for (File tempFile: context.tempFiles) {
      FileOps.deleteFile(tempFile);
    }
    CURRENT.remove();
    LOG.finer("numbering_context_removed");
  }

  /**
   * Builds a context that is not stored in the ThreadLocal, with each listed counter at 1 and
   * formatted as upper roman for parts, upper alpha for appendices and decimal for the rest.
   */
  public static NumberingContext createDefaultContext() {
    NumberingContext ctx = new NumberingContext();
    ctx.nextNumber(StyleType.PART_TITLE);
    ctx.setFormattedNumber(StyleType.PART_TITLE, NumberStyle.UPPER_ROMAN.format(ctx.getCounter(StyleType.PART_TITLE)));
    ctx.nextNumber(StyleType.APPENDIX_TITLE);
    ctx.setFormattedNumber(StyleType.APPENDIX_TITLE, NumberStyle.UPPER_ALPHA.format(ctx.getCounter(StyleType.APPENDIX_TITLE)));
    // Order matters here. Each nextNumber zeroes the levels below it, and setCounter then drops
    // their formatted strings, so a heading listed before its parent would end at 0 with no
    // string.
    StyleType[] styleTypes = new StyleType[] {
        StyleType.CHAPTER_TITLE, StyleType.HEADING1, StyleType.HEADING2,
        StyleType.HEADING3, StyleType.HEADING4, StyleType.HEADING5,
        StyleType.IMAGE_CAPTION, StyleType.TABLE_CAPTION,
        StyleType.CODE_CAPTION, StyleType.FOOTNOTE_ITEM
    };
    for (StyleType styleType: styleTypes) {
      ctx.nextNumber(styleType);
      ctx.setFormattedNumber(styleType, NumberStyle.DECIMAL.format(ctx.getCounter(styleType)));
    }
    return ctx;
  }

  /**
   * A counter is created at 0 on the first nextNumber or setCounter for its type; getCounter reads
   * a missing counter as 0 without creating it.
   */
  private final Map<StyleType, AtomicInteger> counters = new HashMap<>();
  /**
   * Last string formatted for each type; SectionNumber reads these to fill ${chapter_n}, ${h1_n}
   * and similar placeholders.
   */
  private final Map<StyleType, String> formattedNumbers = new HashMap<>();

  /**
   * Running id shared by main and nested entries; only clearEntries resets it.
   */
  private int entryCount = 0;
  private final List<Footnote> entries = new ArrayList<>();
  private final List<Footnote> nestedEntries = new ArrayList<>();
  private boolean nestedMode;

  private final List<ErrorReport> errors = new ArrayList<>();

  /**
   * Stamped into every ErrorReport made by addError; both setChapter and setChapterId update it.
   */
  private String chapterId;
  private String sourceName;

  /**
   * Files deleted by close or closeContext.
   */
  private final List<File> tempFiles = new ArrayList<>();

  private Locale locale;
  private Book book;
  private Chapter chapter;
  private NavigationIndex navigation;
  private boolean pdfOutput;
  private boolean epubOutput;
  private boolean htmlOutput;
  private boolean wordOutput;
  private WritingMode writingMode = WritingMode.NORMAL;
  private StyleSpacing pdfCounters;
  private Breadcrumb renderer;
  private ViewerLinkBase numberingState;
  private IndentType indentType;
  private boolean themeFlagged;

  public final void setChapterId(String id) {
    this.chapterId = id;
  }

  public final String getSourceName() {
    return sourceName;
  }

  public final void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  /**
   * HTML is not counted here: with only setHtml called this returns false.
   */
  public final boolean hasOutputFormat() {
    return epubOutput || pdfOutput || wordOutput;
  }

  public final boolean isEpub() {
    return epubOutput;
  }

  public final void setEpub() {
    this.epubOutput = true;
  }

  public final boolean isHtml() {
    return htmlOutput;
  }

  public final void setHtml() {
    this.htmlOutput = true;
  }

  public final boolean isPdf() {
    return pdfOutput;
  }

  public final void setPdf() {
    this.pdfOutput = true;
  }

  public final boolean isWord() {
    return wordOutput;
  }

  public final void setWord() {
    this.wordOutput = true;
  }

  public final Locale getLocale() {
    return locale;
  }

  public final void setLocale(Locale locale) {
    this.locale = locale;
  }

  public final Book getBook() {
    return book;
  }

  /**
   * The book's locale replaces any locale taken from the theme in openContext; book must not be
   * null.
   */
  public final void setBook(Book book) {
    this.book = book;
    this.locale = book.getLocale();
  }

  public final Chapter getChapter() {
    return chapter;
  }

  /**
   * A null chapter clears the chapter but keeps the previous chapterId, so later errors still
   * carry that id.
   */
  public final void setChapter(Chapter chapter) {
    this.chapter = chapter;
    if (chapter != null) {
      this.chapterId = chapter.getId();
    }
  }

  public final NavigationIndex getNavigation() {
    return navigation;
  }

  public final void setNavigation(NavigationIndex navigation) {
    this.navigation = navigation;
  }

  /**
   * Created on the first request and kept for the life of the context.
   */
  public final ViewerLinkBase getNumberingState() {
    if (numberingState == null) {
      numberingState = new ViewerLinkBase();
    }
    return numberingState;
  }

  /**
   * Lower levels are zeroed before this counter is incremented. For example, nextNumber(HEADING2)
   * with HEADING2 at 3 returns 4 and leaves HEADING3, HEADING4, HEADING5 and STEP1 at 0.
   */
  public final int nextNumber(StyleType styleType) {
    AtomicInteger counter = counters.computeIfAbsent(styleType, type -> new AtomicInteger(0));
    resetLowerCounters(styleType);
    return counter.incrementAndGet();
  }

  /**
   * A missing counter yields 0 and is not created; an existing counter is decremented with no
   * floor, so it can drop below 0.
   */
  public final int decrementNumber(StyleType styleType) {
    AtomicInteger counter = counters.get(styleType);
    return counter == null ? 0 : counter.decrementAndGet();
  }

  public final void resetFromChapterTitle() {
    resetLowerCounters(StyleType.CHAPTER_TITLE);
  }

  /**
   * Zeroes part, chapter and appendix numbering, then everything scoped to a chapter.
   */
  public final void resetTopLevelCounters() {
    setCounter(StyleType.PART_TITLE, 0);
    setCounter(StyleType.CHAPTER_TITLE, 0);
    setCounter(StyleType.APPENDIX_TITLE, 0);
    resetLowerCounters(StyleType.CHAPTER_TITLE);
  }

  /**
   * Only the levels nested under the given type are reset, never the type itself; a type named in
   * no case leaves every counter unchanged.
   */
  public final void resetLowerCounters(StyleType styleType) {
    // cases fall through so that each level also resets every level below it
    switch (styleType) {
      case PART_TITLE:
      case APPENDIX_TITLE:
      case CHAPTER_TITLE:
        setCounter(StyleType.HEADING1, 0);
        setCounter(StyleType.TABLE_CAPTION, 0);
        setCounter(StyleType.IMAGE_CAPTION, 0);
        setCounter(StyleType.CODE_CAPTION, 0);
        setCounter(StyleType.SIDEBAR_CAPTION, 0);
        setCounter(StyleType.FOOTNOTE_ITEM, 0);
        setCounter(StyleType.TABLE_FOOTNOTE_ITEM, 0);
        setCounter(StyleType.ORDERED_LIST1, 0);
        setCounter(StyleType.ORDERED_LIST2, 0);
        setCounter(StyleType.ORDERED_LIST3, 0);
        setCounter(StyleType.UNORDERED_LIST1, 0);
        setCounter(StyleType.UNORDERED_LIST2, 0);
        setCounter(StyleType.UNORDERED_LIST3, 0);
        // A new part, appendix or chapter also forgets the indent type set by setIndentType.
        indentType = null;
      case HEADING1:
        setCounter(StyleType.HEADING2, 0);
      case HEADING2:
        setCounter(StyleType.HEADING3, 0);
      case HEADING3:
        setCounter(StyleType.HEADING4, 0);
      case HEADING4:
        setCounter(StyleType.HEADING5, 0);
      case HEADING5:
        setCounter(StyleType.STEP1, 0);
    }
    // ORDERED_LIST clears all three ordered depths; a numbered ordered depth clears only the
    // deeper ones.
    switch (styleType) {
      case ORDERED_LIST:
        setCounter(StyleType.ORDERED_LIST1, 0);
      case ORDERED_LIST1:
        setCounter(StyleType.ORDERED_LIST2, 0);
      case ORDERED_LIST2:
        setCounter(StyleType.ORDERED_LIST3, 0);
    }
    // An unordered level also restarts ordered lists nested deeper than it; for example,
    // UNORDERED_LIST1 zeroes UNORDERED_LIST2 and ORDERED_LIST2.
    switch (styleType) {
      case UNORDERED_LIST1:
        setCounter(StyleType.UNORDERED_LIST2, 0);
        setCounter(StyleType.ORDERED_LIST2, 0);
      case UNORDERED_LIST2:
        setCounter(StyleType.UNORDERED_LIST3, 0);
        setCounter(StyleType.ORDERED_LIST3, 0);
    }
  }

  public final void resetChapterCounter() {
    setCounter(StyleType.CHAPTER_TITLE, 0);
  }

  public final int getCounter(StyleType styleType) {
    AtomicInteger counter = counters.get(styleType);
    return counter == null ? 0 : counter.get();
  }

  /**
   * Creates the counter if it is missing. Zeroing a type whose isHeading() is true also removes
   * its formatted string, so getFormattedNumber then returns "0".
   */
  public final void setCounter(StyleType styleType, int value) {
    AtomicInteger counter = counters.computeIfAbsent(styleType, type -> new AtomicInteger(0));
    counter.set(value);
    if (value == 0 && styleType.isHeading()) {
      formattedNumbers.remove(styleType);
    }
  }

  public final String getFormattedNumber(StyleType styleType) {
    // "0" is what placeholders receive for a type that was never formatted or has since been
    // zeroed.
    return formattedNumbers.getOrDefault(styleType, "0");
  }

  public final void setFormattedNumber(StyleType styleType, String formatted) {
    formattedNumbers.put(styleType, formatted);
  }

  /**
   * Checks the list chosen by nestedMode, the same list that getActiveEntries returns.
   */
  public final boolean hasEntries() {
    if (nestedMode) {
      return !nestedEntries.isEmpty();
    }
    return !entries.isEmpty();
  }

  public final void enableNestedMode() {
    this.nestedMode = true;
  }

  /**
   * Leaving nested mode discards the nested entries; main entries are kept.
   */
  public final void disableNestedMode() {
    this.nestedMode = false;
    this.nestedEntries.clear();
  }

  public final boolean isNestedMode() {
    return nestedMode;
  }

  /**
   * Returns the field itself, so callers see later additions.
   */
  public final List<Footnote> getActiveEntries() {
    return nestedMode ? nestedEntries : entries;
  }

  /**
   * entryCount advances in both modes, so ids stay unique across both lists while the label
   * restarts in each list. For example, after two main entries, nested mode gives ids 3 and 4
   * labelled "a" and "b". Back in main mode, the next entry is id 5 labelled "3".
   */
  public final Footnote addEntry(String name, String value) {
    entryCount++;
    // nested entries are lettered (a, b, c, ...), others numbered from 1
    String number = nestedMode ? Character.toString((char) (97 + nestedEntries.size())) : Integer.toString(1 + entries.size());
    Footnote entry = new Footnote(entryCount, name, value, number);
    if (nestedMode) {
      nestedEntries.add(entry);
    }
    else {
      entries.add(entry);
    }
    return entry;
  }

  /**
   * Leaves nestedEntries as they are; entry ids restart at 1 after this.
   */
  public final void clearEntries() {
    entries.clear();
    entryCount = 0;
  }

  public final WritingMode getWritingMode() {
    return writingMode;
  }

  public final void setWritingMode(WritingMode writingMode) {
    this.writingMode = writingMode;
  }

  public final void resetWritingMode() {
    this.writingMode = WritingMode.NORMAL;
  }

  /**
   * The chapter id and source name are captured at the moment of the call.
   */
  public final void addError(ErrorType errorType) {
    errors.add(new ErrorReport(errorType, chapterId, sourceName));
  }

  public final void addError(ErrorType errorType, String arg) {
    errors.add(new ErrorReport(errorType, chapterId, sourceName, arg));
  }

  /**
   * Returns the live list, so reports keep accumulating after it is returned.
   */
  public final List<ErrorReport> getErrors() {
    return errors;
  }

  public final void addTempFile(File tempFile) {
    tempFiles.add(tempFile);
  }

  /**
   * Built once and cached. The theme comes from the book, or from the chapter's book when no book
   * is set. With neither, or with no PDF theme, the cached spacing stays unthemed even if a book
   * is set later.
   */
  public final StyleSpacing getPdfIndents() {
    if (pdfCounters == null) {
      pdfCounters = new StyleSpacing();
      Theme theme = null;
      if (book != null || chapter != null) {
        if (book == null) {
          theme = chapter.getBook().getPdfTheme();
        }
        else {
          theme = book.getPdfTheme();
        }
      }
      if (theme != null) {
        // Each heading's SECTION_INDENT is stored before applyTheme runs.
        for (StyleType styleType : new StyleType[] {StyleType.HEADING1, StyleType.HEADING2, StyleType.HEADING3, StyleType.HEADING4, StyleType.HEADING5}) {
          pdfCounters.setSize(styleType, theme.getStyleByType(styleType).getFloatValue(PropertyType.SECTION_INDENT));
        }
        pdfCounters.applyTheme(theme);
      }
    }
    return pdfCounters;
  }

  public final Breadcrumb getRenderer() {
    return renderer;
  }

  public final void setRenderer(Breadcrumb renderer) {
    this.renderer = renderer;
  }

  public final IndentType getIndentType() {
    return indentType;
  }

  public final void setIndentType(IndentType indentType) {
    this.indentType = indentType;
  }

  public final boolean isThemeFlagged() {
    return themeFlagged;
  }

  /**
   * Only the bound context unbinds itself. An unbound one, such as a context from
   * createDefaultContext, deletes its own temp files and leaves the thread binding alone.
   */
  @Override
  public void close() {
    if (CURRENT.get() == this) {
      closeContext();
    }
    else {
      for (File tempFile: tempFiles) {
        FileOps.deleteFile(tempFile);
      }
    }
  }
}
