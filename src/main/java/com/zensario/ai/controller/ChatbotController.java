/*
 * Serves the chatbot: chat, answer and clarify requests, keyword suggestions and library search,
 * answer feedback and the chatbot page itself, plus two admin-only retrieval checks. Every method
 * that takes an assistant first runs checkAssistant, then delegates to ChatbotService,
 * ChatbotLibrary or ChatbotRetriever for the actual work. Answers are localized by the signed-in
 * user's locale, or by the request locale for anonymous callers. Feedback is recorded on an
 * existing AILog rather than through an assistant.
 */
package com.zensario.ai.controller;

import com.zensario.ErrorType;
import com.zensario.ai.chatbot.ChatbotLibrary;
import com.zensario.ai.chatbot.ChatbotPageFactory;
import com.zensario.ai.chatbot.ChatbotRetriever;
import com.zensario.ai.chatbot.ChatbotService;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.ai.domain.AILog;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.web.WebUtils;
import com.zensario.book.feedback.FeedbackType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.Locale;
import java.util.logging.Logger;

public class ChatbotController extends BaseController {

	private static final Logger logger = Logger.getLogger(ChatbotController.class.getName());

	@AccessControl2(allowAnonymous = true)
	public JsonObject search(AIAssistant assistant, JsonObject post) {
		checkAssistant(assistant);
		ChatbotService service = new ChatbotService();
		// search passes the raw post to chat with no locale, unlike answer and clarify.
		return service.chat(assistant, post);
	}

	@AccessControl2(allowAnonymous = true)
	public JsonObject answer(AIAssistant assistant, JsonObject post) {
		checkAssistant(assistant);
		ChatbotService service = new ChatbotService();
		Locale locale = currentLocale();
		return service.respond(assistant, post, locale);
	}

	@AccessControl2(allowAnonymous = true)
	public JsonObject clarify(AIAssistant assistant, JsonObject post) {
		checkAssistant(assistant);
		ChatbotService service = new ChatbotService();
		Locale locale = currentLocale();
		// clarify differs from answer only in calling respondWithRetrieval.
		return service.respondWithRetrieval(assistant, post, locale);
	}

	@AccessControl2(allowAnonymous = true)
	public void feedback(User user, AILog log, FeedbackType feedback) {
		// A missing log or feedback value is a 400, as is a log from another assistant type or any
		// rating other than the two accepted ones.
		if (log != null && feedback != null) {
			if (log.getType() != AIAssistantType.CHATBOT) {
				throw ErrorType.ERROR_400.newException();
			}
			if (feedback != FeedbackType.VERY_HELPFUL && feedback != FeedbackType.NOT_VERY_HELPFUL) {
				throw ErrorType.ERROR_400.newException();
			}
			// The rating is stored by enum name under R_FEEDBACK, so a second call for the same
			// log overwrites the first.
			log.setAttribute("R_FEEDBACK", feedback.name());
			log.save();
			logger.info(String.format("chatbot_feedback_saved(log=%s, feedback=%s, user=%s)", log.getId(),
					feedback.name(), user));
		} else {
			throw ErrorType.ERROR_400.newException();
		}
	}

	@AccessControl2(allowAnonymous = true)
	public JsonArray keywordSuggestion(AIAssistant assistant) {
		checkAssistant(assistant);
		ChatbotLibrary library = new ChatbotLibrary();
		return ChatbotLibrary.collectCodes(assistant);
	}

	@AccessControl2(allowAnonymous = true)
	public JsonObject keywordSearch(AIAssistant assistant, JsonObject post) {
		checkAssistant(assistant);
		ChatbotLibrary library = new ChatbotLibrary();
		return ChatbotLibrary.searchLibrary(assistant, post.getString("keyword"));
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject test(AIAssistant assistant, JsonObject post) {
		checkAssistant(assistant);
		ChatbotRetriever retriever = new ChatbotRetriever();
		// test searches content for a single prompt, while evaluate also passes the posted history
		// to buildSearchResult.
		return ChatbotRetriever.searchContent(assistant, post.getString("prompt"));
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject evaluate(AIAssistant assistant, JsonObject post) {
		checkAssistant(assistant);
		ChatbotRetriever retriever = new ChatbotRetriever();
		return retriever.buildSearchResult(assistant, post.getString("prompt"), post.getArray("history"));
	}

	@AccessControl2(allowAnonymous = true)
	public void open(User user, String langCode) {
		ChatbotPageFactory factory = new ChatbotPageFactory();
		// The page is written straight to the inherited response instead of being returned.
		WebUtils.writePage(response, factory.buildPage(user, langCode));
	}

	/**
	 * Both failures give 401: AI switched off in preferences, or an assistant the current user may
	 * not use.
	 */
	private static void checkAssistant(AIAssistant assistant) {
		if (!Preference.ENABLE_AI.configured()) {
			throw ErrorType.ERROR_401.newException();
		}
		if (!assistant.isAccessibleToCurrentUser()) {
			throw ErrorType.ERROR_401.newException();
		}
	}

	private Locale currentLocale() {
		User user = currentUser();
		if (user == null) {
			return RequestContext.getLocale();
		}
		return user.getLocale();
	}

}
