/*
 * Serves the element options window. One call returns the choice lists and the current option
 * values of an element, and two save calls write option changes back. Both save paths hold the
 * chapter's editor lock while they snapshot each element into an UpdateCommand, change and save
 * it, and render its edit HTML into the result keyed by id. They then refresh the chapter content
 * and push the command to the edit history. save applies general style options to one element or a
 * list of them, while saveAll only rewrites the export exclusion setting of listed elements.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.code.Language;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.messages.TranslationMap;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.AliasValidator;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.LayoutStyle;
import com.zensario.book.domain.SectionView;
import com.zensario.book.domain.StyleConfigs;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.book.editor.history.UpdateCommand;
import com.zensario.editor.support.JsonPairBuilder;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;

/**
 * オプションのウィンドウを表示するコントローラー。
 */
public class EditorOptionController extends BaseController {
    /**
     * オプションの情報を取得する。
     * @param elementId 要素のID
     * @return JSONオブジェクト
     */
    @AccessControl2(
            roles = Role.WRITER,
            handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR})
    public JsonObject getElementOption(String elementId) {
        // The choice lists are built before the element is looked up and do not depend on it.
        JsonObject result = new JsonObject();
        result.putArray("sectionViews", array -> {
            for (SectionView view : SectionView.values()) {
                if (view == SectionView.GRID || view == SectionView.BOX) {
                    // GRIDとBOXは選択肢に含めない
                    continue;
                }
                array.addValue(view.toJson());
            }
        });
        result.putArray("layouts", array -> {
            for (LayoutStyle layout : LayoutStyle.values()) {
                array.addValue(layout.toJson());
            }
        });
        result.putArray("tableLayouts", array -> {
            array.addObject(v -> {
                v.putString("name", I18n.translate("label.auto"));
                v.putString("value", "auto");
            });
            array.addObject(v -> {
                v.putString("name", I18n.translate("label.fixed"));
                v.putString("value", "fixed");
            });
            array.addObject(v -> {
                v.putString("name", I18n.translate("label.setting"));
                v.putString("value", "user");
            });
        });
        result.putArray("codeLanguages", array -> {
            for (Language language : Language.values()) {
                array.addValue(language.toJson());
            }
        });
        result.putArray("imageFloats", array -> {
            array.addObject(v -> {
                v.putString("name", I18n.translate("label.none"));
                v.putString("value", "none");
            });
            array.addObject(v -> {
                v.putString("name", I18n.translate("label.left"));
                v.putString("value", "left");
            });
            array.addObject(v -> {
                v.putString("name", I18n.translate("label.right"));
                v.putString("value", "right");
            });
        });

        // An unknown id ends in a NullPointerException from requireNonNull rather than an empty
        // option set.
        ChapterElement element = Objects.requireNonNull(ChapterElementHelper.findElement(elementId));
        StyleType styleType = element.getStyleType();
        result.putBoolean("supportElementStyle", StyleConfigs.isStyleSupported(styleType));
        result.putBoolean("supportIgnoreStepIndent", StyleConfigs.isBlockStyleSupported(styleType));
        final String EXPORT_EXCLUDE_KEY = "export_exclude";

        result.putObject("option", option -> {
            option.putString("alias", element.getAlias());
            // export_exclude is stored as one string, joined with commas by saveAll, and is read
            // back by substring. For example, "web,rag" yields ["web", "rag"]. A blank value
            // leaves exportExclude out of the option entirely.
            String exportExclude = element.getConfigString(EXPORT_EXCLUDE_KEY, null);
            if (StringUtils.isNotBlank(exportExclude)) {
                option.putArray("exportExclude", array -> {
                    if (exportExclude.contains("web")) {
                        array.addString("web");
                    }
                    if (exportExclude.contains("pdf")) {
                        array.addString("pdf");
                    }
                    if (exportExclude.contains("rag")) {
                        array.addString("rag");
                    }
                });
            }
            // Each style reports only its own keys and falls back to the defaults given here when
            // a key is unset. For example, a code block with no stored settings reports
            // codeNumbering true and startNumber 1.
            if (styleType == StyleType.HEADING1) {
                option.putString("sectionView", element.getConfigString("section_view", "NONE"));
                option.putBoolean("excludeFromNumbering", element.isExcludedFromNumbering());
            } else if (styleType == StyleType.CODE) {
                option.putBoolean("codeNumbering", element.getConfigBoolean("code_numbering", true));
                option.putInt("startNumber", element.getConfigIntOrDefault("startNumber", 1));
            } else if (styleType == StyleType.DEFINITION_LIST) {
                option.putString("dlLayout", element.getConfigString("layout", "NONE"));
            } else if (styleType == StyleType.IMAGE) {
                option.putString("imageFloat", element.getConfigString("image_float", "none"));
                option.putBoolean("preventImageResize", element.getConfigBoolean("prevent_image_resize", false));
                option.putString("alt", element.getConfigString("alt", null));
            } else if (styleType == StyleType.TABLE) {
                String tableLayout = element.getConfigString("table_layout", "fixed");
                option.putString("tableLayout", tableLayout);
                // tableLayoutSetting is only sent when the layout is "user".
                if ("user".equals(tableLayout)) {
                    option.putString("tableLayoutSetting", element.getConfigString("table_layout_setting", null));
                }
            }
            if (styleType == StyleType.CODE
                    || styleType == StyleType.TABLE) {
                option.putString("codeLanguage", element.getConfigString("code_language", null));
            }
            if (styleType == StyleType.ORDERED_LIST
                    || styleType == StyleType.STEP1) {
                option.putBoolean("renumbered", element.getConfigBoolean("renumbered", false));
            }
            // Every heading style except HEADING5 reports trim_parent_prefix.
            if (styleType != StyleType.HEADING5
                    && styleType.isHeading()) {
                option.putBoolean("trimParentPrefix", element.getConfigBoolean("trim_parent_prefix", false));
            }
            // These two checks use the same tests as the supportElementStyle and
            // supportIgnoreStepIndent flags set above, so each value is only sent when its
            // matching flag is true.
            if (StyleConfigs.isStyleSupported(styleType)) {
                option.putString("marginTop", element.getConfigString("css_margin_top", null));
            }
            if (StyleConfigs.isBlockStyleSupported(styleType)) {
                option.putBoolean("ignoreStepIndent", element.getConfigBoolean("ignore_step_indent", false));
            }
        });
        return result;
    }

    /**
     * 設定されたオプションの内容を保存する。
     * @param element 要素
     * @param options オプションの値
     * @return 要素のHTML
     */
    @Transactional
    @AccessControl2(
            roles = Role.WRITER,
            handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR})
    public JsonObject save(ChapterElement element, JsonObject options) {
        // getModel is wrapped in requireNonNull, so a missing chapter gives a
        // NullPointerException. An element from another chapter is refused before anything
        // changes.
        Chapter chapter = Objects.requireNonNull(RequestContext.getModel(Chapter.class));
        if (chapter.isForeignElement(element)) {
            throw new IllegalArgumentException();
        }
        String[] elements = JsonConverter.toStringArray(options.getArray("elements"));
        // With no element list, the call edits only the given element and may also change its
        // alias. The alias is validated against the book, and on failure an error message for the
        // alias field is thrown before the lock is taken; by then the new alias is already set on
        // the element object.
        if (elements.length == 0) {
            // 要素を指定しない場合、ALIASを変更できる。
            element.setAlias(options.getString("alias"));
            TranslationMap validator = new TranslationMap();
            new AliasValidator(RequestContext.getModel(Book.class)).validate(validator, element);
            if (! validator.isEmpty()) {
                throw ErrorType.ILLEGAL_STATE.newExceptionWithMessage(validator.translate("alias"));
            }
        }
        // The lock is acquired before the try and released in the finally block, so every exit
        // path, including a thrown exception, unlocks it.
        Lock lock = EditorLockRegistry.lockForChapter(chapter);
        lock.lock();
        try {
            UpdateCommand command = new UpdateCommand();
            JsonPairBuilder result = new JsonPairBuilder();
            StyleConfigs styleConfigs = new StyleConfigs();
            List<ChapterElement> updatedElements = new ArrayList<>();
            // Listed ids that find nothing, or whose element the chapter does not own, are skipped
            // silently here. saveAll, by contrast, throws for a non-owned element.
            if (elements.length > 0) {
                for (String id : elements) {
                    ChapterElement ee = ChapterElementHelper.findElement(id);
                    if (ee != null && chapter.isOwnedBy(ee)) {
                        updatedElements.add(ee);
                    }
                }
            } else {
                updatedElements.add(element);
            }
            for (ChapterElement ee : updatedElements) {
                // The element as first loaded goes into the undo side. It is then looked up again
                // by id, and that result is the one recorded for redo, changed, saved and
                // rendered.
                command.addUndoElement(ee);
                ee = ChapterElementHelper.findElement(ee.getId());
                command.addRedoElement(ee);
                StyleConfigs.importStyleConfig(ee, options);
                ee.save();
                result.add(ee.getId(), RendererFactory.create(ee).toEditHtml());
            }
            // The content refresh and the history push happen once for the whole batch, after
            // every element is saved.
            chapter.updateContent();
            HistoryRegistry.getInstance().push(command, request);
            return result.getJson();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets the same export exclusion on every listed element of the chapter, replacing any earlier
     * value. The exportExclude tags are joined with commas, so ["web", "pdf"] becomes "web,pdf",
     * and an empty list stores null. An element the chapter does not own aborts the call, while
     * ids that find nothing are skipped.
     */
    @Transactional
    @AccessControl2(
            roles = Role.WRITER,
            handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR})
    public JsonObject saveAll(Chapter chapter, JsonObject options) {
        JsonObject result = new JsonObject();
        EditorLockRegistry.runWithLock(chapter, () -> {
            UpdateCommand command = new UpdateCommand();

            String exportExclude = null;
            String[] tags = JsonConverter.toStringArray(options.getArray("exportExclude"));
            if (tags.length > 0) {
                exportExclude = StringUtils.join(tags, ",");
            }

            for (String id : JsonConverter.toStringArray(options.getArray("elements"))) {
                ChapterElement ee = ChapterElementHelper.findElement(id);
                if (ee != null) {
                    if (!chapter.isOwnedBy(ee)) {
                        throw new IllegalArgumentException();
                    }
                    command.addUndoElement(ee);
                    // This follows the same undo/redo pattern as save. The first lookup is the
                    // undo snapshot, and a second lookup by id is the one modified and recorded
                    // for redo.
                    ee = ChapterElementHelper.findElement(id);
                    command.addRedoElement(ee);

                    JsonObject config = ee.getConfigObject();
                    config.putString("export_exclude", exportExclude);
                    ee.setConfigObject(config);
                    ee.save();
                    result.putString(id, RendererFactory.create(ee).toEditHtml());
                }
            }
            // This runs once after the loop, inside the lock, even when no listed id matched an
            // element.
            chapter.updateContent();
            HistoryRegistry.getInstance().push(command, request);
        });
        return result;
    }
}
