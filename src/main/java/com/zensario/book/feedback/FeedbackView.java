/*
 * JSON view of one commented feedback, carrying its chapter, creation time and comment converted
 * for HTML output.
 */
package com.zensario.book.feedback;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonObject;

public final class FeedbackView {

	private Feedback feedback;
	private final Chapter chapter;
	private final long createTime;
	private String text;

	FeedbackView(final Feedback feedback) {
		// A subject that finds no chapter leaves chapter null, and toJson then omits the chapter
		// block.
		this(Chapter.findById(feedback.getSubject()), feedback.getCreateTimeInMillis(), feedback.getComment());
		this.feedback = feedback;
	}

	private FeedbackView(final Chapter chapter, final long createTime, final String text) {

		this.chapter = chapter;
		this.createTime = createTime;

		if (text != null) {
			this.text = TextMode.HTML.get(text).replace("\n", "<br />");
		}

	}

	public final JsonObject toJson() {

		final JsonObject json = new JsonObject();
		final FeedbackType type = this.feedback.getType();

		json.putEnum("type", type);
		json.putLong("time", this.createTime);

		if (this.chapter != null) {
			json.putObject("chapter", (final JsonObject obj) -> {
				obj.putString("id", FeedbackView.this.chapter.getId());
				obj.putString("title", FeedbackView.this.chapter.resolveTitle(new TextMode[] { TextMode.PLAIN_TITLE, TextMode.HTML_MD }));
			});
		}

		// A change request on a chapter is split at the first space: intro_42 Fix typo gives
		// elementId intro_42 and text Fix typo; without a space the whole text is sent.
		if ((this.chapter == null) || (type != FeedbackType.CHANGE_REQUEST)) {
			json.putString("text", this.text);
		} else {
			final int idx = this.text.indexOf(" ");

			if (idx != -1) {
				json.putString("elementId", this.text.substring(0, idx));
				json.putString("text", this.text.substring(idx + 1));
			} else {
				json.putString("text", this.text);
			}
		}

		return json;
	}

}
