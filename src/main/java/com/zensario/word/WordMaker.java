/*
 * Builds a Word document for a whole book or for one chapter. export runs the book exporter,
 * prepares style and numbering state, assembles the document's XML parts in a temporary directory,
 * and zips them into a registered export file, which it returns. The writers it creates read
 * shared state back through the getters, so those return useful values only after export has
 * reached the step that sets each one. A counter from 0 to 8 tracks the steps. Numbering errors
 * from NumberingContext are kept for hasNumberings and getNumberings after the export ends.
 */
package com.zensario.word;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.epub.content.EpubZipper;
import com.zensario.pdf.PageArea;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.BookExporter;
import com.zensario.theme.numbering.ErrorReport;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;
import com.zensario.word.writer.ContentWriter;
import com.zensario.word.writer.CustomXmlWriter;
import com.zensario.word.writer.PackageWriter;
import com.zensario.word.writer.RelsWriter;
import com.zensario.word.writer.WordWriter;
import com.zensario.word.writer.body.BodyWriter;
import com.zensario.word.writer.defaults.DefaultStyles;
import com.zensario.word.writer.defaults.DefaultsWriter;
import com.zensario.word.numbering.NumberingPart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

public class WordMaker {

  private static final Logger LOGGER = Logger.getLogger(WordMaker.class.getName());

  private final BookHolder bookHolder;
  private final Chapter chapter;
  private final String exportId;
  /**
   * Counts finished export steps out of 8; getProgress turns it into a percentage.
   */
  private int progress = 0;
  /**
   * Null until addNumbering is called or an export finishes, at which point it is replaced by the
   * NumberingContext errors.
   */
  private List<ErrorReport> numberings;

  private WordWriter wordWriter;

  private NumberingPart numberingPart;

  private RelsWriter relsWriter;

  private CustomXmlWriter customXmlWriter;

  private StyleCache styleCache;

  private DefaultStyles stylesWriter;

  /**
   * Creates a maker for the given book.
   */
  public WordMaker(Book book) {
    // Exports the whole book, using the book's ID as the export ID.
    this(book, null, book.getId());
  }

  /**
   * Creates a maker for the given chapter of the book.
   */
  public WordMaker(Book book, Chapter chapter, String exportId) {
    this.bookHolder = new BookHolder(book, ExportType.WORD);
    this.chapter = chapter;
    this.exportId = exportId;
  }

  /**
   * Returns the locale (language) of the book.
   */
  public final Locale getLocale() {
    return bookHolder.getBook().getLocale();
  }

  public final WordWriter getWordWriter() {
    return wordWriter;
  }

  public final RelsWriter getRelsWriter() {
    return relsWriter;
  }

  public final CustomXmlWriter getCustomXmlWriter() {
    return customXmlWriter;
  }

  public final NumberingPart getNumberingPart() {
    return numberingPart;
  }

  public final String getStyleId(StyleType styleType) {
    // Uses stylesWriter, which is null until export creates it, so calling this earlier throws
    // NullPointerException.
    return stylesWriter.getStyle(styleType, null).getStyleId();
  }

  public final StyleCache getStyleCache() {
    return styleCache;
  }

  /**
   * Exports the book.
   */
  @SneakyThrows
  public final File export(ContextInitializer additionalResolver) {
    // The work directory is named after the current time in milliseconds, inside the temp
    // directory's word folder. It is removed in the finally block whether or not the export
    // succeeds.
    var target = new File(AppUtils.getTempDirectory(), "word/" + System.currentTimeMillis());
    FileOps.createDirectory(target);
    try {
      try (var exporter = new BookExporter(bookHolder, additionalResolver)) {
        // exporter.export runs before the style cache and numbering part are created from
        // bookHolder's theme. The exporter is closed when this block exits, also on failure.
        exporter.export();

        var pdfDocument = new PdfDocumentBuilder(new PageArea(100f, 200f));
        styleCache = StyleCache.create(pdfDocument, bookHolder.getTheme());
        numberingPart = new NumberingPart(bookHolder.getTheme(), bookHolder.getBook().isArticle());

        // Copy static files.
        for (String file : new String[]{
            "[Content_Types].xml",
            "_rels/.rels",
            "customXml/_rels/item1.xml.rels",
            "customXml/item1.xml",
            "customXml/itemProps1.xml",
            "docProps/app.xml",
            "docProps/core.xml",
            "word/_rels/document.xml.rels",
            "word/theme/theme1.xml",
            "word/document.xml",
            "word/fontTable.xml",
            "word/numbering.xml",
            "word/settings.xml",
            "word/styles.xml",
            "word/stylesWithEffects.xml",
            "word/webSettings.xml"
        }) {
          // Of the 16 listed resources, these six are skipped, so the other 10 are copied from the
          // classpath folder files/ next to this class.
          if (file.equals("docProps/core.xml")
              || file.equals("word/_rels/document.xml.rels")
              || file.equals("word/document.xml")
              || file.equals("word/numbering.xml")
              || file.equals("word/styles.xml")
              || file.equals("word/theme/theme1.xml")) {
            continue;
          }
          FileUtils.copyURLToFile(WordMaker.class.getResource("files/" + file), new File(target, file));
        }

        new StaticPartWriter().write(target);

        // Generate the content.
        var contentWriter = chapter != null ? new ContentWriter(chapter) : new ContentWriter(bookHolder);
        contentWriter.write(target);

        this.progress++;

        // Write all parts and update the progress counter accordingly.
        stylesWriter = new DefaultStyles(this);

        this.progress++;

        relsWriter = new RelsWriter(target);
        customXmlWriter = new CustomXmlWriter(target);

        // PackageWriter and BodyWriter refer to each other, so the body writer is attached to the
        // package after both are built and before either writes.
        var package2 = new PackageWriter(this);
        var bodyWriter = new BodyWriter(this, stylesWriter, package2);
        package2.setBodyWriter(bodyWriter);
        // The field is reassigned here; getWordWriter returns null until this point.
        this.wordWriter = new WordWriter(bookHolder, this, stylesWriter, bodyWriter);
        this.wordWriter.write(target);
        this.progress++;

        package2.write(target);
        this.progress++;

        customXmlWriter.write(target);
        relsWriter.write(target);

        this.progress++;

        new DefaultsWriter().write(target);
        stylesWriter.write(target);
        this.progress++;

        numberingPart.write(target);

        this.progress++;

        // Zip the files.
        var exportDocument = new EpubZipper(target);
        var exportFile = ExportFile.createWord(exportId);
        File zipFile = exportFile.getFile();
        exportDocument.writeZip(zipFile);
        exportFile.insert();
        return zipFile;
      }
    } catch (IOException ex) {
      // I/O failures are rethrown unchecked; lombok's SneakyThrows lets other checked exceptions
      // pass without being declared.
      throw new RuntimeException(ex);
    } finally {
      // Runs on success and on failure. numberings is replaced by the current NumberingContext
      // errors, which drops any reports added earlier through addNumbering. A failed directory
      // delete is only logged.
      this.numberings = NumberingContext.currentContext().getErrors();
      try {
        FileUtils.deleteDirectory(target);
      } catch (IOException ex) {
        LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
      }
      // styleCache stays null if the export failed before it was created.
      if (styleCache != null) {
        styleCache.getWriter().close();
      }
      // Progress is forced to 8, which reads as 100%, even after a failure.
      this.progress = 8;
    }
  }

  /**
   * Returns the current progress in percentages.
   */
  public final int getProgress() {
    // Example: after three steps, 3 / 8 × 100 = 37.5, which is truncated to 37; a count of 8 gives
    // 100.
    return (int) (this.progress / 8f * 100f);
  }

  /**
   * Checks whether there are any numberings.
   */
  public final boolean hasNumberings() {
    return numberings != null && !numberings.isEmpty();
  }

  /**
   * Adds the numbering information.
   */
  public final void addNumbering(ErrorReport report) {
    // Creates the list on first use, so hasNumberings and getNumberings see the report even before
    // any export.
    if (numberings == null) {
      numberings = new ArrayList<>();
    }
    numberings.add(report);
  }

  /**
   * Returns the numbering information.
   */
  public final List<ErrorReport> getNumberings() {
    // Returns null when nothing was added and no export has finished.
    return numberings;
  }

  public final boolean hasChapter() {
    return chapter != null;
  }

  public final Chapter getChapter() {
    return chapter;
  }
}
