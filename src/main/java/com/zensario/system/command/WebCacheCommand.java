/*
 * Turns the web page cache preference on or off and clears the response cache. Enabling or
 * disabling only reports a message when the flag already has that value. Real changes are
 * broadcast so that the cluster reloads preferences.
 */
package com.zensario.system.command;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.event.EventType;
import com.zensario.system.ClusterBroadcaster;

public final class WebCacheCommand extends Command {
    @Override
    public final String getCommandNames() {
        return "enable-web-cache,disable-web-cache,clear-web-cache";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        String name = commandLine.getName();

        if ("enable-web-cache".equals(name)) {
            if (Preference.WEB_PAGE_CACHE_ENABLED.getBoolean())
                commandLine.setResult("Web Cache already enabled");
            else {
                Preference.WEB_PAGE_CACHE_ENABLED.setBoolean(true);
                commandLine.setResult("Web Cache enabled");
                ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
            }
        }
        else if ("disable-web-cache".equals(name)) {
            if (!Preference.WEB_PAGE_CACHE_ENABLED.getBoolean())
                commandLine.setResult("Web Cache already disabled");
            else {
                // The cache is emptied before the flag is turned off, so cached responses are
                // dropped when caching stops.
                ResponseCache.clear();
                Preference.WEB_PAGE_CACHE_ENABLED.setBoolean(false);
                commandLine.setResult("Web Cache disabled");
                ClusterBroadcaster.INSTANCE.broadcast(EventType.PREFERENCE_REFRESH);
            }
        }
        else if ("clear-web-cache".equals(name)) {
            // Clearing leaves the flag as it is and sends no broadcast.
            ResponseCache.clear();
            commandLine.setResult("Web Cache cleared");
        }
    }
}
