/*
 * Builds a chatbot log entry that carries the model name, the provider id copied from the model,
 * and the job type's constant name (for example "ANSWER"). The session and parent ids are attached
 * only when they are non-blank, and the entry is then returned to the caller.
 */
package com.zensario.ai.chatbot;

import com.zensario.ai.domain.AILog;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.ai.domain.AIModel;

import org.apache.commons.lang3.StringUtils;

final class ChatLogFactory {
	static AILog createLog(JobType jobType, AIModel aiModel, String sessionId, String parentId) {
		AILog aiLog = new AILog();
		aiLog.setType(AIAssistantType.CHATBOT);
		aiLog.setModel(aiModel.getModelName());
		aiLog.setAttribute("R_AI_PROVIDER_ID", aiModel.getStringAttribute("R_AI_PROVIDER_ID"));
		aiLog.setAttribute("R_JOB", jobType.name());
		if (StringUtils.isNotBlank(sessionId)) {
			aiLog.setAttribute("R_SESSION_ID", sessionId);
		}
		if (StringUtils.isNotBlank(parentId)) {
			aiLog.setAttribute("R_PARENT_ID", parentId);
		}
		return aiLog;
	}
}
