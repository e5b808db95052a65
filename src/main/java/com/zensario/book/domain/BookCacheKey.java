/*
 * Builds a key that changes whenever anything a rendered book depends on changes. The key is a
 * fixed prefix and the source id, then the persistent theme's id and update time, then the book's
 * update time unless in publishing mode, then an include_hide marker. Last come the id and update
 * time of each glossary or abbreviation model behind the book's glossary and abbreviation
 * elements. Example: book "b1", no theme, not publishing, update time 1000 and no glossaries gives
 * "6_0_16_b1_1000".
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.book.glossary.Abbreviation;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.model.Model;
import com.zensario.theme.StyleType;

import java.util.List;

final class BookCacheKey {
	 static String cacheKey(BookHolder holder) {
		String bookId = holder.getSourceId();
		StringBuilder sb = new StringBuilder("6_0_16_" + bookId);
		Model theme = holder.getTheme();
		if (theme != null && theme.isPersistent()) {
			sb.append(String.format("_%s_%d", theme.getId(),
					theme.getUpdateTimeInMillis()));
		}
		if (!holder.isPublishingMode()) {
			sb.append(String.format("_%d", holder.getBook().getUpdateTimeInMillis()));
		}
		if (holder.getExportType() == ExportType.WEB_INCLUDE_HIDE) {
			sb.append("_include_hide");
		}
		RequestContext.cacheModel(holder.getBook());
		// Selects elements typed glossary or abbreviation whose chapter belongs to this book and
		// is itself a glossary or abbreviation chapter.
		List<ChapterElement> abcs = ChapterElementHelper.findElements(condition -> {
			condition.addInValues("R_TYPE", new String[]{"glossary", "abbreviation"});
			condition.addInSubquery("R_CHAPTER_ID", "R_ID", "R_CHAPTER", cc -> {
				cc.addEqual("R_BOOK_ID", bookId);
				cc.addInValues("R_TYPE", ChapterType.GLOSSARY, ChapterType.ABBREVIATION);
			});
		});
		// Parts are appended in the order the query returns them. An element whose model cannot be
		// found adds nothing.
		abcs.forEach(abc -> {
			StyleType type = abc.getStyleType();
			if (type == StyleType.GLOSSARY) {
				Model glossary = GlossaryCache.getInstance().getGlossaryOf(abc);
				if (glossary != null) {
					sb.append(String.format("_%s_%d", glossary.getId(), glossary.getUpdateTimeInMillis()));
				}
			} else if (type == StyleType.ABBREVIATION) {
				Model abbr = Abbreviation.fromElement(abc);
				if (abbr != null) {
					sb.append(String.format("_%s_%d", abbr.getId(), abbr.getUpdateTimeInMillis()));
				}
			}
		});
		return sb.toString();
	}
}
