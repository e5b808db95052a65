/*
 * Renders a titled fieldset holding a definition list of extension points; the title is an i18n
 * key. renderTo hands the group's values to each point before rendering it, so points render in
 * insertion order against the same JSON values.
 */
package com.zensario.html.layout;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.html.Html;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ExtensionGroup extends Html {

    private final String title;
    private final List<ExtensionPoint> points = new ArrayList<>();
    private JsonObject values;

    public ExtensionGroup(String title) {
        this.title = title;
    }

    public List<ExtensionPoint> getPoints() {
        return points;
    }

    /**
     * Package-private, so points are added from within this package, as ExtensionGroupRegistry
     * does.
     */
    final void addPoint(ExtensionPoint point) {
        points.add(point);
    }

    @Override
    public final void renderTo(XmlWriter builder) {
        builder.openTag("fieldset");
        builder.openTag("legend").openTag("span").appendI18n(title).openTag("/span").openTag("/legend");
        builder.openTag("dl");

        for (ExtensionPoint point : points) {
            point.setValues(this.values);
            point.renderTo(builder);
        }

        builder.openTag("/dl");
        builder.openTag("/fieldset");
    }

}
