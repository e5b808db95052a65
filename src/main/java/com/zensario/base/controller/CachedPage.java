/*
 * Returns a page's UTF-8 bytes, using ResponseCache under cacheKey when caching applies. A null
 * key, the page-cache preference being off, or a writer user bypasses the cache, and a writer's
 * request also evicts by the key. Otherwise the first call renders through the supplier and stores
 * the bytes, and later calls take the stored bytes.
 */
package com.zensario.base.controller;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.cache.ResponseCache;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

public final class CachedPage {

    private final String cacheKey;
    private final User user;

    public CachedPage(String cacheKey, User user) {
        this.cacheKey = cacheKey;
        this.user = user;
    }

    public final byte[] getBytes(Supplier<String> supplier) {
        boolean isWriter = user != null && user.isWriter();

        if (cacheKey == null || !Preference.WEB_PAGE_CACHE_ENABLED.getBoolean() || isWriter) {
            if (cacheKey != null && ResponseCache.contains(cacheKey) && isWriter) {
                ResponseCache.evictContaining(cacheKey);
            }
            String html = supplier.get();
            return html.getBytes(StandardCharsets.UTF_8);
        }
        if (ResponseCache.contains(cacheKey)) {
            return ResponseCache.getOrCreate(cacheKey).takeBytes();
        }
        String html = supplier.get();
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ResponseCache.getOrCreate(cacheKey).write(bytes);
        return bytes;
    
    }

}
