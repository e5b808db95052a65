/*
 * Compares one element from two revisions, either of which may be null, and fills a DiffResult
 * with the kinds of change and rendered HTML for each side. diff records missing sides, then
 * checks type, content, and config plus alias in turn, running text differs for content and image
 * captions where supported. It then writes the differs' old and new text back into the elements
 * and renders them for the web, so the elements passed in are modified.
 */
package com.zensario.book.diff;

import com.zensario.base.tool.diff.Differ;
import com.zensario.base.tool.diff.UnsupportedDiffer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class ElementDiffer {

	private final ChapterElement leftElement;
	private final ChapterElement rightElement;

	/**
	 * diff fills and returns this same object, so calling it twice on one instance adds to the
	 * earlier result.
	 */
	private final DiffResult result = new DiffResult();
	private com.zensario.base.tool.diff.DiffResult caption_diff;
	private com.zensario.base.tool.diff.DiffResult content_diff;

	public ElementDiffer(final ChapterElement leftElement, final ChapterElement rightElement) {
		this.leftElement = leftElement;
		this.rightElement = rightElement;
		this.result.leftElement = leftElement;
		this.result.rightElement = rightElement;
	}

	public final DiffResult diff() {
		if (this.rightElement == null) {
			this.result.markRightMissing(true);
		}
		if (this.leftElement == null) {
			this.result.markLeftMissing(true);
		}

		boolean changed = false;
		// element is being inserted or removed, treat them as changed.
		if (this.rightElement == null || this.leftElement == null) {
			changed = true;
		} else {
			// The description passes both type labels into the change-description text, left side
			// first, then right.
			if (!this.rightElement.getType().equals(this.leftElement.getType())) {
				changed = true;
				final String description = I18n.translateWithArgs("label.change_description",
						this.leftElement.getTypeLabel(),
						this.rightElement.getTypeLabel());
				this.result.putResultType(ElementDiffResultType.TYPE_CHANGE, description);
			}
			if (!Strings.CS.equals(this.leftElement.getContent(), this.rightElement.getContent())) {
				changed = true;
				this.result.addResultType(ElementDiffResultType.CONTENT_CHANGE);
				// only do a content diff if the two elements can be compared
				if (ChapterElementHelper.isSameDiffKind(this.leftElement, this.rightElement)) {
					Differ differ = ChapterElementHelper.diffWithRecent(this.leftElement, this.rightElement);
					this.content_diff = differ.diff();
				}
			}
			// Alias is compared alongside config, so an alias-only edit still yields
			// CONFIG_CHANGE, and the describer sees the alias as a config key.
			if (!Strings.CS.equals(this.leftElement.getConfigValue(), this.rightElement.getConfigValue())
					|| !Strings.CS.equals(this.leftElement.getAlias(), this.rightElement.getAlias())
			) {
				changed = true;
				this.result.putResultType(ElementDiffResultType.CONFIG_CHANGE,
						new ConfigChangeDescriber(configWithAlias(this.leftElement), configWithAlias(this.rightElement)).describeChanges());

				final Differ differ = ChapterElementHelper.diffImageCaption(this.leftElement, this.rightElement);
				// An UnsupportedDiffer means no caption diff applies; caption_diff stays null and
				// captions render as stored.
				if (!(differ instanceof UnsupportedDiffer)) {
					this.caption_diff = differ.diff();
				}
			}

		}

		this.result.setChanged(changed);

		// render text from element marked up with variations if necessary
		if (this.leftElement == null) {
			// A missing side renders as a placeholder div instead of element HTML.
			this.result.setLeftText(buildEmptyHtml());
		} else {
			if (this.content_diff != null) {
				String oldContent = this.content_diff.getOldText();
				// Overwrites the element's content with the differ's old-side text so the renderer
				// outputs it; this changes the caller's element object.
				this.leftElement.setContent(oldContent);
			}

			if (this.caption_diff != null) {
				String old_caption = this.caption_diff.getOldText();
				this.leftElement.setConfig("caption", old_caption);
			}

			this.result.setLeftText(RendererFactory.create(this.leftElement).render(null, ExportType.WEB));
		}

		if (this.rightElement == null) {
			this.result.setRightText(buildEmptyHtml());
		} else {
			if (this.content_diff != null) {
				String newContent = this.content_diff.getNewText();
				this.rightElement.setContent(newContent);
			}

			if (this.caption_diff != null) {
				String new_caption = this.caption_diff.getNewText();
				this.rightElement.setConfig("caption", new_caption);
			}

			this.result.setRightText(RendererFactory.create(this.rightElement).render(null, ExportType.WEB));
		}

		// return results
		return this.result;
	}

	/**
	 * Puts the alias into the object returned by getConfigObject; a null, empty or whitespace-only
	 * alias is left out.
	 */
	private static JsonObject configWithAlias(final ChapterElement element) {
		final JsonObject config = element.getConfigObject();
		// add alias to the config for display purposes
		final String alias = element.getAlias();
		if (StringUtils.isNotBlank(alias)) {
			config.putString("alias", alias);
		}
		return config;
	}

	private String buildEmptyHtml() {
		final StringBuilder html = new StringBuilder();
		html.append("<div class='element empty'>");
		if (this.result.isMoved()) {
			html.append(I18n.translate("message.moved_element"));
		} else {
			html.append(I18n.translate("message.empty_element"));
		}
		html.append("</div>");
		return html.toString();
	}
}
