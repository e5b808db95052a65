/*
 * Base type for navigation events, each turning itself into a JSON object.
 */
package com.zensario.book.domain.navigation;

import com.zensario.json.JsonObject;

public abstract class NavigationEvent
{
	protected abstract JsonObject toJson();
}
