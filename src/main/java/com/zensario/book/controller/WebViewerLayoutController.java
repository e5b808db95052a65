package com.zensario.book.controller;

import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportType;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.html.layout.ViewerPageBuilder;
import com.zensario.html.page.MessagePage;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.ModelQueries;

import java.util.logging.Logger;

public class WebViewerLayoutController extends BaseController {
	private static final Logger logger = Logger.getLogger(WebViewerLayoutController.class.getName());

	@AccessControl2(roles = Role.EDITOR)
	public ViewResult load() {
		return new ViewResult("WebViewerLayouts", ModelQueries.toJsonArray(WebViewerLayout.class, JsonMode.LIST));
	}

	@AccessControl2(roles = Role.EDITOR)
	public ViewResult create() {
		// Creating opens the same form as updating, with no layout entry in the data.
		return update(null);
	}

	@AccessControl2(roles = Role.EDITOR)
	public ViewResult update(WebViewerLayout layout) {
		JsonObject root = new JsonObject();
		if (layout != null) {
			root.putValue("layout", layout.toJson(JsonMode.FORM));
		}

		root.putArray("csses", array -> {
			WebPage.findByType(WebPageType.CSS).forEach(page -> {
				// The type is checked again on each returned page, so only CSS pages reach the
				// dropdown.
				if (page.getType() == WebPageType.CSS) {
					array.addValue(page.toJson(JsonMode.DROPDOWN));
				}
			});
		});
		root.putValue("footerPages", WebPage.getPagesArray());

		return new ViewResult("WebViewerLayoutForm", root);
	}

	@Transactional
	@AccessControl2(roles = Role.EDITOR)
	public JsonObject save(JsonObject root) {
		// ModelQueries.modify receives the id from the request. The persistent check inside the
		// callback applies alignment defaults only to a layout not yet stored.
		WebViewerLayout layout = ModelQueries.modify(WebViewerLayout.class, root.getString("id"), layout2 -> {
			layout2.setName(root.getString("name"));
			layout2.setDescription(root.getString("description"));

			layout2.setAttribute("R_CSS_ID", root.getString("css"));
			layout2.setAttribute("R_FOOTER_PAGE_ID", root.getString("footerPage"));
			layout2.setAttribute("R_PREVIEW_BOOK_ID", root.getString("preview"));
			layout2.setAttribute("R_JAVASCRIPT_ID", root.getString("javascript"));
			if (!layout2.isPersistent()) {
				layout2.applyAlignmentDefaults();
			}
		});
		return layout.toJson(JsonMode.SIMPLE);
	}
	
	@Transactional
	@AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
	public void remove(WebViewerLayout layout) {
		layout.delete();
		// The name and id are read after delete, for the log line.
		logger.info(String.format("web_viewer_layout(%s/%s)_removed_by_%s", layout.getName(), layout.getId(), currentUser()));
	}

	@AccessControl2(roles = Role.EDITOR)
	@Transactional
	public JsonObject copy(WebViewerLayout source) {
		String name = source.getName();
		
		WebViewerLayout layout = source.copy();
		layout.save();
		
		JsonObject root = layout.toJson(JsonMode.LIST);
		// When the copy's name no longer ends with the source name, nameTruncated tells the client
		// the name was shortened.
		if (!layout.getName().endsWith(name)) {
			root.putBoolean("nameTruncated", true);
		}
		return root;
	}

	@AccessControl2(roles = Role.EDITOR)
	public ViewResult view(WebViewerLayout layout) {
		JsonObject root = new JsonObject();
		root.putValue("layout", layout.toJson(JsonMode.VIEW));
		
		return new ViewResult("WebViewerLayout", root);
	}
	
	@AccessControl2(roles = Role.EDITOR)
	public void preview(WebViewerLayout layout) {
		// Options come from the "json" request parameter and are applied to the layout in memory;
		// preview itself does not save them.
		applyOptions(layout, new JsonParser(request.getParameter("json")).parseObject());
		
		Book previewBook = layout.getPreviewBook();
		if (previewBook == null) {
			writeHtml(new MessagePage().renderPage(I18n.translate("label.there_is_no_book_for_previewing")));
			return;
		}

		// The preview book is cached in the request context and given this layout as its style
		// before the page is built with ExportType.WEB.
		RequestContext.cacheModel(previewBook);
		previewBook.setStyle(layout);
		
		BookHolder holder = new BookHolder(previewBook, ExportType.WEB);

		WebUtils.writePage(response, new ViewerPageBuilder(holder, null, ExportType.WEB, true).createPage());
	}
	
	@Transactional
	@AccessControl2(roles = Role.EDITOR)
	public void updateItem(WebViewerLayout layout, JsonObject body) {
		applyOptions(layout, body);
		layout.save();
	}

	private static void applyOptions(WebViewerLayout layout, JsonObject body) {
		String title = body.getString("title");
		if (title != null) {
			body.putString("title", TextMode.HTML.get(title));
		}
		String copyright = body.getString("copyright");
		if (copyright != null) {
			body.putString("copyright", WebUtils.escapeHtml(copyright));
		}
		// Opening references in a new tab forces open_reference_with_context_menu to false, so the
		// stored options do not enable both.
		if (body.isTrue("open_reference_in_new_tab")) {
			body.putBoolean("open_reference_with_context_menu", false);
		}
		
		layout.setJsonObject(body);
	}

}
