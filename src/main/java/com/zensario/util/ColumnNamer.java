/*
 * Derives upper-snake database names from Java classes and strings, and converts such names back
 * to camel case. Class-based names start from getBaseName, which puts the R_ prefix on either a
 * TableName annotation value or the simple class name. The ref, link and id helpers then append
 * their suffixes to that base. ChapterElement is routed either to ChapterTables.defaultTableName
 * or to a fixed id column. All case conversion goes through toUpperSnake, which splits words only
 * at lowercase-to-uppercase boundaries.
 */
package com.zensario.util;

import com.zensario.book.domain.ChapterElement;
import com.zensario.model.ChapterTables;
import com.zensario.model.Model;
import com.zensario.model.TableName;

import org.apache.commons.lang3.StringUtils;

public final class ColumnNamer {
    private String rPrefix = "R_";
    private String rSuffix = "_R";
    private String lSuffix = "_L";
    private String idColumn = "ID";
    private String idSuffix = "_ID";
    private String rIdColumn = "R_ID";
    private String updateTimeColumn = "UPDATE_TIME";
    private String rUpdateTimeColumn = "R_UPDATE_TIME";
    private String createTimeColumn = "CREATE_TIME";
    private String rCreateTimeColumn = "R_CREATE_TIME";
    private String contentEditedTimeColumn = "CONTENT_EDITED_TIME";
    private String rContentEditedTimeColumn = "R_CONTENT_EDITED_TIME";
    private String rRevisionTypeColumn = "R_REVISION_TYPE";
    private String rLinkRevisionColumn = "R_LINK_REVISION";
    private String sortColumn = "SORT";
    private String rSortColumn = "R_SORT";
    private String prevIdColumn = "PREV_ID";
    private String rPrevIdColumn = "R_PREV_ID";
    private String nextIdColumn = "NEXT_ID";
    private String rNextIdColumn = "R_NEXT_ID";
    private String rVersionColumn = "R_VERSION";
    private String creatorColumn = "CREATOR";
    private String rCreatorColumn = "R_CREATOR";
    private String updaterColumn = "UPDATER";
    private String rUpdaterColumn = "R_UPDATER";
    private String typeColumn = "TYPE";
    private String rTypeColumn = "R_TYPE";
    private String descriptionColumn = "DESCRIPTION";
    private String rDescriptionColumn = "R_DESCRIPTION";
    private String statusColumn = "STATUS";
    private String rStatusColumn = "R_STATUS";
    private String configColumn = "CONFIG";
    private String rConfigColumn = "R_CONFIG";
    private String groupColumn = "GROUP";
    private String rGroupColumn = "R_GROUP";
    private String titleColumn = "TITLE";
    private String rTitleColumn = "R_TITLE";
    private String keyColumn = "KEY";
    private String rKeyColumn = "R_KEY";
    private String valueColumn = "VALUE";
    private String rValueColumn = "R_VALUE";
    private String nameColumn = "NAME";
    private String rNameColumn = "R_NAME";
    private String emailColumn = "EMAIL";
    private String rEmailColumn = "R_EMAIL";
    private String localeColumn = "LOCALE";
    private String rLocaleColumn = "R_LOCALE";
    private String timeZoneColumn = "TIME_ZONE";
    private String rTimeZoneColumn = "R_TIME_ZONE";
    private String booleanColumn = "BOOLEAN";
    private String rBooleanColumn = "R_BOOLEAN";
    private String stateColumn = "STATE";
    private String rStateColumn = "R_STATE";

    ColumnNamer() {
    }

    /**
     * Drops one leading R_, then removes underscores, uppercasing the letter after each underscore
     * and lowercasing the rest, except that an uppercase letter right after a lowercase one keeps
     * its case; so R_UPDATE_TIME becomes updateTime and fooBar stays fooBar.
     */
    public static String toCamelCase(String rName) {
        if (rName.startsWith("R_")) {
            rName = rName.replaceFirst("R_", "");
        }

        StringBuilder result = new StringBuilder();
        char[] chars = rName.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] != '_') {
                if (i != 0 && chars[i - 1] == '_') {//delimiter found.
                    result.append(Character.toUpperCase(chars[i]));

                } else {
                    if (i != 0 && Character.isLowerCase(chars[i - 1]) && Character.isUpperCase(chars[i])) {
                        result.append(chars[i]);
                    } else {
                        result.append(Character.toLowerCase(chars[i]));
                    }
                }
            }
        }

        return result.toString();
    }

    public final String getRefName(Class<?> clazz) {
        return getBaseName(clazz) + rSuffix;
    }

    /**
     * Unlike getBaseName this adds no R_ prefix, so a class named UserGroup without the annotation
     * yields USER_GROUP.
     */
    public final String getTableName(Class<?> clazz) {
        if (clazz.isAnnotationPresent(TableName.class)) {
            TableName tableName = clazz.getAnnotation(TableName.class);
            return toUpperSnake(tableName.tableName());
        } else {
            return toUpperSnake(clazz.getSimpleName());
        }
    }

    /**
     * Stacks both suffixes on the base name, giving R_X_L_R for a class named X.
     */
    public final String getRRefName(Class<?> clazz) {
        return getLinkName(clazz) + rSuffix;
    }

    public final String getLinkName(Class<?> clazz) {
        return getBaseName(clazz) + lSuffix;
    }

    /**
     * ChapterElement gets a fixed id column instead of one built from its base name, which
     * getBaseName would replace with ChapterTables.defaultTableName.
     */
    public final String getIdName(Class<?> clazz) {
        if (clazz == ChapterElement.class) {
            return "R_CHAPTER_ELEMENT_ID";
        } else {
            return getBaseName(clazz) + idSuffix;
        }
    }

    public final String getModelTableName(Model model) {
        String rTableName;
        // A persistent model may carry its own table name in the R_TABLE_NAME attribute, which is
        // returned as stored; for a non-persistent model the attribute is never read and the name
        // comes from the model's runtime class.
        if (model.isPersistent() && (rTableName = model.getStringAttribute("R_TABLE_NAME")) != null) {
            return rTableName;
        } else {
            return getBaseName(model.getClass());
        }
    }

    /**
     * Example: a class UserGroup without the annotation gives R_USER_GROUP; an annotation value is
     * converted the same way, and the ChapterElement check applies only when the annotation is
     * absent.
     */
    public final String getBaseName(Class<?> clazz) {
        if (clazz.isAnnotationPresent(TableName.class)) {
            TableName tableName = clazz.getAnnotation(TableName.class);
            return toRColumn(tableName.tableName());

        } else {
            String rName = toRColumn(clazz.getSimpleName());
            if (clazz == ChapterElement.class) {
                return ChapterTables.defaultTableName();
            }
            return rName;
        }
    }

    /**
     * Names already starting with R_ are kept verbatim with no case conversion, while others are
     * prefixed and upper-snaked, so chapterElement and R_CHAPTER_ELEMENT both map to the default
     * chapter table; null or blank input is rejected.
     */
    public final String normalizeName(String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Parameter(name) cannot be empty.");
        }
        String rName = name.startsWith(rPrefix) ? name : toRColumn(name);
        if ("R_CHAPTER_ELEMENT".equals(rName)) {
            return ChapterTables.defaultTableName();
        } else {
            return rName;
        }
    }

    /**
     * Same prefixing rule as normalizeName but without the chapter-table mapping.
     */
    public final String ensureRPrefix(String str) {
        if (StringUtils.isBlank(str)) {
            throw new IllegalArgumentException("Parameter(str) cannot be empty.");
        }

        if (str.startsWith(rPrefix)) {
            return str;
        } else {
            return toRColumn(str);
        }
    }

    private String toRColumn(String str) {
        return new StringBuilder(rPrefix).append(toUpperSnake(str)).toString();
    }

    /**
     * Inserts an underscore only at a lowercase-to-uppercase boundary and uppercases the whole
     * result, so runs of capitals are not split and existing underscores pass through: HTMLPage
     * gives HTMLPAGE and userId2 gives USER_ID2.
     */
    private static String toUpperSnake(String className) {
        StringBuilder tableName = new StringBuilder();
        char[] chars = className.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i != 0 && Character.isLowerCase(chars[i - 1]) && Character.isUpperCase(chars[i])) {
                tableName.append("_");
            }
            tableName.append(chars[i]);
        }

        return tableName.toString().toUpperCase();
    }
}
