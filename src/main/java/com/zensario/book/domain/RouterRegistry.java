/*
 * Rewrites a link with the first stored Router that returns a non-null result. It returns null
 * when routing is disabled by preference or no router matches. The router list is loaded lazily
 * and kept in a volatile field, and reset clears it so the next rewrite reloads it.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Preference;
import com.zensario.model.ModelQueries;

import java.util.List;

public final class RouterRegistry {

    public static final RouterRegistry INSTANCE = new RouterRegistry();

    private volatile List<Router> routers;

    public final void reset() {
        routers = null;
    }

    public final String rewrite(String link) {
        if (Preference.ENABLE_ROUTER.isFalse()) {
            return null;
        }
        // The field is read once into a local, so a reset during the loop cannot leave it
        // iterating over null.
        List<Router> routers = this.routers;
        if (routers == null) {
            routers = ModelQueries.findAll(Router.class);
            this.routers = routers;
        }
        for (Router router : routers) {
            String result = router.rewrite(link);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

}
