/*
 * Lists the chatbot assistants that a user may use for a book. It reads the assistant ids mapped
 * to the book, queries the active chatbot-type assistants among those ids, and keeps only those
 * accessible to the user.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIAssistantStatus;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.model.ModelQueries;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class ChatbotAssistantFinder {
	public static List<AIAssistant> findChatbots(User user, Book book) {
		Set<String> assistantIds = Mapping.getSourceIds(MappingType.ASSISTANT_BOOK, book);
		// With no mapped ids it returns early, so the query is never run with an empty IN list.
		if (assistantIds.isEmpty()) {
			return Collections.emptyList();
		}
		// The database query filters on type, status and id. The per-user access check runs
		// afterwards in memory on the loaded assistants.
		return ModelQueries.findAll(AIAssistant.class, c -> {
			c.addEqual("R_TYPE", AIAssistantType.CHATBOT);
			c.addEqual("R_STATUS", AIAssistantStatus.ACTIVE);
			c.addInValues("R_ID", assistantIds);
		}).stream().filter(i -> i.isAccessibleTo(user)).collect(Collectors.toList());
	}
}
