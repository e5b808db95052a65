/*
 * Serializes one book as XML to a caller-supplied writer: a properties block, its labels, then
 * either visual pages or chapters, and for blogs the categories. The chapter, page and category
 * exporters write through writeRaw and writeProperty on this instance, sharing the book and writer
 * that exportBook sets before anything is written. Image paths found along the way, including
 * cover and theme images, gather in one ResourceCollector that getResourceNames exposes
 * afterwards. exportBook closes the writer when it returns, whether or not it fails.
 */
package com.zensario.book.tool;

import com.zensario.api.domain.Label;
import com.zensario.api.domain.LabelManager;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.model.Model;
import com.zensario.util.AppUtils;
import com.zensario.visual.domain.VisualPage;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class BookXmlExporter {

	private static final Logger log = Logger.getLogger(BookXmlExporter.class.getName());

	/**
	 * Lives as long as the exporter, so resource names accumulate across every book exported with
	 * the same instance.
	 */
	private final ResourceCollector resourceCollector;

	private Book book;
	private Writer writer;
	/**
	 * Created on first use and reused for later books, so the writeMetadata flag of the first
	 * non-visual export also applies to later ones.
	 */
	private ChapterExporter chapterExporter;
	private VisualPageExporter visualPageExporter;

	public BookXmlExporter() {
		this.resourceCollector = new ResourceCollector();
	}

	public final void export(final Book b, final Writer w) {
		this.exportBook(b, w, true);
	}

	/**
	 * Sets the book and writer used by the helper exporters before anything is written. An
	 * IOException is rethrown unchecked.
	 */
	public final void exportBook (final Book b, final Writer w, boolean writeMetadata) {
		RequestContext.cacheModel(b);
		this.book = b;
		this.writer = w;
		try {
			log.fine("book: " + b.getTitle() + " " + b.getId() + " is exported.");
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			w.write("<book id=\"" + b.getId() + "\">");
			this.writeProperties(w);
			if (this.book.isVisual()) {
				if (this.visualPageExporter == null) {
					this.visualPageExporter = new VisualPageExporter(this, this.resourceCollector);
				}
				for (final VisualPage vp : VisualPage.findByBook(b)) {
					this.visualPageExporter.exportVisualPage(vp);
				}
			} else {
				if (this.chapterExporter == null) {
					this.chapterExporter = new ChapterExporter(this, this.resourceCollector, writeMetadata);
				}
				for (final Chapter c : b.getChapters()) {
					this.chapterExporter.exportChapter(c);
				}
				if (b.isBlog()) {
					new BlogCategoryExporter(this).exportCategories(b);
				}
			}
			w.write("</book>");
		} catch (final IOException e) {
			throw new RuntimeException(e);
		} finally {
			AppUtils.textHelper.closeQuietly(w);
		}
	}

	public final Set<String> getResourceNames() {
		return this.resourceCollector.getResources();
	}

	@SneakyThrows
	private void writeProperties(final Writer w) {
		w.write("<properties>");
		this.writeProperty("title", this.book.getTitle());
		this.writeProperty("subtitle", this.book.getSubtitle());
		this.writeProperty("edition", this.book.getEdition());
		this.writeProperty("author", this.book.getAuthor());
		this.writeProperty("subject", this.book.getSubject());
		this.writeProperty("keywords", this.book.getKeywords());
		this.writeProperty("parameters", this.book.getParameters());
		this.writeProperty("type", this.book.getType());
		this.writeProperty("locale", this.book.getLocale());
		this.writeMetadata(this.book);
		w.write("</properties>");

		// Labels are written as attributes after the properties block, and BookImporter reads them
		// back by id, name and color.
		final List<Label> labels = LabelManager.getInstance().findLabelsOf(this.book);
		if (!labels.isEmpty()) {
			w.write("<labels>");
			for (final Label label : labels) {
				w.write(String.format("<label id=\"%s\" name=\"%s\" color=\"%s\" />",
						label.getId(), StringEscapeUtils.escapeXml10(label.getName()),
						StringEscapeUtils.escapeXml10(label.getColor().toString())));
			}
			w.write("</labels>");
		}

		// Cover and theme images are only recorded as resource names here; their file contents do
		// not go into the XML.
		String imagePath = book.getConfigString("epub_cover_image", null);
		if (StringUtils.isNotBlank(imagePath)) {
			this.resourceCollector.addResource(imagePath);
		}

		if (this.book.isBlog()) {
			imagePath = book.getConfigString("theme_image", null);
			if (StringUtils.isNotBlank(imagePath)) {
				this.resourceCollector.addResource(imagePath);
			}
		}
	}

	final void writeRaw (final String content) throws IOException {
		this.writer.write(content);
	}

	/**
	 * Writes config only when present, then the creator and the create and update times in
	 * milliseconds, the form BookImporter parses back with Long.parseLong.
	 */
	final void writeMetadata (final Model model) {
		String configValue = model.getConfigValue();
		if (configValue != null) {
			this.writeProperty("config", configValue);
		}
		this.writeProperty("creator", model.getCreator());
		this.writeProperty("create_time", model.getCreateTimeInMillis());
		this.writeProperty("update_time", model.getUpdateTimeInMillis());

	}

	@SneakyThrows
	final void writeProperty (final String n, final Object v) {
		if (v != null) {
			// line breaks are replaced by a marker so the value fits into one attribute
			final String value = StringEscapeUtils.escapeXml10(
					v.toString().replace("\n", "__new_line__"));
			this.writer.write(String.format("<property name=\"%s\" value=\"%s\" />", n,
					AppUtils.pageHelper.escapeValue(value)));
		}
	}
}
