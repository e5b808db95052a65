/*
 * Accepts any tag node and leaves it unchanged, reporting nothing.
 */
package com.zensario.wp.handlers;

import com.zensario.json.JsonObject;

public final class EmptyHandler extends TagHandler {

    @Override
    public final void process(JsonObject object) {
    }
}
