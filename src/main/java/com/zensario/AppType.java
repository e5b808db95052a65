package com.zensario;

import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

/**
 * The application modules a licence can name. The id (lower-cased name) is the module's registry
 * key, its licence file name and its package name.
 */
public enum AppType {
    BASE,
    BOOK,
    BACKUP,
    HOME,
    BOOK_PLUS;

    /** The lower-cased name, e.g. "book". */
    public final String getId() {
        // The id doubles as registry key, licence file name and package name, so renaming a
        // constant changes all three.
        return toString().toLowerCase();
    }

    /** Whether the user holds a role that takes a seat of this app's licence. */
    public final boolean isRole(User user) {
        if (user == null) {
            return false;
        }
        // BASE and BACKUP never take a seat, and BOOK_PLUS counts the same users as BOOK.
        switch (this) {
            case BOOK:
            case BOOK_PLUS:
                return user.isBookUser();
            case HOME:
                return user.hasRole(Role.HOME);
            default:
                return false;
        }
    }

    public final JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        // The label key is built from the id, e.g. "label.book_app" for BOOK.
        json.putString("name", I18n.translate("label." + getId() + "_app"));
        return json;
    }
}
