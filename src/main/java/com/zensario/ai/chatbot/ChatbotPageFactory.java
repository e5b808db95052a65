/*
 * Builds the chatbot page for either an assistant id or a book id. The id is resolved to candidate
 * assistants, and only chatbot-type ones the current user can access are kept. The first of those
 * names the page and sets its module. The page gets the chatbot styles and scripts plus an inline
 * init script. That script's options carry every kept assistant as web JSON and a fresh random hex
 * session id.
 */
package com.zensario.ai.chatbot;

import com.zensario.ErrorType;
import com.zensario.ModuleType;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ChatbotPageFactory {

    public final Page buildPage(User currentUser, String idOrBookId) {
        List<AIAssistant> assistants = new ArrayList<>();

        // The id is tried as an assistant first. Only when no assistant matches is it read as a
        // book id, whose chatbots come from the finder; an unknown book leaves the list empty.
        AIAssistant assistant = ModelQueries.findById(AIAssistant.class, idOrBookId);
        if (assistant == null) {
            Book book = BookUtils.findBookById(idOrBookId);
            if (book != null) {
                assistants.addAll(ChatbotAssistantFinder.findChatbots(currentUser, book));
            }
        } else {
            assistants.add(assistant);
        }

        List<AIAssistant> chatbotAssistants = assistants.stream()
                .filter(it -> it.getType() == AIAssistantType.CHATBOT)
                .filter(AIAssistant::isAccessibleToCurrentUser)
                .collect(Collectors.toList());

        if (chatbotAssistants.isEmpty()) {
            // When no usable assistant remains, an anonymous user gets a login-required error and
            // a signed-in user gets a 401 error.
            throw (currentUser == null ? ErrorType.LOGIN_REQUIRED : ErrorType.ERROR_401).newException();
        }

        AIAssistant selectedAssistant = chatbotAssistants.get(0);
        JsonObject option = ModuleType.CHATBOT.createOption();

        Page page = new Page(selectedAssistant.getName(), RequestContext.getLocale());
        page.addWebStyles(Web.WEB, Web.CHATBOT, Web.DOC, Web.CONTENT, Web.WV);
        page.applyModuleWithAssistant(ModuleType.CHATBOT, selectedAssistant);

        page.addWebScripts(Web.WEB, Web.CHATBOT, Web.DOC, Web.CONTENT, Web.WV);
        option.putValue("assistants", JsonConverter.toJsonArrayWithMode(chatbotAssistants, JsonMode.WEB));
        option.putString("sessionId", AppUtils.generateRandomHex());
        page.addFormattedScript("Applications.init(() => new ChatbotController(), %s);", option);

        return page;
    }
}
