/*
 * Returns the style guide markdown, read from a resource bundled beside McpModule, under the
 * "markdown" key of a success response, logging the requesting user.
 */
package com.zensario.mcp.domain;

import com.zensario.base.RequestContext;
import com.zensario.json.JsonObject;
import com.zensario.mcp.McpModule;
import com.zensario.util.AppUtils;

import java.util.logging.Logger;

/**
 * Produces style guide for MCP
 * 
 */
public class StyleGuideQuery {
	
	private static final Logger logger = Logger.getLogger(StyleGuideQuery.class.getName());

	/**
	 * Produces style guide for MCP
	 * 
	 * @return JSON response
	 */
	public static JsonObject getStyleGuide() {
		logger.info(String.format("get_style_guide_by_%s", RequestContext.getUser()));
		
		return JsonResponse.buildResponse(json -> {
			// The resource is read inside the builder, so every call reads it again.
			String styleGuide = AppUtils.textHelper.readResourceText(McpModule.class, "style-guide.md");
			json.putString("markdown", styleGuide);
		});
	}

}
