/*
 * Builds labels from the free-text tags attribute of every stored book. It first groups book ids
 * by tag name. Then, in one SQL transaction, it creates one new label per distinct name and
 * attaches it to each book in that name's group. Any failure is logged and rolls back the
 * transaction, so a partial set of labels is not committed.
 */
package com.zensario.book.tool;

import com.zensario.api.domain.Label;
import com.zensario.api.domain.LabelManager;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.book.domain.Book;
import com.zensario.model.ModelQueries;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class BookLabelConfigurer {

	private static final Logger log = Logger.getLogger (BookLabelConfigurer.class.getName());

	public final void configureLabels() {
		// tag name -> ids of the books carrying it
		final Map<String,Set<String>> tagmap = new HashMap<String,Set<String>>();
		for (final Book book: ModelQueries.findAll(Book.class)) {
			final String tags = book.getStringAttribute("R_TAGS");
			if (StringUtils.isBlank(tags)) continue;
			// The class splits on any single comma, pipe, semicolon, whitespace or plus sign.
			// Adjacent separators therefore yield empty names, which the blank check skips: "a, b"
			// gives a and b.
			for (final String name: tags.split("[,|;|\\s+]")) {
				if (StringUtils.isBlank(name)) continue;
				if (!tagmap.containsKey(name)) tagmap.put(name, new HashSet<String>());
				tagmap.get(name).add(book.getId());
			}
		}

		log.info("start_book_label_configuration_" + tagmap.size());
		final SqlTransaction transaction = new SqlTransaction();
		try {
			transaction.begin();
			final LabelManager labelManager = LabelManager.getInstance();
			for (final Map.Entry<String, Set<String>> tagEntry : tagmap.entrySet()) {
				// A new label is added for every name without looking for an existing label of
				// that name.
				final Label label = new Label();
				label.setName(tagEntry.getKey());
				labelManager.addLabel(label);
				for (final String bookId : tagEntry.getValue()) {
					labelManager.toggleLabel(label.getId(), bookId);
				}
			}
			transaction.commit();
		} catch (final Throwable e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			transaction.rollback();
		}
		log.info("end_book_label_configuration");
	}
}
