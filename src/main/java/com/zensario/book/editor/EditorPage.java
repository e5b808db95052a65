/*
 * Builds the page that loads the chapter editor: it sets the title, styles and scripts, then
 * collects an options object that is handed to the client-side EditorController in one init
 * script. Each chapter element is rendered to edit HTML, and its type is dropped from the
 * disabled-element map, so the element-type list built later still offers types already used in
 * the chapter. The character, element, table, object and link type lists are each built as arrays
 * of name/id entries. User editor settings can override the default element type and the table
 * layout preference.
 */
package com.zensario.book.editor;

import com.zensario.ModuleType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserPreference;
import com.zensario.base.domain.UserPreferenceType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.html.UIDocumentTitle;
import com.zensario.branch.domain.Branch;
import com.zensario.branch.domain.BranchService;
import com.zensario.branch.domain.BranchStatus;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;
import com.zensario.theme.UserStyleType;
import com.zensario.theme.UserStyleTypes;
import com.zensario.util.AppUtils;

/**
 * {@link Page} with elements to load the editor.
 *
 */
public final class EditorPage {

    private final Book book;
    private final Chapter chapter;

    /**
     * Creates a instance with the {@link Chapter} to be edited.
     * @param chapter the chapter
     */
    public EditorPage(final Chapter chapter) {
        // The chapter must be non-null, since the book is read from it straight away.
        this.chapter = chapter;
        this.book = chapter.getBook();
    }

    /**
     * Create the editor page.
     * @return the page
     */
    public Page createPage() {
        User user = RequestContext.requireUser();
        // The title prefix depends on whether the book is a branch; the chapter title is resolved
        // as plain text with Markdown removed.
        Page page = new Page(I18n.translate(book.isBranch() ? "label.branch" : "label.edit") + " - " +
                chapter.resolveTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.REMOVE_MD}), user.getLocale());
        page.addWebStyles(Web.WEB, Web.DOC, Web.BOOK, Web.EDITOR);
        page.applyModuleForBook(ModuleType.EDITOR, book, ExportType.EDIT);
        page.addWebScripts(Web.WEB, Web.DOC, Web.EDITOR);
        JsonObject options = ModuleType.EDITOR.createOption();
        // A new random hex value is generated on every call, so each page load gets its own id.
        options.putString("uuid", AppUtils.generateRandomHex());
        options.putBoolean("disableFileExport", Preference.DISABLE_FILE_EXPORT.getBoolean());
        options.putValue("chapter", chapter.toJson(JsonMode.SIMPLE));
        options.putValue("book", book.toJson(JsonMode.SIMPLE));
        options.putString("breadcrumb", new UIDocumentTitle(book).render());
        // mergedBranch is only set for branch chapters, and is false when no branch is found for
        // the chapter's book id.
        if (chapter.getType() == ChapterType.BRANCH) {
            Branch branch = BranchService.findBranch(chapter.getBookId());
            options.putBoolean("mergedBranch", branch != null && branch.getStatus() == BranchStatus.MERGED);
        }
        StringBuilder htmlContent = new StringBuilder();
        // Types removed from this map in the loop below stop counting as disabled, so this loop
        // must run before the elementTypes array is built.
        JsonObject disabledElements = Preference.DISABLED_ELEMENT_TYPES.getJsonObject();
        chapter.getElements().forEach(element -> {
            htmlContent.append(RendererFactory.create(element).toEditHtml());
            String type = element.getType();
            if (disabledElements.hasKey(type)) {
                disabledElements.remove(type);
            }
        });
        options.putArray("characterTypes", array -> {
            for (StyleType type : StyleType.getSupportedCharacters()) {
                // INS is left out of the character types offered to the editor.
                if (type != StyleType.INS) {
                    array.addObject(entry -> {
                        entry.putString("name", type.getName());
                        entry.putString("id", type.getHtmlTag());
                    });
                }
            }
            for (UserStyleType type : UserStyleTypes.getCharacterUserStyles()) {
                // Character user styles whose key starts with "r_h_" are left out of the list.
                if (!type.getKey().startsWith("r_h_")) {
                    array.addObject(entry -> {
                        entry.putString("name", type.getName());
                        entry.putString("id", type.getKey());
                    });
                }
            }
        });
        options.putArray("elementTypes", array -> {
            for (StyleType type : StyleType.getSupportedParagraphs()) {
                // The id is the lowercased enum string, which is also the key looked up in the
                // disabled-element map.
                String id = type.toString().toLowerCase();
                boolean disabled = disabledElements.isTrue(id);
                if (!disabled) {
                    array.addObject(entry -> {
                        entry.putString("name", type.getName());
                        entry.putString("id", id);
                    });
                }
            }
            // Block user styles are always listed; the disabled-element map is not checked for
            // them.
            for (UserStyleType type : UserStyleTypes.getBlockUserStyles()) {
                array.addObject(entry -> {
                    entry.putString("name", type.getName());
                    entry.putString("id", type.getKey());
                });
            }
        });
        options.putArray("tableTypes", array -> {
            // The default table style is always the first entry, with the fixed id "table", ahead
            // of any user table styles.
            array.addObject(entry -> {
                entry.putString("name", I18n.translate("label.default_table_style"));
                entry.putString("id", "table");
            });
            for (UserStyleType type : UserStyleTypes.getTableUserStyles()) {
                array.addObject(entry -> {
                    entry.putString("name", type.getName());
                    entry.putString("id", type.getKey());
                });
            }
        });
        options.putArray("objectTypes", array -> {
            // A fixed list of object types, offered in this order.
            StyleType[] types = {StyleType.TOC, StyleType.LIST_OF_FIGURES, StyleType.LIST_OF_TABLES,
                StyleType.LIST_OF_CODES, StyleType.GLOSSARY, StyleType.ABBREVIATION, StyleType.INDEX,
                StyleType.PAGE_BREAK, StyleType.BLANK_PAGE, StyleType.SPACE, StyleType.HORIZONTAL_LINE,
                StyleType.BOX_START, StyleType.BOX_END, StyleType.CLEAR_FLOAT, StyleType.LAYOUT_PAGE,
                StyleType.SINGLE_DESIGN_PAGE, StyleType.INCLUDE, StyleType.INLINE_SEE_ALSO,
                StyleType.JAVASCRIPT_MODULE, StyleType.WEB_PAGE};
            for (StyleType type : types) {
                array.addObject(entry -> {
                    entry.putString("name", type.getName());
                    entry.putString("id", type.toString().toLowerCase());
                });
            }
        });
        options.putArray("linkTypes", array -> {
            array.addObject(entry -> {
                entry.putString("name", I18n.translate("label.document"));
                entry.putString("id", "doc");
            });
            array.addObject(entry -> {
                entry.putString("name", I18n.translate("label.web"));
                entry.putString("id", "url");
            });
            array.addObject(entry -> {
                entry.putString("name", I18n.translate("label.email"));
                entry.putString("id", "email");
            });
            // The file link type is only offered outside service mode, or to admins.
            if (!AppUtils.isServiceMode() || user.isAdmin()) {
                array.addObject(entry -> {
                    entry.putString("name", I18n.translate("label.file"));
                    entry.putString("id", "file");
                });
            }
        });
        // The monitor needs both the user flag and the preference; either one being false turns it
        // off.
        options.putBoolean("enableEditorMonitor", user.isMcp() && Preference.ENABLE_EDITOR_MONITOR.getBoolean());

        JsonObject userSettings = new UserPreference(UserPreferenceType.EDITOR_USER_SETTING).toJsonObject();
        // "normal" is used unless the user's editor settings hold a defaultElementType.
        String defaultElementType = "normal";
        if (userSettings.hasKey("defaultElementType")) {
            defaultElementType = userSettings.getString("defaultElementType");
        }
        options.putString("defaultElementType", defaultElementType);
        // The user setting can only turn fixed layout off: with the preference true and
        // tableLayout "auto" the result is false, while any other tableLayout value keeps the
        // preference.
        boolean tableLayoutFixed = Preference.TABLE_LAYOUT_FIXED.getBoolean();
        if ("auto".equals(userSettings.getString("tableLayout"))) {
            tableLayoutFixed = false;
        }
        options.putBoolean("tableLayoutFixed", tableLayoutFixed);
        // The element HTML gathered in the loop above is sent inside the options rather than
        // written into the page body.
        options.putString("html", htmlContent.toString());
        // The options object fills the %s, so the controller is created with all settings
        // collected above.
        page.addFormattedScript("Applications.init(() => new EditorController(), %s);", options);
        return page;
    }
}
