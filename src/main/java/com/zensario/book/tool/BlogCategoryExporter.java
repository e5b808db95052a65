/*
 * Writes a blog book's categories into the XML stream of the BookXmlExporter it is given, nesting
 * under each category its own properties and the category maps that link it to targets. All output
 * goes through that exporter's writer. The exporter calls this between the chapters and the
 * closing book tag, while its writer is still open.
 */
package com.zensario.book.tool;

import com.zensario.book.domain.Book;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Category;
import com.zensario.task.domain.CategoryMap;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

class BlogCategoryExporter {

	private static final Logger log = Logger.getLogger(BlogCategoryExporter.class.getName());

	private final BookXmlExporter exporter;

	BlogCategoryExporter(BookXmlExporter exporter) {
		this.exporter = exporter;
	}

	/**
	 * Categories are found by matching the SUBJECT column to the book id. When none match, nothing
	 * at all is written, not even an empty categories element.
	 */
	final void exportCategories(final Book book) {
		try {
			final List<Category> categories = ModelQueries.findAll(Category.class,
					Condition.ofPairs("SUBJECT", book.getId()));
			if (!categories.isEmpty()) {
				this.exporter.writeRaw("<categories>");
				for (final Category category : categories) {
					this.exporter.writeRaw("<category id=\"" + category.getId() + "\">");
					this.exporter.writeRaw("<properties>");
					this.exporter.writeProperty("name", category.getName());
					this.exporter.writeMetadata(category);
					this.exporter.writeRaw("</properties>");
					final List<CategoryMap> categoryMaps = ModelQueries.findAll(CategoryMap.class,
							Condition.ofPairs("CATEGORY_ID", category.getId()));
					if (!categoryMaps.isEmpty()) {
						this.exporter.writeRaw("<categoryMaps>");
						for (final CategoryMap categoryMap : categoryMaps) {
							this.exporter.writeRaw("<categoryMap id=\"" + categoryMap.getId() + "\">");
							this.exporter.writeRaw("<properties>");
							this.exporter.writeProperty("target", categoryMap.getAttribute("R_TARGET_ID"));
							this.exporter.writeProperty("category", categoryMap.getAttribute("R_CATEGORY_ID"));
							this.exporter.writeRaw("</properties>");
							this.exporter.writeRaw("</categoryMap>");
						}
						this.exporter.writeRaw("</categoryMaps>");
					}
					this.exporter.writeRaw("</category>");
				}
				this.exporter.writeRaw("</categories>");
				log.fine("category: " + book.getTitle() + " " + book.getId() + " is exported.");
			}
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}
}
