/*
 * Mutable fields: status starting at TEXT_OPENED, tag name, open tags, pending-close flag, buffer.
 */
package com.zensario.analytics.domain;

import java.util.ArrayList;
import java.util.List;

final class HtmlStructureState {
	 Status status = Status.TEXT_OPENED;
	 String tagName;
	 final List<ElementReference> openTags = new ArrayList<>();
	 boolean pendingClose;
	 final StringBuilder buffer = new StringBuilder();
}
