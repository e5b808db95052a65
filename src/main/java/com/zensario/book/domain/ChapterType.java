/*
 * Lists the kinds of chapter a book can hold and answers, for each kind, which export targets
 * include it, which part of the book it belongs to and which title style numbers it. Labels are
 * translated from "label." plus the lower-cased constant name, e.g. LIST_OF_FIGURES uses
 * "label.list_of_figures". toJson puts the constant name in both id and value.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;

public enum ChapterType {
    TITLE,
    FOREWORD,
    TOC,
    LIST_OF_FIGURES,
    LIST_OF_TABLES,
    LIST_OF_CODES,
    PREFACE,
    ACKNOWLEDGMENTS,
    FRONT_CHAPTER,
    PART,
    CHAPTER,
    APPENDIX,
    GLOSSARY,
    ABBREVIATION,
    BIBLIOGRAPHY,
    INDEX,
    BACK_CHAPTER,
    TOPIC,
    DIRECTORY,
    POST,
    HIDDEN_POST,
    TEMPLATE,
    BRANCH;

    public final String getName() {
        return I18n.translate("label." + toString().toLowerCase());
    }

    /**
     * TITLE, TOC, the three list kinds and INDEX have no web form. supportEpub differs only in
     * keeping INDEX, and supportHtml reuses supportEpub.
     */
    public final boolean supportWeb() {
        if (this == TITLE
                || this == TOC
                || this == LIST_OF_FIGURES
                || this == LIST_OF_TABLES
                || this == LIST_OF_CODES
                || this == INDEX) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean supportEpub() {
        if (this == TITLE
                || this == TOC
                || this == LIST_OF_FIGURES
                || this == LIST_OF_TABLES
                || this == LIST_OF_CODES) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean supportHtml() {
        return supportEpub();
    }

    /**
     * Word keeps TITLE and TOC but drops the figure, table and code lists and INDEX.
     */
    public final boolean supportWord() {
        if (this == LIST_OF_FIGURES
                || this == LIST_OF_TABLES
                || this == LIST_OF_CODES
                || this == INDEX) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * TOPIC, DIRECTORY, POST, HIDDEN_POST, TEMPLATE and BRANCH belong to none of front, main or
     * back matter.
     */
    public final boolean isFrontMatter() {
        return this == TITLE
                || this == FOREWORD
                || this == TOC
                || this == LIST_OF_FIGURES
                || this == LIST_OF_TABLES
                || this == LIST_OF_CODES
                || this == PREFACE
                || this == ACKNOWLEDGMENTS
                || this == FRONT_CHAPTER;
    }

    public final boolean isMain() {
        return this == PART || this == CHAPTER;
    }

    public final boolean isBackMatter() {
        return this == APPENDIX
                || this == GLOSSARY
                || this == ABBREVIATION
                || this == BIBLIOGRAPHY
                || this == INDEX
                || this == BACK_CHAPTER;
    }

    public final boolean isBlog() {
        return this == POST || this == HIDDEN_POST;
    }

    /**
     * Only PART, CHAPTER and APPENDIX are numbered; every other kind gives null, so callers must
     * handle a missing style.
     */
    public final StyleType getNumberingType() {
        if (PART == this) {
            return StyleType.PART_TITLE;
        } else if (CHAPTER == this) {
            return StyleType.CHAPTER_TITLE;
        } else if (APPENDIX == this) {
            return StyleType.APPENDIX_TITLE;
        } else {
            return null;
        }
    }

    public final JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.putString("id", this.name());
        json.putString("value", this.name());
        json.putString("name", getName());
        return json;
    }

}
