/*
 * Handler whose process does nothing, so the node stays as written.
 */
package com.zensario.wp.handlers;

import com.zensario.json.JsonObject;

public final class NoopHandler extends TagHandler {

    @Override
    public final void process(JsonObject object) {
    }
}
