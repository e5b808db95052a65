/*
 * Mutable box through which embedding calls report their saved log's id.
 */
package com.zensario.ai.chatbot;

final class LogIdHolder {

    String logId;
}
