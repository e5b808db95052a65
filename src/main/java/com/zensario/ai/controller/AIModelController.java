/*
 * Admin endpoints under "/ai_model" for adding, removing and trying out a provider's models.
 * getTypes and create keep each provider to at most one model of each built-in type, while
 * createCustom allows several custom models told apart by name. remove refuses to delete a model
 * that any assistant or vector store still uses, and test sends a prompt to a text model through
 * AiProviderClient.
 */
package com.zensario.ai.controller;

import com.zensario.ErrorType;
import com.zensario.ai.chatbot.VectorStore;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.AIModelType;
import com.zensario.ai.domain.AIProvider;
import com.zensario.ai.prompt.AiProviderClient;
import com.zensario.ai.prompt.Prompt;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ParamName;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.HashSet;
import java.util.Set;

@ParamName(name = "/ai_model")
public class AIModelController extends BaseController {

    @AccessControl2(roles = Role.ADMIN)
    public JsonArray getTypes(AIProvider provider){
        JsonObject data = new JsonObject();
        data.putValue("types", JsonConverter.toJsonArray(
            ModelQueries.findAll(AIProvider.class, OrderBy.asc("R_NAME"))
        ));

        // The set holds the types this provider already has a model of, for the filter below.
        Set<AIModelType> types = new HashSet<>();
        provider.getModels().forEach(model->{
            types.add(model.getType());
        });

        // only types the provider supports and that it has no model of yet
        return JsonConverter.buildArray(array -> {
            for(AIModelType type:AIModelType.values()){
                if(type.support(provider)&&!types.contains(type))array.addValue(type.toJson());
            }
        });
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonObject create(AIProvider provider,AIModelType type){
        if(!type.support(provider))throw ErrorType.ERROR_400.newException();
        // If the provider already has a model of this type, nothing is inserted and null is
        // returned, which makes a repeated create a no-op.
        if(ModelQueries.count(AIModel.class,condition->{
            condition.addEqual("R_AI_PROVIDER_ID", provider.getId());
            condition.addEqual("R_TYPE", type);
        })>0){
            return null;
        }
        AIModel model = new AIModel();
        model.setAttribute("R_AI_PROVIDER_ID", provider.getId());
        model.setType(type);
        model.insert();
        return model.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonObject createCustom(AIProvider provider,JsonObject data){
        // The isEmbedder flag alone chooses between the two custom types, and a missing flag gives
        // CUSTOM_MODEL.
        AIModelType type = data.isTrue("isEmbedder") ? AIModelType.CUSTOM_EMBEDDING_MODEL : AIModelType.CUSTOM_MODEL;
        // Custom models are unique per provider, type and name, so the same name can exist once as
        // a chat model and once as an embedding model.
        if(ModelQueries.count(AIModel.class,condition->{
            condition.addEqual("R_AI_PROVIDER_ID", provider.getId());
            condition.addEqual("R_TYPE", type);
            condition.addEqual("R_NAME", data.getString("name"));
        })>0){
            return null;
        }
        AIModel model = new AIModel();
        model.setAttribute("R_AI_PROVIDER_ID", provider.getId());
        model.setType(type);
        model.setName(data.getString("name"));
        model.insert();
        return model.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void remove(AIModel model){
        // Both usage checks run before delete, so an assistant or vector store is never left
        // pointing at a missing model. Each check throws a localized error that names the model.
        if(ModelQueries.count(AIAssistant.class,condition->condition.addEqual("R_AI_MODEL_ID", model.getId()))>0){
            throw ErrorType.AI_MODEL_IN_USE.newExceptionWithMessage(
                I18n.translateWithArgs("label.ai_model_in_use", I18n.translate("label.ai_model"))
            );
        }
        if(ModelQueries.count(VectorStore.class,condition->condition.addEqual("R_AI_MODEL_ID", model.getId()))>0){
            throw ErrorType.VECTOR_STORE_IN_USE.newExceptionWithMessage(
                I18n.translateWithArgs("label.vector_store_in_use", I18n.translate("label.ai_model"))
            );
        }
        
        model.delete();
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonObject test(AIModel model,JsonObject data){
        // Embedding models produce no text reply to a prompt, so testing them is rejected with a
        // 400.
        if(model.getType().isEmbedder())throw ErrorType.ERROR_400.newException();
        return AiProviderClient.run(model,new Prompt(data,model));
    }
}
