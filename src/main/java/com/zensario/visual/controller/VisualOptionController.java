/*
 * Supplies and stores the visual editor's drawing defaults. get returns one JSON object containing
 * the known property names, the subset of them treated as numbers, global style defaults, and
 * per-object-type styles; those styles are merged from stored options, with built-in fallbacks for
 * any type left out. save inserts or updates the style for one object type and locale. Stored
 * styles are JsonOption records with the key visual-option, named by object type and tagged with a
 * locale.
 */
package com.zensario.visual.controller;

import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.controller.AccessControl2;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonOption;
import com.zensario.json.JsonParser;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.List;
import java.util.Locale;

public class VisualOptionController extends BaseController {

    public void get() {
        JsonObject option = new JsonObject();

        JsonArray properties = new JsonArray();
        properties.addString("angle");
        properties.addString("arrowhead1");
        properties.addString("arrowhead2");
        properties.addString("backgroundColor");
        properties.addString("backgroundType");
        properties.addString("borderColor");
        properties.addString("borderRadius");
        properties.addString("borderWidth");
        properties.addString("bottom");
        properties.addString("byPercentage");
        properties.addString("callout");
        properties.addString("chart");
        properties.addString("chartOption");
        properties.addString("collapsed");
        properties.addString("color");
        properties.addString("colorInverted");
        properties.addString("colorPickuped");
        properties.addString("colorType");
        properties.addString("document");
        properties.addString("edge");
        properties.addString("effect");
        properties.addString("emoji");
        properties.addString("filterSize");
        properties.addString("filterType");
        properties.addString("flipHorizontally");
        properties.addString("flipVertically");
        properties.addString("fontFamily");
        properties.addString("fontSize");
        properties.addString("fontStyle");
        properties.addString("icon");
        properties.addString("iconSize");
        properties.addString("image");
        properties.addString("latex");
        properties.addString("left");
        properties.addString("locked");
        properties.addString("opacity");
        properties.addString("pageType");
        properties.addString("referenceId");
        properties.addString("right");
        properties.addString("scale");
        properties.addString("secondBorderColor");
        properties.addString("text");
        properties.addString("textAlign");
        properties.addString("top");
        properties.addString("type");
        properties.addString("wf");
        option.putValue("properties", properties);

        JsonArray numbers = new JsonArray();
        // Every name in this numbers list also appears in the properties list above.
        numbers.addString("bottom");
        numbers.addString("borderWidth");
        numbers.addString("edge");
        numbers.addString("fontSize");
        numbers.addString("iconSize");
        numbers.addString("left");
        numbers.addString("opacity");
        numbers.addString("right");
        numbers.addString("scale");
        numbers.addString("top");
        option.putValue("numbers", numbers);

        option.putString("alignLineColor", "rgb(188, 188, 188)");
        option.putString("backgroundColor", "");
        option.putString("borderColor", "rgb(0, 0, 0)");
        option.putInt("borderWidth", 1);
        option.putString("canvasColor", "rgb(255, 255, 255)");
        option.putString("color", "rgb(0, 0, 0)");
        option.putString("fontFamily", "맑은 고딕");
        option.putInt("fontSize", 13);
        option.putString("fontStyle", "normal");
        option.putString("lineColor", "rgb(56, 93, 138)");
        option.putString("objectSelectionBorderColor", "rgb(77, 115, 153)");
        option.putInt("opacity", 1);
        option.putString("secondBorderColor", "rgb(255, 255, 255)");
        option.putString("selectionColor", "rgb(126, 191, 255)");

        JsonObject objects = new JsonObject();
        option.putValue("objects", objects);

        // options for the requested locale first, then the others without their font family
        List<JsonOption> options = ModelQueries.findAll(JsonOption.class, Condition.ofPairs("KEY", "visual-option"));
        // pathSegment(2) supplies the requested locale, which is compared with each record's
        // locale string, for example ko against a record saved as ko.
        String locale = pathSegment(2);
        for (JsonOption o : options) {
            // First pass: a record in the requested locale is parsed and stored under its name,
            // unless hasText reports that the name is already filled, so the first such record per
            // name wins.
            if (!objects.hasText(o.getName())) {
                if (locale.equals(o.getLocale().toString())) {
                    objects.putValue(o.getName(), new JsonParser(o.getValue()).parseValue());
                }
            }
        }
        for (JsonOption o : options) {
            // Second pass: any name still missing takes the first remaining record in another
            // locale. Its value is cast to an object, so stored text that does not parse to a JSON
            // object makes the cast throw, and its fontFamily is dropped so no other locale's font
            // is carried over.
            if (!objects.hasKey(o.getName())) {
                JsonObject value = (JsonObject) (new JsonParser(o.getValue()).parseValue());
                value.remove("fontFamily");
                objects.putValue(o.getName(), value);
            }
        }
        // Built-in styles fill only the object types that no stored record supplied; a stored
        // style replaces the whole built-in entry for its type rather than merging with it.
        if (!objects.hasKey("guide_text")) {
            JsonObject value = new JsonObject();
            value.putString("borderColor", "rgb(56, 93, 138)");
            value.putString("color", "rgb(255, 255, 255)");
            value.putInt("fontSize", 13);
            value.putString("fontStyle", "normal");
            objects.putValue("guide_text", value);
        }
        if (!objects.hasKey("line")) {
            JsonObject value = new JsonObject();
            value.putString("borderColor", "rgb(56, 93, 138)");
            value.putInt("borderWidth", 1);
            value.putString("secondBorderColor", "rgb(255, 255, 255)");
            objects.putValue("line", value);
        }
        if (!objects.hasKey("callout")) {
            JsonObject value = new JsonObject();
            value.putString("backgroundColor", "rgb(60, 63, 65)");
            value.putString("borderColor", "rgb(255, 255, 255)");
            value.putInt("borderWidth", 1);
            value.putString("color", "rgb(249, 249, 249)");
            value.putInt("fontSize", 12);
            objects.putValue("callout", value);
        }
        if (!objects.hasKey("spotlight")) {
            JsonObject value = new JsonObject();
            value.putString("borderColor", "rgb(207, 207, 207)");
            value.putInt("borderWidth", 3);
            objects.putValue("spotlight", value);
        }
        if (!objects.hasKey("image")) {
            JsonObject value = new JsonObject();
            value.putString("borderColor", "rgb(207, 207, 207)");
            value.putInt("borderWidth", 0);
            objects.putValue("image", value);
        }

        // The result is printed directly as UTF-8 JSON instead of being returned, so the content
        // type must be set before print.
        response.setContentType("application/json; charset=UTF-8");
        print(option.render());
    }

    @Transactional
    @AccessControl2(roles = Role.ADMIN)
    public synchronized void save(String locale, String type, JsonObject value) {
        List<JsonOption> options = ModelQueries.findAll(JsonOption.class,
                Condition.ofPairs("R_KEY", "visual-option", "R_NAME", type, "R_LOCALE", locale));

        JsonOption option;
        // No match creates a new record, whose locale is built from the whole string as its
        // language; several matches update only the first one returned.
        if (options.isEmpty()) {
            option = new JsonOption();
            option.setKey("visual-option");
            option.setLocale(new Locale(locale));
            option.setName(type);
        } else {
            option = options.get(0);
        }

        // The value is stored as rendered JSON text, which get later reparses with JsonParser.
        option.setValue(value.render());
        option.save();
    }

}
