package com.zensario.pdf.style;

import com.zensario.css.CssParser;
import com.zensario.css.RuleList;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.PdfResourceRegistry;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Computed styles of one theme for one document, made once per name and kept; also the derived
 * styles of inline tags and the border sets of tables.
 */
public final class StyleCache {

    private final Theme theme;
    private final PdfResourceRegistry registry;
    private final Style generalStyle;
    private final Map<String, ComputedStyle> styles = new HashMap<>();
    private final Map<String, ComputedStyle> derived = new HashMap<>();
    private final Map<String, TableStyleSet> tableStyles = new HashMap<>();
    private ComputedStyle lastStyle;
    private RuleList stylesheet;
    private boolean stylesheetParsed;

    private StyleCache(Theme theme, PdfResourceRegistry registry) {
        this.theme = theme;
        this.registry = registry;
        // Every ComputedStyle made here gets this general style as its second argument.
        this.generalStyle = theme.getStyle(StyleType.GENERAL.toString().toLowerCase());
    }

    /** A style cache over the theme, taking its fonts and images from the document's registry. */
    public static StyleCache create(PdfDocumentBuilder document, Theme theme) {
        return new StyleCache(theme, document.getLayout());
    }

    /** The computed style of the given name, made on first use. */
    public ComputedStyle getStyle(String name) {
        ComputedStyle style = styles.get(name);
        if (style == null) {
            // An unknown name gets the "normal" theme style but is cached under its own name, so
            // later lookups return the same object.
            style = newStyle(findThemeStyle(name), null);
            styles.put(name, style);
            // Set only when a style is made, not on a cache hit.
            lastStyle = style;
        }
        return style;
    }

    /** The style made most recently by {@link #getStyle(String)}. */
    public ComputedStyle getLastStyle() {
        return lastStyle;
    }

    public boolean containsStyle(String name) {
        return styles.containsKey(name);
    }

    public void putStyle(String name, ComputedStyle style) {
        // Binds the style to this cache and registry as newStyle does, then replaces any cached
        // style of that name.
        style.setLayoutContext(this);
        style.setFontRegistry(registry);
        styles.put(name, style);
    }

    /**
     * The style of an inline tag (or style class) inside text of the parent style; what the tag
     * does not set is inherited from the parent. An unknown tag keeps the parent style.
     */
    public ComputedStyle deriveStyle(String fontFamily, ComputedStyle parent, String tag) {
        if (StringUtils.isBlank(tag)) {
            return parent;
        }
        // The key holds the parent's identity hash, so each parent object gets its own derived
        // style even when parents look alike.
        String key = fontFamily + "|" + tag + "|" + System.identityHashCode(parent);
        ComputedStyle style = derived.get(key);
        if (style == null) {
            Style themeStyle = findTagStyle(tag);
            if (themeStyle == null) {
                // An unknown tag is not cached, so the lookup runs again on every call.
                return parent;
            }
            style = newStyle(themeStyle, parent);
            derived.put(key, style);
        }
        return style;
    }

    /** Border styles of the table style of the given name ("table", or a named table style). */
    public TableStyleSet getTableStyle(String name) {
        // A blank name means the plain "table" style; each prefix is built once and kept.
        String prefix = StringUtils.isBlank(name) ? StyleType.TABLE.toString().toLowerCase() : name;
        return tableStyles.computeIfAbsent(prefix, p -> new TableStyleSet(this, p));
    }

    /** The theme's own CSS, parsed once; null when the theme has none. */
    public RuleList getStylesheet() {
        if (!stylesheetParsed) {
            // Set before reading, so a theme without CSS is looked at only once and null is kept.
            stylesheetParsed = true;
            String css = theme.getCss();
            if (StringUtils.isNotBlank(css)) {
                stylesheet = new CssParser().parse(css);
            }
        }
        return stylesheet;
    }

    /** The registry holding the fonts and images of the styles; closing it releases them. */
    public PdfResourceRegistry getWriter() {
        return registry;
    }

    private ComputedStyle newStyle(Style style, ComputedStyle parent) {
        ComputedStyle computed = new ComputedStyle(style, generalStyle);
        computed.setLayoutContext(this);
        computed.setFontRegistry(registry);
        if (parent != null) {
            computed.setParent(parent);
        }
        return computed;
    }

    /** The theme's style of that name; a name the theme does not know falls back to "normal". */
    private Style findThemeStyle(String name) {
        try {
            return theme.getStyle(name);
        } catch (IllegalArgumentException unknown) {
            return theme.getStyle(StyleType.NORMAL.toString().toLowerCase());
        }
    }

    private Style findTagStyle(String tag) {
        // Character styles are matched by their HTML tag first; only then is the tag tried as a
        // theme style name.
        for (StyleType type : StyleType.values()) {
            if (type.isCharacter() && tag.equals(type.getHtmlTag())) {
                return theme.getStyle(type.toString().toLowerCase());
            }
        }
        try {
            return theme.getStyle(tag);
        } catch (IllegalArgumentException unknown) {
            // null tells deriveStyle to keep the parent style.
            return null;
        }
    }
}
