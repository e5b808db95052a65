/*
 * Collects query records per request for diagnostics. Each recordQuery overload passes a name, SQL
 * and parameter text to addRecord. addRecord files them under a Request model cached in the
 * current RequestContext and, on a request's first query, also appends that Request to a shared
 * static list. toJson serializes a snapshot of the list, and reset starts a new one.
 */
package com.zensario.base.tool.sql;

import com.zensario.base.RequestContext;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.executor.QueryOptions;
import com.zensario.model.executor.StatementBuilder;

import java.util.ArrayList;
import java.util.List;

public final class SqlMonitor
{

	static void recordQuery(String name)
	{
		addRecord(name, null, null);
	}

	static void recordQuery(String name, String sql)
	{
		addRecord(name, sql, null);
	}

	static void recordQuery(String name, QueryOptions op)
	{
		// QueryOptions supplies only SQL, so parameters stay null.
		addRecord(name, op.getSql(), null);
	}

	static void recordQuery(String name, StatementBuilder op)
	{
		List<?> params = op.getParams();
		// Parameters are kept as the list's toString text, such as "[5, abc]", or null when the
		// builder has none.
		addRecord(name, op.getSql(), params == null ? null : params.toString());
	}

	// queries are grouped per request; nothing is recorded outside of a request
	private static void addRecord(String name, String sql, String params)
	{
		if(!RequestContext.isActive())
		{
			return;
		}

		// Looks up the Request already cached for this request, so every query of one request
		// lands in the same Request.
		Request request = RequestContext.getModel(Request.class);
		if(request == null)
		{
			request = new Request();
			// The shared list is guarded by the class lock and grows until reset is called.
			synchronized(SqlMonitor.class)
			{
				requests.add(request);
			}
			// Once cached, later queries of this request find it and skip the shared list.
			RequestContext.cacheModel(request);
		}

		request.addUnit(name, sql, params);
	}

	private static List<Request> requests = new ArrayList<>();

	private static class Request extends Model
	{

		private static final long serialVersionUID = 381233317898672956L;

		/**
		 * Start time of the request in ms, taken when its first query was recorded.
		 */
		private final long time;

		Request()
		{
			this.time = RequestContext.getStartTime();
		}

		private final List<QueryUnit> units = new ArrayList<>();

		final void addUnit(String name, String sql, String params)
		{
			units.add(new QueryUnit(name, sql, params));
		}

		public final JsonObject toJson()
		{
			JsonObject json = new JsonObject();
			json.putLong("time", time);
			json.putArray("units", array ->
			{
				for(QueryUnit unit : units)
				{
					array.addValue(unit.toJson());
				}
			});
			return json;
		}

	}

	public static void reset()
	{
		synchronized(SqlMonitor.class)
		{
			// Replacing the list rather than clearing it leaves any snapshot taken by toJson
			// untouched; Requests still cached in active requests keep collecting units but are no
			// longer listed.
			requests = new ArrayList<>();
		}
	}

	public static JsonArray toJson()
	{
		JsonArray array = new JsonArray();
		List<Request> copy;
		synchronized(SqlMonitor.class)
		{
			// Copied under the lock; the Requests are serialized outside it.
			copy = new ArrayList<>(requests);
		}
		for(Request r : copy)
		{
			array.addValue(r.toJson());
		}
		return array;
	}
}
