/*
 * Serves the chapter translation editor. load renders the editor page with its options, and
 * getElements and getElementPlainContent feed chapter text to the client. save writes back edited
 * titles or element content and records submitted sentence pairs in translation memory. Other
 * endpoints query translation memory, call the machine translators and change a book's source and
 * target languages. Endpoints that take a chapter require the translator role plus book owner or
 * collaborator access, and search and the translator endpoints require only the role.
 */
package com.zensario.translate.controller;

import com.zensario.ErrorType;
import com.zensario.ModuleType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.UserPreference;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.theme.StyleType;
import com.zensario.translate.LocaleUtils;
import com.zensario.translate.domain.DeepLTranslator;
import com.zensario.translate.domain.GoogleTranslator;
import com.zensario.translate.domain.PapagoTranslator;
import com.zensario.translate.domain.TranslationMemory;
import com.zensario.translate.domain.TranslationMemoryService;
import com.zensario.translate.domain.TranslationRequest;
import com.zensario.translate.domain.TranslationResult;
import com.zensario.translate.domain.TranslatorType;
import com.zensario.translate.marker.TranslateMarker;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Server endpoints of the chapter translation editor.
 */
public class TranslateController extends BaseController {

    @AccessControl2(roles = Role.TRANSLATOR, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public void load(Chapter chapter) {
        // Editing is refused whenever the chapter is edit-disabled; getElements and
        // save check the same.
        if (chapter.isEditDisabled()) {
            throw ErrorType.EDIT_DISABLED.newException();
        }

        new TranslateMarker();

        // The page title joins the translated label with the chapter title reduced to plain text
        // without markdown; the page uses the book's locale.
        Page page = new Page(I18n.translate("label.translate_editor") + " - " + chapter.resolveTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.REMOVE_MD}), chapter.getBook().getLocale());

        page.addWebStyles(Web.WEB, Web.TRANSLATE);
        page.applyModule(ModuleType.TRANSLATE);
        page.addWebScripts(Web.WEB, Web.TRANSLATE);

        JsonObject option = ModuleType.TRANSLATE.createOption();
        option.putString("id", chapter.getId());

        // Each boolean records whether the matching translator preference is configured.
        option.putBoolean("google", Preference.GOOGLE_TRANSLATE_OPTION.configured());
        option.putBoolean("papago", Preference.PAPAGO_OPTION.configured());
        option.putBoolean("deepL", Preference.DEEP_L_OPTION.configured());

        Book book = chapter.getBook();
        Locale locale = book.getLocale();
        String pref;
        // originalLanguage is sent only when the per-book preference holds non-blank text, while
        // translationLanguage is always sent as the book locale's toString form, such as en or
        // pt_BR.
        if (StringUtils.isNotBlank(pref = LocaleUtils.originalLanguagePref(book).getValue())) {
            option.putString("originalLanguage", pref);
        }
        option.putString("translationLanguage", locale.toString());
        // The option JSON is formatted into the inline script that initializes the client-side
        // controller.
        page.addFormattedScript("Applications.init(() => new TranslateController(), %s);", option);

        WebUtils.writePage(response, page);
    }

    @AccessControl2(roles = Role.TRANSLATOR, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public JsonObject getElements(Chapter chapter) {
        if (chapter.isEditDisabled()) {
            throw ErrorType.EDIT_DISABLED.newException();
        }

        JsonObject result = new JsonObject();
        result.putString("id", chapter.getId());
        // Title, subtitle and subject are sent with markdown removed, and the title is also
        // reduced to a plain title.
        result.putString("title", chapter.resolveTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.REMOVE_MD}));
        result.putString("subtitle", chapter.resolveSubtitle(TextMode.REMOVE_MD));
        result.putString("subject", chapter.resolveSubject(TextMode.REMOVE_MD));

        result.putArray("elements", array -> {
            for (ChapterElement element : chapter.getElements()) {
                // Object elements and proofreading-styled elements are left out; each remaining
                // element is sent with its id, type and edit-mode HTML.
                if (element.isObject() || element.getStyleType() == StyleType.PROOFREADING) {
                    continue;
                }

                array.addObject(object -> {
                    object.putString("id", element.getId());
                    object.putString("type", element.getType());
                    object.putString("html", RendererFactory.create(element).toEditHtml());
                });
            }
        });

        return result;
    }

    @AccessControl2(roles = Role.TRANSLATOR, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public JsonObject getElementPlainContent(String chapterId, String id) {
        ChapterElement element;

        String content;
        // When ChapterElementHelper.findElement returns an element for chapterId, its text is used
        // directly.
        if ((element = ChapterElementHelper.findElement(chapterId)) != null) {
            if (element.isImage()) {
                // An image's translatable text is its caption config, with null as the given
                // default.
                content = element.getConfigString("caption", null);
            } else {
                content = element.getContent();
            }
        } else {
            // Otherwise chapterId is loaded as a chapter, and id picks its title, subtitle or
            // subject; any other id yields null content.
            Chapter chapter = Chapter.findById(chapterId);
            content = "title".equals(id)
                    ? chapter.getTitle()
                    : "subtitle".equals(id)
                        ? chapter.getSubtitle()
                        : "subject".equals(id)
                            ? chapter.getSubject()
                            : null
                    ;
        }

        // The reply is a single-entry object under the key content.
        return new JsonObject(new Object[]{"content", content});
    }

    @AccessControl2(roles = Role.TRANSLATOR, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public void save(Chapter chapter, JsonObject data) {
        if (chapter.isEditDisabled()) {
            throw ErrorType.EDIT_DISABLED.newException();
        }

        String content = data.getString("content");
        String type = data.getString("type");
        Book book = chapter.getBook();

        TranslationMemoryService tms = TranslationMemoryService.getInstance();
        // Every submitted before/after pair is stored as a manual translation from the book's
        // original-language locale to its translation locale. This runs before any field is saved,
        // so it happens even when nothing else changes.
        data.forEachObject("sentences", object -> tms.addManualTranslation(LocaleUtils.localeOf(book), object.getString("before"), LocaleUtils.translationLocale(book), object.getString("after")));

        String capitalized;

        // Title, subtitle and subject are capitalized and saved only when the result is non-null
        // and differs from the stored value; these branches return without printing any HTML.
        if ("title".equals(type)) {
            if ((capitalized = LocaleUtils.capitalize(content)) != null && !capitalized.equals(chapter.getTitle())) {
                chapter.setTitle(capitalized);
                chapter.save();
                return;
            }
            return;
        }

        if ("subtitle".equals(type)) {
            if ((capitalized = LocaleUtils.capitalize(content)) != null && !capitalized.equals(chapter.getSubtitle())) {
                chapter.setSubtitle(capitalized);
                chapter.save();
                return;
            }
            return;
        }

        if ("subject".equals(type)) {
            if ((capitalized = LocaleUtils.capitalize(content)) != null && !capitalized.equals(chapter.getSubject())) {
                chapter.setSubject(capitalized);
                chapter.save();
                return;
            }
            return;
        }

        ChapterElement element;
        // An id that matches no element ends the request with no output and only the memory
        // entries stored.
        if ((element = findChapterElement(chapter, data.getString("id"))) == null) {
            return;
        }
        if (element.isImage()) {
            // The caption is written only for non-null content that differs from the current
            // caption.
            if (content != null) {
                if (!content.equals(element.getConfigString("caption", null))) {
                    element.setConfig("caption", content);
                    element.save();
                }
            }

        } else {
            StyleType styleType;
            // Headings and headlines have their first letter capitalized before the change is
            // compared.
            if ((styleType = element.getStyleType()).isHeading() || styleType == StyleType.HEADLINE) {
                content = LocaleUtils.capitalize(content);
            }
            if (content != null && (styleType == StyleType.ORDERED_LIST || styleType == StyleType.UNORDERED_LIST)) {
                // Leading list markers (#, * and +) are joined to the text by a single space
                StringBuilder buffer = new StringBuilder();
                // Each line keeps its leading #, * and + characters, drops spaces between them and
                // puts one space before the first other character. For example, "*  *item" becomes
                // "** item" and "#x" becomes "# x". Lines starting with any other character are
                // copied unchanged.
                for (String line : content.split("\n")) {
                    // Lines are rejoined with newlines and blank lines are kept; String.split
                    // drops trailing empty strings, so trailing newlines do not survive.
                    if (buffer.length() > 0) {
                        buffer.append("\n");
                    }

                    if (StringUtils.isBlank(line)) {
                        buffer.append(line);
                    } else {
                        boolean flag = false;
                        for (int idx = 0; idx < line.length(); idx++) {
                            char c;
                            if (flag) {
                                buffer.append((c = line.charAt(idx)));
                            } else {
                                if (idx == 0) {
                                    if ((c = line.charAt(idx)) != '#' && c != '*' && c != '+') {
                                        flag = true;
                                    }
                                    buffer.append(c);
                                } else if ((c = line.charAt(idx)) == '#' || c == '*' || c == '+') {
                                    buffer.append(c);
                                } else if (c != ' ') {
                                    buffer.append(" ");
                                    buffer.append(c);
                                    flag = true;
                                }
                            }
                        }
                    }
                }

                content = buffer.toString();
            }

            // The element is saved only when the normalized content differs from what is stored.
            if (!element.getContent().equals(content)) {
                element.setContent(content);
                element.save();
            }
        }

        // Every element save answers with the element's edit HTML, including images and unchanged
        // elements.
        print(RendererFactory.create(element).toEditHtml());
    }

    @AccessControl2(roles = Role.TRANSLATOR)
    public JsonArray getSentences(String sourceLang, String targetLang, JsonArray data) {
        // Both tags go through prefix matching, so en-GB and en-US both become plain English.
        Locale source = LocaleUtils.localeFromTag(sourceLang);
        Locale target = LocaleUtils.localeFromTag(targetLang);
        // Each input object gains a value field holding translation-memory matches for its text,
        // and the same array is returned.
        data.forEachObject(object -> object.putValue("value", TranslationMemoryService.findMatches(source, object.getString("text"), target)));
        return data;
    }

    @AccessControl2(roles = Role.TRANSLATOR)
    public JsonObject google(JsonObject data) {
        // Runs the request through the translation memory service with the Google translator and
        // returns the result as simple JSON; papago and deepL differ only in translator type.
        return TranslationMemoryService.getInstance().translate(TranslatorType.GOOGLE, new TranslationRequest(data)).toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.TRANSLATOR)
    public JsonObject papago(JsonObject data) {
        return TranslationMemoryService.getInstance().translate(TranslatorType.PAPAGO, new TranslationRequest(data)).toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.TRANSLATOR)
    public JsonObject deepL(JsonObject data) {
        return TranslationMemoryService.getInstance().translate(TranslatorType.DEEP_L, new TranslationRequest(data)).toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.TRANSLATOR, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public void setLanguages(Chapter chapter, JsonObject data) {
        Book book = chapter.getBook();
        // The whole translationLanguage string becomes the locale's language, and the book is
        // saved only when its locale changes.
        Locale locale = new Locale(data.getRequiredString("translationLanguage"));
        if (!locale.equals(book.getLocale())) {
            book.setLocale(locale);
            book.save();
        }

        // originalLanguage is optional: null leaves the preference untouched, and setValue is
        // called only when the value changes.
        String language = data.getString("originalLanguage");
        UserPreference pref = LocaleUtils.originalLanguagePref(book);
        if (language != null && !language.equals(pref.getValue())) {
            pref.setValue(language);
        }
    }

    @AccessControl2(roles = Role.TRANSLATOR)
    public JsonObject search(JsonObject data) {
        TranslationResult result;
        TranslationRequest request = new TranslationRequest(data);
        String input = data.getString("text");
        JsonObject output = new JsonObject();
        output.putString("q", input);

        // Each translator runs only when its preference is configured, and Google and Papago
        // results are added only when non-null.
        if (Preference.GOOGLE_TRANSLATE_OPTION.configured()) {
            new GoogleTranslator();
            if ((result = GoogleTranslator.translate(request)) != null) {
                output.putString("google", result.toString());
            }
        }

        if (Preference.PAPAGO_OPTION.configured()) {
            new PapagoTranslator();
            if ((result = PapagoTranslator.translate(request)) != null) {
                output.putString("papago", result.toString());
            }
        }

        if (Preference.DEEP_L_OPTION.configured()) {
            new DeepLTranslator();
            output.putString("deepL", DeepLTranslator.translate(request).toString());
        }

        // Translation memory rows are chosen by a LIKE condition on R_TEXT with the input text and
        // returned in complex JSON form.
        output.putValue("translationMemories", ModelQueries.toJsonArray(TranslationMemory.class, condition -> condition.addLike("R_TEXT", input), JsonMode.COMPLEX));
        return output;
    }

    /**
     * Scans the chapter's elements in order; StringUtils.equals treats two nulls as equal, and no
     * match returns null.
     */
    private static ChapterElement findChapterElement(Chapter chapter, String id) {
        for (ChapterElement element : chapter.getElements()) {
            if (StringUtils.equals(element.getId(), id)) {
                return element;
            }
        }
        return null;
    }

}
