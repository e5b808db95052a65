/*
 * Admin endpoints under "/ai_assistant" for listing, editing and deleting AI assistants, and for
 * configuring chatbot assistants. The list, view and form methods build a JsonObject for a named
 * view; create reuses update with no assistant, so the form gets empty fields. The transactional
 * methods change one assistant, its access grants or its ASSISTANT_VS and ASSISTANT_BOOK mappings,
 * then log who made the change. Vector store and document mappings are accepted only for CHATBOT
 * assistants, and changes to them take effect only through the Mapping table.
 */
package com.zensario.ai.controller;

import com.zensario.ErrorType;
import com.zensario.ai.chatbot.VectorStore;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIAssistantStatus;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.ai.domain.AIModel;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ParamName;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.DocumentType;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.task.domain.Channel;

import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@ParamName(name = "/ai_assistant")
public class AIAssistantController extends BaseController {

    private static final Logger log = Logger.getLogger(AIAssistantController.class.getName());

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load(){
        JsonObject data = new JsonObject();
        data.putValue("assistants", JsonConverter.toJsonArray(
            ModelQueries.findAll(AIAssistant.class, OrderBy.asc("R_NAME"))
        ));
        return new ViewResult("AIAssistants",data);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult view(AIAssistant aiAssistant){
        JsonObject data = new JsonObject();
        data.putValue("assistant",aiAssistant.toJson(JsonMode.VIEW));
        return new ViewResult("AIAssistant",data);
    }

    /**
     * Passing null makes update render the form without an "assistant" entry, so the same form
     * serves both new and existing assistants.
     */
    @AccessControl2(roles = Role.ADMIN)
    public ViewResult create(){
        return update(null);
    }

    /**
     * The types list shows only types whose supported() is true, while statuses lists every
     * AIAssistantStatus value.
     */
    @AccessControl2(roles = Role.ADMIN)
    public ViewResult update(AIAssistant aiAssistant){
        JsonObject data = new JsonObject();
        if(aiAssistant!=null) data.putValue("assistant",aiAssistant.toJson(JsonMode.FORM));
        data.putArray("types",array->{
            for(AIAssistantType type:AIAssistantType.values()){
                if(type.supported())array.addValue(type.toJson());
            }
        });
        data.putArray("statuses",array->{
            for(AIAssistantStatus status:AIAssistantStatus.values()){
                array.addValue(status.toJson());
            }
        });
        // The TreeMap keys model codes so the dropdown comes out sorted by code (codes "b", "a"
        // give "a" then "b"). A later model with the same code overwrites the earlier id.
        TreeMap<String,String> models = new TreeMap<>();
        ModelQueries.forEach(AIModel.class,model->{
            // Embedding models are left out because an assistant's model must be able to generate
            // text, and models with no code are skipped because they would have no label.
            if(model.getType().isEmbedder())return;
            String name = model.getCode();
            if(name!=null){
                models.put(name,model.getId());
            }
        });        
        data.putArray("models",array->{
            models.forEach((code,id)->{
                array.addObject(entry->{
                    entry.putString("value", id);
                    entry.putString("name", code);
                });
            });
        });
        return new ViewResult("AIAssistantForm",data);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonObject save(JsonObject data){
        String id = data.getString("id");
        // A blank id means a new assistant. Otherwise the lookup must find a record, or
        // requireNonNull throws NullPointerException and the transaction does not commit.
        AIAssistant aiAssistant = StringUtils.isBlank(id)?new AIAssistant():Objects.requireNonNull(ModelQueries.findById(AIAssistant.class,id));
        // Enum valueOf throws IllegalArgumentException when the submitted status name is unknown,
        // and NullPointerException when it is missing.
        aiAssistant.setStatus(AIAssistantStatus.valueOf(data.getString("status")));
        aiAssistant.setName(data.getString("name"));
        aiAssistant.setDescription(data.getString("description"));
        aiAssistant.setWelcomeMessage(data.getString("welcomeMessage"));
        // This is read before save(), because after saving the assistant is persistent and the
        // new-record case could no longer be told apart.
        boolean newAssistant = !aiAssistant.isPersistent();
        if(newAssistant){
            // The type is set only on creation, so a later save cannot change an existing
            // assistant's type.
            aiAssistant.setType(AIAssistantType.valueOf(data.getString("type")));
        }
        // The model is stored as a raw id attribute, taken from the "value" field the form's
        // models list supplies.
        aiAssistant.setAttribute("R_AI_MODEL_ID", data.getString("model"));
        aiAssistant.save();
        // Access for USER is granted once, when the assistant is first created, and re-saving
        // never adds a second grant.
        if(newAssistant)AccessControlHelper.grant(AccessControlType.USER, aiAssistant);
        return aiAssistant.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void remove(User user,AIAssistant aiAssistant){
        // Grants and, for chatbots, mappings are removed before the row is deleted, so no grant or
        // mapping is left pointing at a deleted assistant.
        AccessControlHelper.revokeBySubject(aiAssistant);
        if(aiAssistant.getType() == AIAssistantType.CHATBOT)Mapping.removeForAssistant(aiAssistant);
        aiAssistant.delete();
        log.info(new StringBuilder("ai_assistant(").append(aiAssistant).append(")_removed_by_").append(user).toString());
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonObject addVectorStore(User user,AIAssistant aiAssistant,VectorStore vs){
        if(aiAssistant.getType()!=AIAssistantType.CHATBOT){
            throw ErrorType.ERROR_400.newException();
        }
        // A store that is already mapped is rejected with a generic 400 rather than a dedicated
        // error.
        if(Mapping.exists(MappingType.ASSISTANT_VS, aiAssistant, vs))throw ErrorType.ERROR_400.newException();
        List<VectorStore> mappedVectorStores = aiAssistant.getVectorStores();
        // The first store mapped to an assistant is accepted with no further checks. Later stores
        // must pass the per-book and embedding-model rules below.
        if(!mappedVectorStores.isEmpty()){
            String bookId = vs.getStringAttribute("R_BOOK_ID");
            // A store with no R_BOOK_ID is never counted as sharing a book with another store.
            if(bookId!=null&&mappedVectorStores.stream().anyMatch(mappedVectorStore->bookId.equals(mappedVectorStore.getStringAttribute("R_BOOK_ID")))){
                throw ErrorType.ONLY_ONE_VECTOR_STORE_PER_DOC.newException();
            }
            // Only the first mapped store is compared. Its model name must equal the new store's,
            // so that all stores on one assistant are searched with the same embedding model.
            if(!vs.getModel().getModelName().equals(mappedVectorStores.get(0).getModel().getModelName()))throw ErrorType.EMBEDDING_MODEL_MISMATCH.newException();
        }

        Mapping.add(MappingType.ASSISTANT_VS, aiAssistant, vs);
        log.info(String.format("vector_store(%s)_added_to_ai_assistant(%s)_by_%s", vs,aiAssistant,user));        
        return vs.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void removeVectorStore(User user,AIAssistant aiAssistant,VectorStore vs){
        if(aiAssistant.getType()!=AIAssistantType.CHATBOT){
            throw ErrorType.ERROR_400.newException();
        }
        Mapping.remove(MappingType.ASSISTANT_VS, aiAssistant, vs);
        log.info(String.format("vector_store(%s)_removed_from_ai_assistant(%s)_by_%s", vs,aiAssistant,user));        
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public JsonObject addDocument(User user,AIAssistant aiAssistant,Book book){
        if(aiAssistant.getType()!=AIAssistantType.CHATBOT){
            throw ErrorType.ERROR_400.newException();
        }
        DocumentType type = book.getType();
        // Only BOOK and ARTICLE documents can be attached, and other document types fail with a
        // 400.
        if(type != DocumentType.BOOK && type != DocumentType.ARTICLE){
            throw ErrorType.ERROR_400.newException();
        }
        // A duplicate attach reports ALREADY_ADDED rather than a plain 400, so the client can tell
        // it apart from an invalid request.
        if(Mapping.exists(MappingType.ASSISTANT_BOOK, aiAssistant, book))throw ErrorType.ALREADY_ADDED.newException();
        Mapping.add(MappingType.ASSISTANT_BOOK, aiAssistant, book);
        log.info(String.format("book(%s)_added_to_ai_assistant(%s)_by_%s", book,aiAssistant,user));        
        return book.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void removeDocument(User user,AIAssistant aiAssistant,Book book){
        if(aiAssistant.getType()!=AIAssistantType.CHATBOT){
            throw ErrorType.ERROR_400.newException();
        }
        // There is no existence check here, so removing a book that was never attached raises no
        // error from this method.
        Mapping.remove(MappingType.ASSISTANT_BOOK, aiAssistant, book);
        log.info(String.format("book(%s)_removed_from_ai_assistant(%s)_by_%s", book,aiAssistant,user));        
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void changeOption(User user,AIAssistant aiAssistant,JsonObject data){
        if(data.hasKey("opened")){
            aiAssistant.setConfig("opened",data.isTrue("opened"));
        }else if(data.hasKey("isLoggable")){
            aiAssistant.setConfig("isLoggable",data.isTrue("isLoggable"));
        }else if(data.hasKey("useToolUse")){
            aiAssistant.setConfig("useToolUse",data.isTrue("useToolUse"));
        }else if(data.hasKey("useRerank")){
            aiAssistant.setConfig("useRerank",data.isTrue("useRerank"));
        }else if(data.hasKey("useRrf")){
            aiAssistant.setConfig("useRrf",data.isTrue("useRrf"));
        }else if(data.hasKey("useMultiQuery")){
            aiAssistant.setConfig("useMultiQuery",data.isTrue("useMultiQuery"));
        }else if(data.hasKey("useHyde")){
            aiAssistant.setConfig("useHyde",data.isTrue("useHyde"));
        }else if(data.hasKey("useAdaptiveRetrieval")){
            aiAssistant.setConfig("useAdaptiveRetrieval",data.isTrue("useAdaptiveRetrieval"));
        }else if(data.hasKey("useSelfCorrection")){
            aiAssistant.setConfig("useSelfCorrection",data.isTrue("useSelfCorrection"));
        }
        aiAssistant.save();
        log.info(String.format("ai_assistant(%s)_option_changed_%s_by_%s", aiAssistant,data.render(),user));        
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void setStyleGuide(User user,AIAssistant aiAssistant,Chapter chapter){
        // The config stores only the chapter's id, and removeStyleGuide clears it by setting null.
        aiAssistant.setConfig("styleGuide",chapter.getId());
        aiAssistant.save();
        log.info(String.format("ai_assistant(%s)_style_guide_setted_%s_by_%s", aiAssistant,chapter,user));
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void removeStyleGuide(User user,AIAssistant aiAssistant){
        aiAssistant.setConfig("styleGuide",null);
        aiAssistant.save();
        log.info(String.format("ai_assistant(%s)_style_guide_removed_by_%s", aiAssistant,user));
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void setChannel(User user,AIAssistant aiAssistant,Channel channel){
        // Like the style guide, only the channel id is kept in config, and removeChannel resets it
        // to null.
        aiAssistant.setConfig("channel",channel.getId());
        aiAssistant.save();
        log.info(String.format("ai_assistant(%s)_channel(%s)_set_by_%s", aiAssistant,channel,user));
    }

    @AccessControl2(roles = Role.ADMIN)
    @Transactional
    public void removeChannel(User user,AIAssistant aiAssistant){
        aiAssistant.setConfig("channel",null);
        aiAssistant.save();
        log.info(String.format("ai_assistant(%s)_channel_removed_by_%s", aiAssistant,user));
    }
}
