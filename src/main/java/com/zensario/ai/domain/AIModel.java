/*
 * Stored model record tied to a provider through R_AI_PROVIDER_ID. getModelName returns the
 * user-entered name for custom types and the fixed identifier of the enum type otherwise. getCode
 * joins the lazily loaded provider's name with that model name.
 */
package com.zensario.ai.domain;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.TableName;

@TableName(tableName = "AI_MODEL")
public class AIModel extends Model {

	private AIModelType type;
	private String name;

	/**
	 * Filled by getProvider; a null lookup leaves it empty, so the next call queries again.
	 */
	private AIProvider provider;

	public String getModelName() {
		if (type.isCustom()) {
			return name;
		} else {
			return type.getModel();
		}
	}

	public AIModelType getType() {
		return type;
	}

	public final void setType(AIModelType type) {
		this.type = type;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public AIProvider getProvider() {
		if (provider == null) {
			provider = ModelQueries.findById(AIProvider.class, getStringAttribute("R_AI_PROVIDER_ID"));
		}
		return provider;
	}
	
	/**
	 * e.g. a provider named 'main' with model name 'm1' gives 'main/m1'; null when the provider
	 * can't be found.
	 */
	public String getCode() {
	    AIProvider provider = getProvider();
	    if (provider != null) {
	        return String.format("%s/%s", provider.getName(), getModelName());
	    }
	    return null;
	}

	@Override
	public JsonObject toJson(final JsonMode mode) {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		json.putEnum("type", type);
		// typeLabel shows the effective model name, so a custom model shows its own name.
		json.putString("typeLabel", getModelName());
		json.putBoolean("isEmbedder", type.isEmbedder());
		json.putLong("createTime", getCreateTimeInMillis());
		return json;
	}

}
