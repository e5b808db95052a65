/*
 * Wraps one navigator JSON node and reads its id, context id and display name.
 */
package com.zensario.book.domain.navigation;

import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonObject;

public class Node
{
	private final JsonObject data;

	
	public Node(JsonObject data)
	{
		this.data = data;
	}

	
	public final String getId()
	{
		return this.data.getString("id");
	}
	
	
	/**
	 * With numbering present, the name is the numbering with tags removed, a space, then the
	 * content, so 1.2 and Intro give "1.2 Intro"; otherwise it is the content alone.
	 */
	public final String getDisplayName(NameFormatType formatType)
	{
		if (formatType == NameFormatType.IGNORE_NUMBERING || !this.data.hasKey("numbering")) {
			return this.data.getString("content");
		}
		else {
			return String.format("%s %s",
								 TextMode.REMOVE_TAG.get(this.data.getString("numbering")),
								 this.data.getString("content"));
		}
	}
	
	
	public final String getContextId()
	{
		return this.data.getString("contextId");
	}
}
