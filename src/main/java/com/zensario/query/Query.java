/*
 * Persistent saved query that holds a name and SQL text, and is serialized to JSON together with
 * the id it inherits from Model.
 */
package com.zensario.query;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

public class Query extends Model {

	private static final long serialVersionUID = 1040083905992553316L;

	private String name;
	private String code;

	public final void setName(String name) {
		this.name = name;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject object = new JsonObject();
		object.putString("id", getId());
		object.putString("name", name);
		object.putString("code", code);
		return object;
	}

}
