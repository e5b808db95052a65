/*
 * Renders one labeled form field for a layout setting as a dt/dd pair inside its group's
 * definition list. The constructor maps a type string to ExtensionPointType, setValues supplies
 * the stored JSON values, and renderTo picks the stored value for the id or the default and draws
 * an input matching the type. Field ids are the setting id prefixed with wvl_, while the form name
 * is the bare id, so submitted fields use the same keys as the JSON values.
 */
package com.zensario.html.layout;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.LogoHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.color.ColorRegistry;
import com.zensario.color.ColorScheme;
import com.zensario.color.ColorType;
import com.zensario.html.Html;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class ExtensionPoint extends Html {

    private final String id;
    private final String label;
    private final ExtensionPointType type;
    private final String defaultValue;
    private JsonObject values;

    public ExtensionPoint(String id, String label, String type, String defaultValue) {
        this.id = id;
        this.label = label;
        // valueOf throws IllegalArgumentException for a string matching no constant; matching
        // ignores case only through the upper-casing.
        this.type = ExtensionPointType.valueOf(type.toUpperCase());
        this.defaultValue = defaultValue;
    }

    public String getId() {
        return id;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public final void renderTo(XmlWriter builder) {
        String value;

        // setValues must run first, since values is read without a null check; a blank stored
        // value, such as only whitespace, falls back to defaultValue, or to an empty string when
        // there is none.
        if (StringUtils.isBlank(value = this.values.getString(id))) {
            value = defaultValue == null ? "" : defaultValue;
        }

        builder.openTag("dt");
        // The label's for attribute matches the wvl_ id given to the field written below.
        builder.openTag("label", "for", "wvl_" + id).appendI18n(label).openTag("/label");
        builder.openTag("/dt");
        builder.openTag("dd");

        if (this.type == ExtensionPointType.TEXT) {
            builder.openTag("input", "id", "wvl_" + id, "name", id,
                    "value", value, "type", "text", "class", "text x-large");
        } else if (this.type == ExtensionPointType.TEXTAREA) {
            builder.openTag("textarea", "id", "wvl_" + id, "name", id, "class", "code");
            builder.appendText(value);
            builder.openTag("/textarea");
        } else if (this.type == ExtensionPointType.COLOR) {
            builder.openTag("span", "class", "color_picker_value");
            builder.openTag("span", "style", "background-color: " + value + ";", "onclick", "ColorPicker.display(event);");
            builder.openTag("input", "id", "wvl_" + id, "name", id, "value", value, "type", "hidden");
            builder.openTag("/span");
            builder.openTag("/span");
        } else if (this.type == ExtensionPointType.COLORS) {
            builder.openTag("span", "class", "color_selector");

            // Draws one swatch per ColorType in its primary color, marks the swatch whose constant
            // name equals the stored value as selected, and keeps the choice in a hidden input
            // after the loop.
            for (ColorType detail : ColorType.values()) {
                ColorScheme scheme = ColorRegistry.getScheme(detail);

                builder.openTag("span", "class", detail.toString().equals(value) ? "selected" : null,
                        "title", detail.getName());
                builder.openTag("span", "style", "background-color: " + scheme.getPrimary() + ";", "data-color", detail);
                builder.openTag("/span");
                builder.openTag("/span");
            }

            builder.openTag("input", "id", "wvl_" + id, "name", id, "value", value, "type", "hidden");
            builder.openTag("/span");
        } else if (this.type == ExtensionPointType.IMAGE) {
            // Only logo and favicon get a preview image; it shows the stored image if present,
            // else the default, which is also kept in data-default.
            if ("logo".equals(id)) {
                builder.openTag("span");
                new LogoHelper();
                String defaultSource = LogoHelper.getDefaultLogo();
                builder.emptyTag("img", "src", values.hasText("logo")
                        ? values.getString("logo") : defaultSource,
                        "data-default", defaultSource);
                builder.openTag("/span");
            } else if ("favicon".equals(id)) {
                builder.openTag("span", "class", "preference_favicon_logo");
                new LogoHelper();
                String faviconSource = LogoHelper.getFavicon(ExportType.WEB);
                builder.emptyTag("img", "src", values.hasText("favicon")
                        ? values.getString("favicon") : faviconSource,
                        "data-default", faviconSource);
                builder.openTag("/span");
            }

            builder.openTag("a", "class", "link select_image", "href", "#").appendI18n("label.select_image").openTag("/a");
            builder.openTag("a", "class", "link remove_image", "href", "#").appendI18n("label.remove_image").openTag("/a");
            builder.openTag("input", "id", "wvl_" + id, "name", id, "value", value, "type", "hidden");
        } else if (this.type == ExtensionPointType.SIDEBAR_WIDTH) {
            builder.openTag("select", "id", "wvl_" + id, "name", id);

            // Offers widths 100 to 500 in steps of 10, 41 options, selecting the one whose number
            // string equals the stored value.
            for (int index = 100; index < 510; index += 10) {
                builder.openTag("option", "value", index, "selected", value.equals(Integer.toString(index)) ? "selected" : null)
                        .appendInt(index).openTag("/option");
            }

            builder.openTag("/select");
        }

        builder.openTag("/dd");
    }

    /**
     * A null argument becomes an empty JsonObject, so renderTo then falls back to each default
     * value.
     */
    public final void setValues(JsonObject values) {
        if (values == null) {
            values = new JsonObject();
        }

        this.values = values;
    }

}
