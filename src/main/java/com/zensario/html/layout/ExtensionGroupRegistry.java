package com.zensario.html.layout;

import java.util.ArrayList;
import java.util.List;

public final class ExtensionGroupRegistry {

    private final List<ExtensionGroup> groups = new ArrayList<>();

    public final List<ExtensionGroup> getGroups() {
        return groups;
    }

    public final ExtensionGroupRegistry withDefaults() {
        ExtensionGroup group = new ExtensionGroup("label.general");
        addGroup(group);
        // Type strings map to ExtensionPointType by upper-casing, so "text" becomes TEXT; the last
        // argument is the default used when no value is stored.
        group.addPoint(new ExtensionPoint("title", "label.title", "text", null));
        group.addPoint(new ExtensionPoint("logo", "label.logo", "image", null));
        group.addPoint(new ExtensionPoint("logo_url", "label.logo_url", "text", null));
        group.addPoint(new ExtensionPoint("favicon", "label.favicon", "image", null));
        group.addPoint(new ExtensionPoint("copyright", "label.copyright", "textarea", "Example Books \u00a9"));

        group = new ExtensionGroup("label.style");
        addGroup(group);
        group.addPoint(new ExtensionPoint("theme_color", "label.theme_color", "colors", null));
        group.addPoint(new ExtensionPoint("accent_color", "label.accent_color", "colors", null));
        return this;
    }

    private void addGroup(ExtensionGroup group) {
        this.groups.add(group);
    }

}
