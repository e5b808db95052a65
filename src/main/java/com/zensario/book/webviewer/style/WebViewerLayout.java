/*
 * Persisted web viewer layout: a name, a description and a JSON options string, plus attributes
 * referring to a CSS page, a footer page and a preview book. getJson parses the string once and
 * caches the parsed object, and getLayoutOptions fills that object with the registry defaults.
 * listAll and toJson render layouts for the UI in several modes. The @OnLoad annotation names
 * WebViewerLayoutBeforePersist as its handler, which clears the response cache.
 */
package com.zensario.book.webviewer.style;

import com.zensario.base.tool.i18n.LocalizedText;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.page.WebPage;
import com.zensario.html.layout.ExtensionGroup;
import com.zensario.html.layout.ExtensionGroupRegistry;
import com.zensario.html.layout.ExtensionPoint;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.ModelQueries;
import com.zensario.model.Model;
import com.zensario.model.OrderBy;
import com.zensario.model.annotation.OnLoad;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

@OnLoad(handler = WebViewerLayoutBeforePersist.class)
public class WebViewerLayout extends Model {

	private static final long serialVersionUID = 7454419300074959162L;

	private String name;
	private String description;
	private String json;
	private JsonObject jsonObject;

	/**
	 * Layouts are sorted by R_NAME ascending and rendered in SIMPLE mode, which matches no branch
	 * of toJson, so each entry carries only id and name.
	 */
	public static JsonArray listAll() {
		JsonArray codeArray = new JsonArray();
		ModelQueries.forEach(WebViewerLayout.class, OrderBy.asc("R_NAME"), layout -> codeArray.addValue(layout.toJson(JsonMode.SIMPLE)));
		return codeArray;
	}

	/**
	 * Get name in db.
	 * 
	 * @return default name
	 */

	public String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Get name for display, this is for front-end ui and i18n is applied in service mode.
	 * 
	 * @return display name
	 */

	public String getDisplayName() {
		// Outside service mode the stored name is returned unchanged.
		String displayName = this.name;
		if (AppUtils.isServiceMode()) {
			LocalizedText lt = new LocalizedText();
			displayName = lt.localize(this.name);
		}
		return displayName;
	}

	public String getDescription() {
		return this.description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public WebPage getCssPage() {
		String cssValue;
		// A missing or blank R_CSS_ID returns null without a lookup.
		if (StringUtils.isNotBlank(cssValue = getStringAttribute("R_CSS_ID"))) {
			return WebPage.findById(cssValue);
		}
		return null;
	}

	public JsonObject getJson() {
		// The parsed object is cached in jsonObject, so later calls return the same instance. A
		// JSON text whose top value is not an object fails the cast with ClassCastException.
		if (this.jsonObject == null) {
			if (StringUtils.isBlank(this.json)) {
				this.jsonObject = new JsonObject();// 沒有值就生一個空的json object
			} else {//如果有值 則將json string parse一成 json object
				JsonParser jsonParser = new JsonParser(this.json);
				this.jsonObject = (JsonObject) jsonParser.parseValue();
			}
		}
		return this.jsonObject;
	}

	public final void setJsonObject(JsonObject object) {
		// Only the rendered text is kept; the given object itself is not stored.
		this.json = object.render();
	}

	public final void setJson(String json) {
		this.json = json;
	}

	/**
	 * Replaces the whole option string with just these two true flags, so any other options
	 * already set are dropped.
	 */
	public final void applyAlignmentDefaults() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.putBoolean("align_image_to_content", true);
		jsonObject.putBoolean("align_content_to_browser", true);
		setJsonObject(jsonObject);
	}

	/**
	 * Builds an unsaved copy with a derived copy name, the same description and JSON text, and the
	 * three reference attributes. The id is not carried over.
	 */
	public final WebViewerLayout copy() {
		WebViewerLayout newInstance = new WebViewerLayout();
		newInstance.setName(AppUtils.makeCopyName(this.name, 100));
		newInstance.setDescription(this.description);
		newInstance.setJson(this.json);
		String[] styleAttrs = {"R_CSS_ID", "R_FOOTER_PAGE_ID","R_PREVIEW_BOOK_ID"};
		for (String styleAttr : styleAttrs) {
			newInstance.setAttribute(styleAttr, getAttribute(styleAttr));
		}
		return newInstance;
	}

	/**
	 * this will return all lauout options, default value will be set for those the option that doesn't have 
	 * value yet.
	 * @return all layout options.
	 */
	public JsonObject getLayoutOptions() {
		// Defaults go into the cached object from getJson, so later getJson calls on this instance
		// also see them, while the stored json string stays unchanged.
		JsonObject json = getJson();
		ExtensionGroupRegistry groupRegistry = new ExtensionGroupRegistry().withDefaults();
		for (ExtensionGroup group : groupRegistry.getGroups()) {
			for (ExtensionPoint point : group.getPoints()) {
				// Only options for which hasText reports false get the extension point's default;
				// existing values are kept.
				if (!json.hasText(point.getId())) {
					json.putString(point.getId(), point.getDefaultValue());
				}
			}
		}
		return json;
	}

	public Book getPreviewBook() {
		String previewBookId;
		// Returns null without a lookup when R_PREVIEW_BOOK_ID is blank or missing.
		if (StringUtils.isNotBlank(previewBookId = getStringAttribute("R_PREVIEW_BOOK_ID"))) {
			return BookUtils.findBookById(previewBookId);
		}
		return null;
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.putString("id", getId());
		jsonObject.putString("name", getDisplayName());
		// FORM returns the raw reference ids for editing, VIEW adds the parsed options, LIST
		// resolves the preview book's title and the timestamps, and any other mode returns only id
		// and name.
		if (mode == JsonMode.FORM) {
			jsonObject.putString("css", getStringAttribute("R_CSS_ID"));
			jsonObject.putString("footerPage", getStringAttribute("R_FOOTER_PAGE_ID"));
			jsonObject.putString("preview", getStringAttribute("R_PREVIEW_BOOK_ID"));
			jsonObject.putString("description", this.description);
		} else if (mode == JsonMode.VIEW) {
			jsonObject.putString("css", getStringAttribute("R_CSS_ID"));
			jsonObject.putString("description", this.description);
			jsonObject.putValue("json", getJson());
		} else if (mode == JsonMode.LIST) {
			String previewBookId;
			if (StringUtils.isNotBlank(previewBookId = getStringAttribute("R_PREVIEW_BOOK_ID"))) {
				Book previewBook = BookUtils.findBookById(previewBookId);
				// A preview id that no longer resolves leaves the preview key out.
				if (previewBook != null) {
					jsonObject.putString("preview", previewBook.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
				}
			}
			jsonObject.putLong("createTime", getCreateTimeInMillis());
			jsonObject.putLong("updateTime", getUpdateTimeInMillis());
		}
		return jsonObject;
	}

}
