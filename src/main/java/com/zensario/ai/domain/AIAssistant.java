/*
 * Represents a stored AI assistant with cached attributes, and finds its language model, vector
 * stores, documents, theme, style guide and channel through queries that run lazily or on demand.
 * An opened chatbot is open to anyone; in every other case user access control decides. Each
 * retrieval feature flag is a config boolean that falls back to false. toJson builds a different
 * payload per mode: FORM keeps the raw model id, VIEW adds the access summary, the flags and
 * related records, and WEB renders a chatbot's welcome message with a list of supporting documents
 * put in place of the ${docs} placeholder.
 */
package com.zensario.ai.domain;

import com.zensario.ErrorType;
import com.zensario.ai.chatbot.VectorStore;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.User;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.TableName;
import com.zensario.task.domain.Channel;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeMode;
import com.zensario.theme.ThemeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@TableName(tableName = "AI_ASSISTANT")
public class AIAssistant extends Model {

	// attributes cache
	private AIAssistantType type;
	/**
	 * Raw name, which may hold the ${model} placeholder; getName expands it, while toJson writes
	 * this raw value first.
	 */
	private String name;
	private String description;
	private String welcomeMessage;
	private AIAssistantStatus status;
	/**
	 * Filled by getModel from the R_AI_MODEL_ID attribute and reused after that.
	 */
	private AIModel aiModel;
	/**
	 * Loaded on the first filterVectorStores call; callers get a copy or a filtered list, never
	 * this list itself.
	 */
	private List<VectorStore> vectorStores;
	
	public final void setDescription(String description) {
	    this.description = description;
	}
	
	public final void setWelcomeMessage(String welcomeMessage) {
	    this.welcomeMessage = welcomeMessage;
	}

    /**
     * Expands ${model} with the model's name, e.g. 'Ask ${model}' with model name 'm1' gives 'Ask
     * m1'; without a model the raw name is returned.
     */
    public String getName() {
        // ${model} will be replaced with actual LLM model
        if (name != null && name.contains("${model}")) {
            AIModel model = getModel();
            if (model != null) {
                return name.replaceAll("\\$\\{model}", model.getModelName());
            }
        }
        return name;
    }
    
    public final void setName(String name) {
        this.name = name;
    }

    private boolean isOfType(AIAssistantType toCheck) {
        return this.type == toCheck;
    }
    
    /**
     * Also true when no type is set, since null differs from every constant.
     */
    public final boolean isNotOfType(AIAssistantType toCheck) {
        return !isOfType(toCheck); 
    }

	public AIAssistantType getType() {
		return type;
	}

	public final void setType(AIAssistantType type) {
		this.type = type;
	}
	
	public boolean isActive() {
	    return status == AIAssistantStatus.ACTIVE;
	}
	
	public final void setStatus(AIAssistantStatus status) {
	    this.status = status;
	}

	public AIModel getModel() {
		// Queries only while nothing is cached; a null result leaves the cache empty, so the next
		// call queries again.
		if (aiModel == null) {
			aiModel = ModelQueries.findById(AIModel.class, this.getStringAttribute("R_AI_MODEL_ID"));
		}
		return aiModel;
	}

	public final boolean isAccessibleToCurrentUser() {
	    return isAccessibleTo(RequestContext.getUser());
	}
	
	/**
	 * An opened chatbot admits whatever user is passed; every other case goes to user-level access
	 * control.
	 */
	public final boolean isAccessibleTo(User user) {
	    // chatbot is public if opened to all
	    if (this.type == AIAssistantType.CHATBOT && isOpened()) {
	        return true;
	    }
	    // otherwise user access control applies
	    return AccessControlHelper.hasAccess(this, user, AccessControlType.USER);
	}
	
	private boolean isOpened() {
	    // Only chatbots read the 'opened' flag; any other type counts as not opened whatever the
	    // flag says.
	    return this.type == AIAssistantType.CHATBOT && getConfigBoolean("opened", false); 
	}

    /**
     * This getter and the flag getters below read boolean config keys and pass false as the
     * fallback for an absent key.
     */
    public boolean isLoggable() {
        return getConfigBoolean("isLoggable", false);
    }

    public final boolean isUseToolUse() {
        return getConfigBoolean("useToolUse", false);
    }
	
    public final boolean isUseRerank() {
        return getConfigBoolean("useRerank", false);
    }
    
    public final boolean isUseRrf() {
        return getConfigBoolean("useRrf", false);
    }
    
    public final boolean isUseMultiQuery() {
        return getConfigBoolean("useMultiQuery", false);
    }
    
    public final boolean isUseHyde() {
        return getConfigBoolean("useHyde", false);
    }
    
    public final boolean isUseAdaptiveRetrieval() {
        return getConfigBoolean("useAdaptiveRetrieval", false);
    }
    
    public final boolean isUseSelfCorrection() {
        return getConfigBoolean("useSelfCorrection", false);
    }
    
    public List<VectorStore> getVectorStores() {
        // An empty input has no bookIds, so every linked vector store comes back in a fresh list.
        return filterVectorStores(new JsonObject());
    }

    public final List<VectorStore> filterVectorStores(final JsonObject input) {
	    // Only chatbots have vector stores; other types raise a 400 error.
	    if (type != AIAssistantType.CHATBOT) {
	        throw ErrorType.ERROR_400.newException();
	    }
	    
	    // Loads once per instance through ASSISTANT_VS mappings; an empty id set skips the query
	    // and caches an immutable empty list.
	    if (vectorStores == null) {
            final Set<String> vectorStoreIds = Mapping.getTargetIds(MappingType.ASSISTANT_VS, this);
            vectorStores = vectorStoreIds.isEmpty() ? Collections.emptyList()
                    : ModelQueries.findAll(VectorStore.class, q -> q.addInValues("R_ID", vectorStoreIds));
        }
	    // filter by doc ids
	    final Set<String> bookIds = new HashSet<>();
	    input.forEachString("bookIds", bookIds::add);
	    // Keeps the stores whose R_BOOK_ID is among the requested ids, e.g. bookIds [b1] over
	    // stores for b1 and b2 keeps only the b1 store; absent or empty bookIds keeps all.
	    if (!bookIds.isEmpty()) {
	        return vectorStores.stream().filter(vs -> bookIds.contains(vs.getStringAttribute("R_BOOK_ID"))).collect(Collectors.toList());
	    } else {
	        // Copied so callers can change the result without touching the cache.
	        return new ArrayList<>(vectorStores);
	    }
	}
	
	public List<Book> getDocuments() {
	    if (type != AIAssistantType.CHATBOT) {
            throw ErrorType.ERROR_400.newException();
        }
        // Books linked directly through ASSISTANT_BOOK mappings and sorted by title, without
        // regard to which books have vector stores.
        final Set<String> bookIds = Mapping.getTargetIds(MappingType.ASSISTANT_BOOK, this);
        return bookIds.isEmpty() ? Collections.emptyList() :
            ModelQueries.findAll(Book.class, q -> q.addInValues("R_ID", bookIds), OrderBy.asc("R_TITLE"));
	}
	
	/**
     * docs that are used in chatbot conversation
     */
    public List<Book> getVectorStoreDocuments() {
        final JsonObject input = new JsonObject();
        if (type != AIAssistantType.CHATBOT) {
            throw ErrorType.ERROR_400.newException();
        }
        /*
         * If a filter was applied to the chat session, only the documents associated with that filter
         * were used for generating the response. Otherwise, all documents referenced by the chatbot
         * assistant were used.
         */
        final Set<String> requestedBookIds = new HashSet<>();
        input.forEachString("bookIds", requestedBookIds::add);
        // Collects the distinct book ids of the assistant's vector stores and then loads those
        // books ordered by title; with no ids the query is skipped.
        final Set<String> bookIds = getVectorStores().stream()
                .map(vs -> vs.getStringAttribute("R_BOOK_ID"))
                .filter(bookId -> requestedBookIds.isEmpty() || requestedBookIds.contains(bookId))
                .collect(Collectors.toSet());
        return bookIds.isEmpty() ? Collections.emptyList() :
            ModelQueries.findAll(Book.class, q -> q.addInValues("R_ID", bookIds), OrderBy.asc("R_TITLE"));
    }
	
	public Chapter getStyleGuide() {
		// Chapter whose id is stored under the 'styleGuide' config key.
		return Chapter.findById(getConfigString("styleGuide", null));
	}
	
	public Channel getChannel() {
	    return Channel.findById(getConfigString("channel", null));
	}
	
	public Theme getWebTheme() {
        Theme theme = ModelQueries.findById(Theme.class, this.getStringAttribute("R_WEB_THEME_ID"));
        // Falls back to a new light web theme that is not stored, so callers always get a non-null
        // theme.
        if (theme == null) {
            theme = new Theme();
            theme.setType(ThemeType.WEB);
            theme.setMode(ThemeMode.LIGHT);
        }
        return theme;
    }

	@Override
	public JsonObject toJson(final JsonMode mode) {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		json.putEnum("type", type);
		json.putString("typeLabel", TextUtils.enumLabel(type));
		json.putEnum("status", status);
		json.putString("name", name);
		json.putString("description", description);
		json.putString("welcomeMessage", welcomeMessage);
		json.putLong("createTime", getCreateTimeInMillis());
		json.putLong("updateTime", getUpdateTimeInMillis());

		// FORM keeps the raw name and model id for editing; the other modes overwrite the name
		// with its ${model} expansion and show the model as its provider/model code.
		if (mode == JsonMode.FORM) {
			json.putString("model", getStringAttribute("R_AI_MODEL_ID"));
		} else {
			json.putString("name", getName());
			AIModel m = getModel();
			if (m != null) {
				json.putString("model", m.getCode());
			}
		}

		// VIEW adds the access summary and, by type, either the chatbot's retrieval flags, stores,
		// documents and channel or the author's style guide.
		if (mode == JsonMode.VIEW) {
            json.putValue("ac", AccessControlHelper.accessSummary(this));
            json.putBoolean("isLoggable", isLoggable());

            if (type == AIAssistantType.CHATBOT) {
                json.putBoolean("useToolUse", isUseToolUse());
                json.putBoolean("useRerank", isUseRerank());
                json.putBoolean("useRrf", isUseRrf());
                json.putBoolean("useMultiQuery", isUseMultiQuery());
                json.putBoolean("useHyde", isUseHyde());
                json.putBoolean("useAdaptiveRetrieval", isUseAdaptiveRetrieval());
                json.putBoolean("useSelfCorrection", isUseSelfCorrection());
                json.putBoolean("opened", isOpened());

                json.putValue("vectorStores", JsonConverter.toJsonArray(getVectorStores()));

                json.putValue("documents", JsonConverter.toJsonArray(getDocuments()));

                Channel channel = getChannel();
                if (channel != null) {
                    json.putValue("channel", channel.toJson(JsonMode.SIMPLE));
                }
            } else if (type == AIAssistantType.AUTHOR) {
                Chapter styleGuide = getStyleGuide();
                if (styleGuide != null) {
                    json.putValue("styleGuide", styleGuide.toJson(JsonMode.SIMPLE));
                }
            }
		} else if (mode == JsonMode.WEB && type == AIAssistantType.CHATBOT) {
            final List<Book> docs = getVectorStoreDocuments();
            if (!docs.isEmpty()) {
                if (StringUtils.isNotBlank(this.welcomeMessage)) {
                    // Escaped before the generated HTML goes in, so the message's own markup shows
                    // as text while the docs list stays markup.
                    welcomeMessage = WebUtils.escapeHtml(welcomeMessage);
                    // render link to supporting docs
                    if (welcomeMessage.contains("${docs}")) {
                        // Builds a paragraph with the translated label, then a list with one item
                        // per document, each item a link to that document's view page that opens
                        // in a new tab.
                        XmlWriter xml = new XmlWriter();
                        xml.openTag("p")
                                .appendI18n("label.chatbot_answers_based_on");
                        xml.openTag("ul");
                        docs.forEach(doc -> {
                            xml.openTag("li")
                                .openTag("a", "href", "/r/document/view/" + doc.getId(), "target", "_blank")
                                    .appendText(doc.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD))
                                .openTag("/a")
                            .openTag("/li");
                        });
                        xml.openTag("/ul");
                        // The placeholder is quoted as a literal pattern, and the replacement is
                        // quoted so that the generated HTML is inserted literally.
                        welcomeMessage = welcomeMessage.replaceAll(Pattern.quote("${docs}"), Matcher.quoteReplacement(xml.toString()));
                    }
                    json.putString("welcomeMessage", welcomeMessage);
                }
                // docs used to restrict answers 
                json.putArray("documents", array -> docs.forEach(doc -> {
                        array.addObject(item -> {
                            item.putString("id", doc.getId());
                            item.putString("title", doc.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                        }); 
                    }));
            }
            Channel channel = getChannel();
            if (channel != null) {
                json.putValue("channel", channel.toJson(JsonMode.SIMPLE));
            }
        }
		return json;
	}

	@Override
	public String toString() {
		// Id plus the expanded name, e.g. 'a1/Ask m1'.
		return String.format("%s/%s", getId(), getName());
	}

}
