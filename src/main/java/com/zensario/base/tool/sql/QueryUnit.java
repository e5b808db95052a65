/*
 * One recorded query of a request: its name, SQL, parameter text and how many milliseconds into
 * the request it was recorded, serialized by toJson.
 */
package com.zensario.base.tool.sql;

import com.zensario.base.RequestContext;
import com.zensario.json.JsonObject;

final class QueryUnit
{

	private final String name;
	private final String query;
	private final String parameters;
	private final long elapsed;

	// elapsed is measured from the start of the current request
	QueryUnit(String name, String query, String params)
	{
		this.name = name;
		this.query = query;
		this.parameters = params;
		// Example: a request started at 1,000 ms and a query recorded at 1,250 ms gives elapsed
		// 250.
		this.elapsed = System.currentTimeMillis() - RequestContext.getStartTime();
	}

	final JsonObject toJson()
	{
		// Arguments alternate key and value; name, query or parameters may be null.
		return new JsonObject("name", name, "query", query, "parameters", parameters, "elapsed", elapsed);
	}

}
