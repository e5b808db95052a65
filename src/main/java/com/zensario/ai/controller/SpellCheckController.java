/*
 * Runs a spelling check or a proofread of one chapter element through the assistant's AI model and
 * returns the marked-up correction. The element's caption or content is reduced to plain text and
 * wrapped in a prompt that asks for JSON in the book's language. The model's reply is then parsed
 * back into a JsonObject. Replies that are not JSON, or are absent, come back as raw content.
 */
package com.zensario.ai.controller;

import com.zensario.ErrorType;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.ai.domain.AIAssistantType;
import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.SpellCheckType;
import com.zensario.ai.prompt.AiProviderClient;
import com.zensario.ai.prompt.Prompt;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.editor.controller.EditorChapterElementAccessHandler;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.outline.HtmlToText;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SpellCheckController extends BaseController {

	@AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class, accessTypes = {
			AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR })
	public JsonObject check(AIAssistant assistant, ChapterElement element, SpellCheckType checkType) {
		if (!assistant.isAccessibleToCurrentUser()) {
			throw ErrorType.ERROR_401.newException();
		}
		if (assistant.isNotOfType(AIAssistantType.SPELL_CHECKER)) {
			throw ErrorType.ERROR_400.newException();
		}
		String rawContent = ChapterElementHelper.getCaptionOrContent(element);
		// Blank text returns a translated notice without calling the model.
		if (StringUtils.isBlank(rawContent)) {
			return new JsonObject("content", I18n.translate("label.empty_content"));
		}
		HtmlToText htmlToText = new HtmlToText();
		String inputContent = htmlToText.toPlainText(rawContent, element.getStyleType());
		// The book comes from the request context, not from the element; a request without one
		// fails with a NullPointerException.
		Book book = Objects.requireNonNull(RequestContext.getModel(Book.class));
		AIModel model = assistant.getModel();
		Locale locale = book.getLocale();
		String prompt;
		if (checkType == SpellCheckType.SPELL_CHECK) {
			prompt = "Please check the spelling of the following text.";
		} else {
			prompt = "Please proofread the following text.";
			// Any check type other than SPELL_CHECK proofreads, and switches the assistant's type
			// to PROOFREADING before the prompt is built from it.
			assistant.setType(AIAssistantType.PROOFREADING);
		}
		Prompt p = new Prompt(prompt, assistant);
		p.appendSpaced("Highlight the changed parts using <in> for inserted text and <del> for deleted text.");
		// The language is named in English, so a book locale of Locale.GERMAN yields "Respond in
		// German."
		p.appendLine("Respond in " + locale.getDisplayLanguage(Locale.ENGLISH) + ".");
		p.appendLine("Return only the result in JSON format with two fields:");
		p.appendLine("- \"content\": the corrected text with <ins> and <del> tags");
		p.appendLine("- \"guides\": an array of explanations for each correction");
		p.appendInput(inputContent);
		JsonObject result = AiProviderClient.run(model, p);
		String content = result.getString("content");
		if (content != null) {
			JsonObject correction = null;
			// For a reply of ```json, a newline, {...}, a newline and ```, substring(8) drops the
			// seven fence characters and the newline after them, the next line drops the closing
			// three backticks, and the rest is trimmed and parsed.
			if (content.startsWith("```json") && content.endsWith("```")) {
				// strip the markdown code fence around the JSON answer
				content = content.substring(8);
				content = content.substring(0, content.length() - 3);
				JsonParser jp = new JsonParser(content.trim());
				correction = jp.parseObject();
			} else if (content.startsWith("{") && content.endsWith("}")) {
				JsonParser jp = new JsonParser(content.trim());
				correction = jp.parseObject();
			}
			if (correction != null) {
				// An exact match between the model's corrected text and the input counts as no
				// change and is reported as a translated notice.
				if (inputContent.equals(correction.getString("content"))) {
					return new JsonObject("content", I18n.translate("label.nothing_has_changed"));
				} else {
					return correction;
				}
			}
		}
		// Reached when the reply is null or is neither fenced nor a bare object, so the unparsed
		// text is returned as content.
		return new JsonObject("content", content);
	}

}
