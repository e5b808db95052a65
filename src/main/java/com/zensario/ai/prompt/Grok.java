/*
 * Inherits every request-building and reply-mapping step from OpenAI unchanged.
 */
package com.zensario.ai.prompt;

public class Grok extends OpenAI {
	
}
