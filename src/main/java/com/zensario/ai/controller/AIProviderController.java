/*
 * Admin endpoints under "/ai_provider" for listing, editing and deleting AI providers and their
 * API keys. The list, view and form methods build JsonObject data for named views, and create
 * reuses update with a null provider. save sets the API key and type only when a provider is
 * created, so later key changes must go through updateApiKey. remove checks, through a subquery on
 * R_AI_MODEL, that no assistant or vector store uses any of the provider's models, then deletes
 * those models and the provider.
 */
package com.zensario.ai.controller;

import com.zensario.ErrorType;
import com.zensario.ai.chatbot.VectorStore;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.AIProvider;
import com.zensario.ai.domain.AIProviderType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ParamName;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@ParamName(name = "/ai_provider")
public class AIProviderController extends BaseController {

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load(){
        JsonObject data = new JsonObject();
        data.putValue("providers", JsonConverter.toJsonArray(
            ModelQueries.findAll(AIProvider.class, OrderBy.asc("R_NAME"))
        ));
        return new ViewResult("AIProviders",data);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult view(AIProvider aiProvider){
        JsonObject data = new JsonObject();
        data.putValue("provider",aiProvider.toJson(JsonMode.VIEW));
        return new ViewResult("AIProvider",data);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult create(){
        return update(null);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult update(AIProvider aiProvider){
        JsonObject data = new JsonObject();
        // The form receives the SIMPLE JSON form of the provider, not a FORM-mode rendering.
        if(aiProvider!=null) data.putValue("provider",aiProvider.toJson(JsonMode.SIMPLE));
        data.putArray("types",array->{
            for(AIProviderType type:AIProviderType.values()){
                array.addValue(type.toJson());
            }
        });
        return new ViewResult("AIProviderForm",data);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonObject save(JsonObject data){
        String id = data.getString("id");
        boolean newAssistant = StringUtils.isBlank(id);
        // A blank id creates a provider. Otherwise the id must resolve to a record, or
        // requireNonNull throws NullPointerException.
        AIProvider aiProvider = newAssistant?new AIProvider():Objects.requireNonNull(ModelQueries.findById(AIProvider.class,id));
        aiProvider.setName(data.getString("name"));
        aiProvider.setDescription(data.getString("description"));
        // The API key and type are written only for a provider not yet stored. Re-saving leaves
        // both as they are, and the type cannot change after creation.
        if(!aiProvider.isPersistent()){
            aiProvider.setApiKey(data.getString("apiKey"));
            aiProvider.setType(AIProviderType.valueOf(data.getString("type")));
        }
        // The URL is read from the request only for OLLAMA providers, and other types keep
        // whatever URL they already had.
        if(aiProvider.getType() == AIProviderType.OLLAMA){
            aiProvider.setUrl(data.getString("url"));
        }
        
        aiProvider.save();
        return aiProvider.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonObject updateApiKey(AIProvider aiProvider,JsonObject data){
        // This is the only path that changes an existing provider's key, and it stores whatever
        // value is sent, including null.
        aiProvider.setApiKey(data.getString("apiKey"));
        aiProvider.save();
        return aiProvider.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void remove(AIProvider aiProvider){
        
        // The subquery selects R_ID from R_AI_MODEL rows of this provider, so the count covers
        // assistants using any of its models, not one model.
        if(ModelQueries.count(AIAssistant.class,condition->condition.addInSubquery("R_AI_MODEL_ID", "R_ID", "R_AI_MODEL",
                sub->sub.addEqual("R_AI_PROVIDER_ID", aiProvider.getId())
                ))>0){
            throw ErrorType.AI_MODEL_IN_USE.newExceptionWithMessage(
                I18n.translateWithArgs("label.ai_model_in_use", I18n.translate("label.ai_provider"))
            );
        }
        if(ModelQueries.count(VectorStore.class,condition->condition.addInSubquery("R_AI_MODEL_ID", "R_ID", "R_AI_MODEL",
                sub->sub.addEqual("R_AI_PROVIDER_ID", aiProvider.getId())
                ))>0){
            throw ErrorType.VECTOR_STORE_IN_USE.newExceptionWithMessage(
                I18n.translateWithArgs("label.vector_store_in_use", I18n.translate("label.ai_provider"))
            );
        }

        // The provider's models are deleted before the provider itself, so no model row is left
        // pointing at a deleted provider.
        ModelQueries.delete(AIModel.class,condition -> condition.addEqual("R_AI_PROVIDER_ID", aiProvider.getId()));
        aiProvider.delete();
    }
}
