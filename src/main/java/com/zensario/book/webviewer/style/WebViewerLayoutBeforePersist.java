/*
 * Model action that clears the entire ResponseCache each time it is applied, whatever model it
 * receives.
 */
package com.zensario.book.webviewer.style;

import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class WebViewerLayoutBeforePersist implements ModelAction {

	@Override
	public final <M extends Model> void apply(M model) {
		ResponseCache.clear();
	}

}
