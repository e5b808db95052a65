/*
 * Kinds of assistant: language-model tasks, a test type and embedding types. supported() is true
 * only for AUTHOR, CHATBOT, ICON_SUGGESTER and SPELL_CHECKER, so PROOFREADING, TEST and both
 * embedding types are left out.
 */
package com.zensario.ai.domain;

import com.zensario.base.tool.text.TextUtils;
import com.zensario.json.JsonObject;

public enum AIAssistantType {

	AUTHOR, CHATBOT, ICON_SUGGESTER, SPELL_CHECKER, PROOFREADING, // LLMs
	TEST, // test
	EMBEDDINGS, EMBEDDINGS_SYNC; // embeddings
	
	public final boolean supported() {
	    return this == AUTHOR || this == CHATBOT || this == ICON_SUGGESTER || this == SPELL_CHECKER;
	}
	
	public final String getName() {
	    return TextUtils.enumLabel(this);
	}

    public final JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.putString("value", toString());
        json.putString("name", getName());
        return json;
    }
	
}
