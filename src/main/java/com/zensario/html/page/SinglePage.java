/*
 * Base for pages that share the SINGLE module layout. Subclasses set the head style and foot
 * script bundles, then createPage builds a Page in the request locale. That page gets a script
 * starting SingleController with the caller's parameter and, when given, the user.
 */
package com.zensario.html.page;

import com.zensario.ModuleType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

public class SinglePage {

	private Web[] headWebs;
	private Web[] footWebs;

	public final void setHeadWebs(Web ... webs) {
		this.headWebs = webs;
	}

	public final void setFootWebs(Web ... webs) {
		this.footWebs = webs;
	}

	/**
	 * setHeadWebs and setFootWebs must be called first, or null arrays are handed to the page.
	 */
	public final Page createPage(JsonObject parameter) {
		return createPage(parameter, null);
	}

	public final Page createPage(JsonObject parameter, User user) {
		Page page = new Page(AppUtils.getAppTitle(), RequestContext.getLocale());

		applyLayout(page);
		applyFootWebs(page);

		JsonObject options = ModuleType.SINGLE.createOption();
		if(user != null) {
			options.putValue("user", user.toJson(JsonMode.SIMPLE));
		}
		options.putValue("parameter", parameter);

		page.addFormattedScript("Applications.init(() => new SingleController(), %s);", options);
		return page;
	}

	private void applyLayout(Page page) {
		page.addWebStyles(headWebs);
		page.applyModule(ModuleType.SINGLE);
	}

	private void applyFootWebs(Page page) {
		page.addWebScripts(footWebs);
	}
}
