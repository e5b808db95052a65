/*
 * Holds a stored page or asset (HTML, CSS, JavaScript, JSON, text, font or image reference) whose
 * body lives in the html field, along with lookups by type. Single-instance kinds such as ROBOTS,
 * LOGIN_CSS, BANNER_CSS and JSON_ES_TABLE are fetched with findOne. findByType folds these kinds
 * into the lists for their general type. Locale and publishing are resolved on first read and
 * cached in their fields. getName and getLanguage derive display values from the type.
 */
package com.zensario.book.page;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.User;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.css.tailwindcss.CssGenerator;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.util.AppUtils;
import com.zensario.wp.convert.PageConverter;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * WebPage model.
 */
public class WebPage extends Model {
	private static final long serialVersionUID = 1048595725522230186L;

	public static WebPage findById(String id) {
		return ModelQueries.findById(WebPage.class, id);
	}

	public static WebPage findPage(String id) {
		WebPage webPage = findById(id);
		return (webPage != null && webPage.getType() == WebPageType.PAGE ? webPage : null);
	}

	/**
	 * Tries the publishing link error_ plus the code, e.g. error_404, then the generic error link.
	 * The publishing's book id is used as the page id, and only a PAGE-type page is returned. Any
	 * exception during the lookup yields null.
	 */
	public static WebPage findErrorPage(int errorCode) {
		try {
			Publishing publishing = PublishingLookup.findByLink("error_" + errorCode);
			if (publishing == null) {
				// Look for the default error page
				publishing = PublishingLookup.findByLink("error");
			}

			if (publishing == null) {
				return null;
			}
			return findPage(publishing.getBookId());
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Returns null without querying when the book app is absent; getBannerCss follows the same
	 * rule.
	 */
	public static WebPage getLoginCss() {
		if (!AppUtils.hasBookApp()) {
			return null;
		}

		return ModelQueries.findOne(WebPage.class, c -> c.addEqual("R_TYPE", WebPageType.LOGIN_CSS));
	}

	public static WebPage getBannerCss() {
		if (!AppUtils.hasBookApp()) {
			return null;
		}
		return ModelQueries.findOne(WebPage.class, c -> c.addEqual("R_TYPE", WebPageType.BANNER_CSS));
	}

	public static WebPage getRobots() {
		return ModelQueries.findOne(WebPage.class, c -> c.addEqual("R_TYPE", WebPageType.ROBOTS));
	}

	public static WebPage getESTable() {
		return ModelQueries.findOne(WebPage.class, c -> c.addEqual("R_TYPE", WebPageType.JSON_ES_TABLE));
	}

	public static List<WebPage> getPages() {
		return ModelQueries.findAll(WebPage.class, c -> c.addEqual("R_TYPE", WebPageType.PAGE), OrderBy.asc("R_NAME"));
	}

	/**
	 * Example: CSS matches CSS, BANNER_CSS and LOGIN_CSS rows sorted by R_NAME. WEB_FONT is not
	 * added even though isCss counts it.
	 */
	public static List<WebPage> findByType(WebPageType webPageType) {
		// Related subtypes are included with their general type
		Set<String> typeSet = new HashSet<>();
		typeSet.add(webPageType.toString());

		if (webPageType == WebPageType.CSS) {
			typeSet.add(WebPageType.BANNER_CSS.toString());
			typeSet.add(WebPageType.LOGIN_CSS.toString());
		} else if (webPageType == WebPageType.JSON) {
			typeSet.add(WebPageType.JSON_ES_TABLE.toString());
		} else if (webPageType == WebPageType.TEXT) {
			typeSet.add(WebPageType.ROBOTS.toString());
		}

		return ModelQueries.findAll(WebPage.class, c -> c.addInValues("R_TYPE", typeSet), OrderBy.asc("R_NAME"));
	}

	public static JsonArray getPagesArray() {
		JsonArray array = new JsonArray();
		getPages().forEach(p -> {
			array.addValue(p.toJson(JsonMode.DROPDOWN));
		});

		return array;
	}

	public static JsonArray getCssArray() {
		JsonArray array = new JsonArray();
		// findByType also returns the CSS subtypes, so this check keeps only plain CSS pages in
		// the dropdown.
		findByType(WebPageType.CSS).forEach(c -> {
			if (c.getType() == WebPageType.CSS) {
				array.addValue(c.toJson(JsonMode.DROPDOWN));
			}
		});
		return array;
	}

	/**
	 * Generates CSS only for the class names the converter collected and inlines it into the page.
	 */
	public static void applyCss(PageConverter converter, Page page) {
		String css = CssGenerator.generateCss(converter.getClassNames());
		page.addInlineStyle(css);
	}

	private String name;
	private String description;
	private WebPageType type = WebPageType.PAGE;
	private String html;
	private String css;
	private Locale locale;

	/**
	 * NONE marks publishing as not yet looked up. getPublishing replaces it with the found
	 * Publishing, or with null when there is none.
	 */
	private Publishing publishing = Publishing.NONE;

	public String getName() {
		// The special single-instance kinds ignore the stored name. The two CSS kinds use their
		// label, and ROBOTS and JSON_ES_TABLE use fixed strings.
		if (type == WebPageType.LOGIN_CSS || type == WebPageType.BANNER_CSS) {
			return type.getLabel();
		} else if (type == WebPageType.ROBOTS) {
			return "robots";
		} else if (type == WebPageType.JSON_ES_TABLE) {
			return "ES_TABLE";
		}

		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public WebPageType getType() {
		return type;
	}

	public final void setType(WebPageType type) {
		this.type = type;
	}

	public String getHtml() {
		return html;
	}

	/**
	 * Replaces every ${template} placeholder with domId, or removes it when domId is null.
	 * Example: html <div id="${template}"> with domId app gives <div id="app">.
	 */
	public final String renderTemplate(String domId) {
		if (html == null) {
			return null;
		}
		String template = (domId == null ? "" : domId);
		return html.replace("${template}", template);
	}

	public final void setHtml(String html) {
		this.html = html;
	}

	/**
	 * A missing css reads as an empty string rather than null.
	 */
	public String getCss() {
		return (css == null ? "" : css);
	}

	public final void setCss(String css) {
		this.css = css;
	}

	/**
	 * With no stored locale, one is chosen from the request language and cached: en becomes en_US,
	 * while ko and ja become language-only locales. Any other language, or no request locale,
	 * leaves the field null, so the lookup repeats on the next call.
	 */
	public Locale getLocale() {
		if (this.locale == null) {
			Locale requestLocale = RequestContext.getLocale();

			if (requestLocale != null) {
				switch (requestLocale.getLanguage()) {
				case "en":
					this.locale = new Locale("en", "US");
					break;
				case "ko":
					this.locale = new Locale(Locale.KOREAN.getLanguage());
					break;
				case "ja":
					this.locale = new Locale(Locale.JAPANESE.getLanguage());
					break;
				}
			}
		}
		return this.locale;
	}

	public final void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Publishing getPublishing() {
		// The lookup runs once, after which the field holds the result or null. More than one
		// match throws IllegalStateException before any assignment, so NONE stays and the next
		// call looks up again.
		if (this.publishing == Publishing.NONE) {
			List<Publishing> list = PublishingLookup.findByWebPageId(getId());
			if (list.isEmpty()) {
				this.publishing = null;
			} else {
				// There should be only one
				if (list.size() > 1) {
					throw new IllegalStateException("web_page(" + getId() + ")_has_more_than_one_publishing");
				}
				publishing = list.get(0);
			}
		}
		return this.publishing;
	}

	/**
	 * Any isCss kind, including WEB_FONT, reports css. Every unlisted kind, including JSON and
	 * TEXT, reports html.
	 */
	private String getLanguage() {
		WebPageType t = getType();
		if (t == WebPageType.JAVASCRIPT) {
			return "javascript";
		} else if (t.isCss()) {
			return "css";
		} else if (t == WebPageType.ROBOTS) {
			return "txt";
		} else if (t == WebPageType.JSON_ES_TABLE) {
			return "json";
		}
		return "html";
	}

	/**
	 * For IMAGE_ASSET pages the html field holds the reference passed to Upload.findUpload.
	 */
	public Upload getImageAsset() {
		if (getType() != WebPageType.IMAGE_ASSET) {
			return null;
		}
		return Upload.findUpload(getHtml());
	}

	/**
	 * A page without R_PROJECT_ID is open to any user. A page with one requires project leader or
	 * member access.
	 */
	public final boolean canAccess(User user) {
		// Project check
		String projectId = getStringAttribute("R_PROJECT_ID");

		if (projectId != null) {
			if (AccessControlHelper.hasAccess(projectId, user, AccessControlType.PROJECT_LEADER, AccessControlType.PROJECT_MEMBER)) {
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();

		// DROPDOWN gives only the name and the id as value. locale is written from the field, not
		// from getLocale, so a request-derived locale appears only once getLocale has run.
		if (mode == JsonMode.DROPDOWN) {
			json.putString("name", getName());
			json.putString("value", getId());
		} else {
			json.putString("id", getId());
			json.putString("name", getName());
			json.putString("description", description);
			json.putEnum("type", type);
			json.putLocale("locale", locale);
			json.putString("language", getLanguage());
			json.putString("library", getStringAttribute("R_LIBRARY_ID"));
			json.putString("project", getStringAttribute("R_PROJECT_ID"));
		}
		return json;
	}

	@Override
	public String toString() {
		// Uses the raw name field, unlike getName, so special kinds show their stored value.
		return String.format("%s/%s", getId(), name);
	}

}
