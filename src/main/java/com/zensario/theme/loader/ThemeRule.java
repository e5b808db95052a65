package com.zensario.theme.loader;

import com.zensario.theme.PropertyType;
import com.zensario.theme.StyleType;
import com.zensario.theme.ThemeType;

import org.apache.commons.lang3.StringUtils;

/**
 * A single theme rule: a property value for a style or one of its substyles, optionally limited to one theme type.
 */
final class ThemeRule {

    final StyleType style;
    StyleType substyle;
    ThemeType themeType;
    final PropertyType property;
    final String value;

    ThemeRule(String style, String substyle, String type, String property, String value) {
        // Style and property names are required; a null or unknown name throws here.
        this.style = StyleType.valueOf(style.toUpperCase());

        // Blank substyle or type leaves the field null, meaning "main style" and "all theme types"
        // respectively.
        if (StringUtils.isNotBlank(substyle)) {
            this.substyle = StyleType.valueOf(substyle.toUpperCase());
        }

        if (StringUtils.isNotBlank(type)) {
            this.themeType = ThemeType.valueOf(type.toUpperCase());
        }

        this.property = PropertyType.valueOf(property.toUpperCase());
        this.value = value;
    }
}
