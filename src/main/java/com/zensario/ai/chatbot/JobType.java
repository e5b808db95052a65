/*
 * Names the pipeline stages under which a chatbot log entry can be recorded; ChatLogFactory stores
 * the constant's name.
 */
package com.zensario.ai.chatbot;

public enum JobType {
	QUERY_EMBEDDING, QUERY_TRANSFORMATION, CANDIDATE_RETRIEVAL, TOOL, ANSWER, SELF_CORRECTION;
}
