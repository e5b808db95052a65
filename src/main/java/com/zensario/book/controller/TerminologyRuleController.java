/*
 * Manages terminology rules and checks a chapter against them. save requires EDITOR, rejects a
 * target word already used by another rule, and then calls TerminologyRules.invalidate(true), as
 * remove does. check goes through every rule and every chapter element and collects edit-mode HTML
 * with the matches highlighted. The highlighting is done by temporarily writing highlighted text
 * into the element, rendering it, and restoring the original text. For an image element the text
 * is its caption; object elements are never checked.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.ai.chatbot.TerminologyRules;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.TerminologyRule;
import com.zensario.book.domain.TerminologyRuleType;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.Finder;
import com.zensario.book.editor.SearchQuery;
import com.zensario.editor.controller.EditorChapterElementAccessHandler;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TerminologyRuleController extends BaseController {

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult load() {
        // All stored rules are sent to the "TerminologyRules" view as LIST-mode JSON.
        return new ViewResult("TerminologyRules", ModelQueries.toJsonArray(TerminologyRule.class, JsonMode.LIST));
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public JsonObject save(JsonObject json) {
        final String id = json.getString("id");
        final TerminologyRule terminologyRule = StringUtils.isBlank(id) ? new TerminologyRule() : ModelQueries.getById(TerminologyRule.class, id);
        terminologyRule.setTargetWord(json.getString("targetWord"));
        terminologyRule.setRecommendWord(json.getString("recommendWord"));
        terminologyRule.setDescription(json.getString("description"));
        // The type is set only when a rule is created; later saves keep the stored type.
        if (StringUtils.isBlank(id)) {
            terminologyRule.setType(TerminologyRuleType.valueOf(json.getString("type")));
        }

        // make sure target words are not duplicated
        final List<String> targetWords = terminologyRule.getTargetWords();
        // Each stored rule except this one is compared word by word with List.contains; for
        // example, saving words [a, b] while another rule lists b throws INVALID_PARAMETER with a
        // translated message.
        if (!targetWords.isEmpty()) {
            final List<TerminologyRule> others = ModelQueries.findAll(TerminologyRule.class);
            for (TerminologyRule other : others) {
                // For a new rule the id is blank, so no stored rule is skipped.
                if (other.getId().equals(id)) {
                    continue;
                }

                for (String word : targetWords) {
                    if (other.getTargetWords().contains(word)) {
                        throw ErrorType.INVALID_PARAMETER.newExceptionWithMessage(I18n.translate("label.duplicate_target_word"));
                    }
                }
            }
        }

        terminologyRule.save();
        // The shared rule set is invalidated only after the save has run.
        TerminologyRules.invalidate(true);
        return terminologyRule.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class
            , accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public JsonArray check(Chapter chapter, JsonObject json) {
        final List<TerminologyRule> rules = ModelQueries.findAll(TerminologyRule.class);
        final List<ChapterElement> elements = chapter.getElements();
        final JsonArray results = new JsonArray();

        for (TerminologyRule rule : rules) {
            final JsonArray elementResults = new JsonArray();

            for (ChapterElement element : elements) {
                final JsonObject elementResult = buildResultsForElement(rule, element);
                if (elementResult != null) {
                    elementResults.addValue(elementResult);
                }
            }

            if (!elementResults.isEmpty()) {
                var ruleResult = rule.toJson(null);
                ruleResult.putValue("elements", elementResults);
                results.addValue(ruleResult);
            }
        }

        return results;
    }

    private JsonObject buildResultsForElement(TerminologyRule rule, ChapterElement element) {
        // here operates directly on the element object, revert changes after processing
        final String originalText = getElementText(element);
        if (originalText == null) {
            return null;
        }

        boolean found = false;
        for (String targetWord : rule.getTargetWords()) {
            final Finder finder = new Finder(targetWord);
            // After the first matching word the element already holds highlighted text, so later
            // words search that text and highlights build up. For example, with words [x, y] both
            // present, the y pass reads the text already marked for x.
            final String elementText = found ? getElementText(element) : originalText;
            // Complex target words go through SearchQuery.highlightAll, which is given this
            // finder, and plain words through finder.highlight; in both cases the match count is
            // read from the same finder afterwards.
            final String highlighted = SearchQuery.isComplex(targetWord) ?
                    new SearchQuery(finder, elementText).highlightAll() : finder.highlight(elementText).toString();
            if (finder.getMatchCount() > 0) {
                found = true;

                // The text is written back only on a match, so a word that finds nothing leaves
                // the element text as it was.
                setElementText(element, highlighted);
            }
        }

        if (!found) {
            return null;
        }

        final String id = element.getId();
        // The id is taken off the element while toEditHtml renders and put back right afterwards;
        // the original id is reported separately under "id".
        element.setId(null);

        final JsonObject json = new JsonObject();
        json.putString("id", id);
        json.putString("html", RendererFactory.create(element).toEditHtml());

        element.setId(id);

        // Restoring the original text leaves the element as it was loaded; without this, the
        // highlight markup would stay on the element object that check reuses for later rules.
        setElementText(element, originalText);

        return json;
    }

    private static String getElementText(ChapterElement element) {
        // Image elements give their caption, or null if the config has no "caption" key; object
        // elements give null; all others give their content.
        if (element.isImage()) {
            var config = element.getConfigObject();
            if (config.hasKey("caption")) {
                return config.getString("caption");
            }

            return null;
        }

        if (element.isObject()) {
            return null;
        }

        return element.getContent();
    }

    private static void setElementText(ChapterElement element, String text) {
        if (element.isImage()) {
            var config = element.getConfigObject();
            // The caption is updated in the config and the config is stored back on the element
            // with setConfigObject.
            config.putString("caption", text);
            element.setConfigObject(config);
            return;
        }

        // Object elements never reach here, because getElementText returns null for them before
        // any text is set.
        element.setContent(text);
    }

    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    @Transactional
    public void remove(TerminologyRule terminologyRule) {
        terminologyRule.delete();
        TerminologyRules.invalidate(true);
    }
}
