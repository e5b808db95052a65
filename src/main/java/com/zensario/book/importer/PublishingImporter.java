/*
 * Builds a Publishing record for a book from JSON fields and a given publishing type. toPublishing
 * copies the id, book, name, edition and description, then passes the link to applyLinkTag, which
 * sets the link and its flag only while the tag-publishing preference is on.
 */
package com.zensario.book.importer;

import com.zensario.base.domain.Preference;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingType;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 发行类型导入器
 *
 */
public final class PublishingImporter {

	private final String sourceId;
	private final Book book;
	private final JsonObject json;

	public PublishingImporter(final String sourceId, final Book book, final JsonObject json) {
		this.sourceId = sourceId;
		this.book = book;
		this.json = json;
	}

	public final Publishing toPublishing(final PublishingType type) {
		final var publishing = new Publishing();
		// The callers' id (the tag form's uuid, the API's export ref) names the tag; its source is the book.
		publishing.setId(this.sourceId);
		// The book's id and the book itself are both handed over as the source.
		publishing.setSource(this.book.getId(), this.book);
		publishing.setType(type);
		publishing.setName(this.json.getString("name"));
		publishing.setEdition(this.json.getString("edition"));
		publishing.setDescription(this.json.getString("description"));
		applyLinkTag(publishing, this.json.getString("link"));
		return publishing;
	}

	public static void applyLinkTag(final Publishing publishing, final String link) {
		// With the preference off, the publishing keeps whatever link and flag it already had.
		if (Preference.SUPPORT_TAG_PUBLISHING.isTrue()) {
			// A null, empty or whitespace-only link clears both the link and the flag.
			if (StringUtils.isBlank(link)) {
				publishing.setHasLink(false);
				publishing.setLink(null);
			} else {
				publishing.setHasLink(true);
				publishing.setLink(link);
			}
		}
	}

}
