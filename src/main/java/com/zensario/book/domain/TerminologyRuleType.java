/*
 * Severity levels of a terminology rule. Each label is the translation of "label." plus the
 * lower-cased constant name, for example "label.forbidden" for FORBIDDEN.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;

import org.apache.commons.lang3.StringUtils;

/**
 * 用語適合ルールの種別。
 *
 */
public enum TerminologyRuleType {

    /** 使用禁止 */
    FORBIDDEN,

    /** 非推奨 */
    DEPRECATED,

    /** 推奨 */
    RECOMMENDED,

    ;

    public final String getLabel() {

        return I18n.translate(
            StringUtils.join(
                "label.", name().toLowerCase()
            )
        );
    }
}
