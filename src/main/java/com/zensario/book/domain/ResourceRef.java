/*
 * Describes an id as a JSON object of id, title and type. It tries book, web page, channel,
 * chapter and chapter element lookups in that order and takes the first hit.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.page.WebPage;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Channel;

public final class ResourceRef implements JsonSerializable {

	private String	id;
	private String	title;
	private String	type;

	public ResourceRef(String id) {
		// A null id leaves all three fields null.
		if (id == null) {
			return;
		}

		this.id = id;

		Book book = BookUtils.findBookById(id);
		if (book != null) {
			title = book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD);
			type = "book";

			return;
		}

		WebPage page = WebPage.findById(id);
		if (page != null) {
			title = page.getName();
			type = "page";

			return;
		}

		Channel channel = ModelQueries.findById(Channel.class, id);
		if (channel != null) {
			title = channel.getName();
			type = "channel";

			return;
		}

		Chapter chapter = Chapter.findById(id);
		if (chapter != null) {
			title = chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD);
			type = "chapter";

			return;
		}

		ChapterElement element = ChapterElementHelper.findElement(id);
		if (element != null) {
			String content = element.getContent();
			if (content != null) {
				// An element's title is its content passed through TextMode.REMOVE_TAG, or null
				// when the content is null.
				content = TextMode.REMOVE_TAG.get(content, TextMode.TO_HTML);
			}

			title = content;
			type = "element";

			return;
		}

		// An id that matches nothing becomes its own title and leaves type null.
		title = id;
	}

	@Override
	public final JsonObject toJson(JsonMode jsonMode) {
		return new JsonObject("id", id, "title", title, "type", type);
	}
}
