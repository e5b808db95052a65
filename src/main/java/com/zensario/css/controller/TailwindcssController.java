/*
 * Returns CSS generated for the request's "html" field, wrapped under "css".
 */
package com.zensario.css.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.css.tailwindcss.CssGenerator;
import com.zensario.json.JsonObject;

public class TailwindcssController extends BaseController {
	public JsonObject getCss(JsonObject params) {
		String html = params.getString("html");
		// Null for blank HTML or when no class resolves.
		String css = CssGenerator.generateCssForHtml(html);
		return new JsonObject("css", css);
	}
}
