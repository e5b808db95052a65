/*
 * Stored connection settings for a model provider: type, name, description, key and base URL.
 * toJson shows the URL only for OLLAMA and the key only in masked form for every other type. VIEW
 * mode also lists the provider's models through a fresh query on R_AI_PROVIDER_ID.
 */
package com.zensario.ai.domain;

import com.zensario.ai.AiUtils;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.TableName;

import java.util.List;

@TableName(tableName = "AI_PROVIDER")
public class AIProvider extends Model {

	// attribute cache
	private AIProviderType type;
	private String name;
	private String description;
	/**
	 * getApiKey returns this unmasked; only toJson masks it.
	 */
	private String apiKey;
	private String url;

	public AIProviderType getType() {
		return type;
	}

	public final void setType(AIProviderType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}
	
	public final void setDescription(String description) {
	    this.description = description;
	}

	public String getApiKey() {
		return apiKey;
	}

	public final void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Removes one trailing slash and writes the result back to the field, e.g. 'base/' becomes
	 * 'base'; 'base//' becomes 'base/' on one call and 'base' on the next.
	 */
	public String getUrl() {
	    // strip trailing slash
	    if (url != null && url.endsWith("/")) {
	        url = url.substring(0, url.length() - 1);
	    }
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Runs a new query on each call; nothing is cached.
	 */
	public List<AIModel> getModels() {
		return ModelQueries.findAll(AIModel.class, q -> q.addEqual("R_AI_PROVIDER_ID", getId()));
	}

	@Override
	public JsonObject toJson(final JsonMode mode) {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		json.putEnum("type", type);
		json.putString("typeLabel", type.i18n());
		json.putString("name", name);
		json.putString("description", description);
		// OLLAMA has no fixed end point in AIProviderType, so its stored URL is shown; other types
		// show only the masked key.
		if (type == AIProviderType.OLLAMA) {
			json.putString("url", url);
		} else {
			json.putString("apiKey", AiUtils.maskSecret(apiKey));
		}
		json.putLong("createTime", getCreateTimeInMillis());
		json.putLong("updateTime", getUpdateTimeInMillis());
		if (mode == JsonMode.VIEW) {
			json.putValue("models", JsonConverter.toJsonArray(getModels()));
		}
		return json;
	}
}
