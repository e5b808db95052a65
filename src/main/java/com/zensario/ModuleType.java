package com.zensario;

import com.zensario.book.domain.ExportType;
import com.zensario.json.JsonObject;

/**
 * The front-end modules a page can start. A page hands the module its options, which begin with
 * the module's id (lower-cased name).
 */
public enum ModuleType {
    APP,
    BLOG,
    CHATBOT,
    DM,
    EDITOR,
    FORUM,
    FRAGMENT,
    INDEX,
    INSTALL,
    JAVASCRIPT_UNIT,
    LIBRARY,
    MANDALART,
    RESTORE,
    REVISION,
    SINGLE,
    STATIC_VIEWER,
    TRANSLATE,
    VIDEO,
    VISUAL,
    WP,
    WPEDITOR,
    WV;

    /** The lower-cased name, e.g. "static_viewer". */
    private String getId() {
        // This is the "module" option the front end starts by, so renaming a constant changes it.
        return toString().toLowerCase();
    }

    /**
     * Whether pages of this module show banners (and so need the banner style sheet): the app
     * (dashboard), single pages such as the login page, and the reader-facing viewers.
     */
    public final boolean supportBanner() {
        // Adding a module here also loads the banner style sheet on its pages.
        switch (this) {
            case APP:
            case SINGLE:
            case WV:
            case FRAGMENT:
            case STATIC_VIEWER:
            case LIBRARY:
            case WP:
            case BLOG:
            case VIDEO:
                return true;
            default:
                return false;
        }
    }

    /** New options for this module: {module, version}. */
    public final JsonObject createOption() {
        // Each call builds a fresh object, so pages never share options.
        return createOption(new JsonObject());
    }

    /** New options for this module in the given export type (null means the live web). */
    public final JsonObject createOption(ExportType exportType) {
        JsonObject options = createOption();
        // A null export type is stored as WEB, so the option is always present.
        options.putEnum("exportType", exportType == null ? ExportType.WEB : exportType);
        return options;
    }

    /** The given options, completed with the module id and the release label. */
    public final JsonObject createOption(JsonObject options) {
        options.putString("module", getId());
        // The release label changes with every build, which lets the front end bust cached
        // resources.
        options.putString("version", AppVersion.getReleaseLabel());
        return options;
    }
}
