package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Cache management controller for system administration operations.
 *
 * <p>This controller provides administrative endpoints for managing application caches,
 * including both the page response cache and the object cache.</p>
 */
public class CacheManagementController extends BaseController {

  private static final Logger logger = Logger.getLogger(CacheManagementController.class.getName());

  /**
   * Load cache management page.
   *
   * <p>Displays the cache management interface.
   * Restricted to administrators only.</p>
   *
   * @return ViewResult for cache management page
   */
  @AccessControl2(roles = Role.ADMIN)
  public ViewResult load() {
    return new ViewResult("Caches");
  }

  /**
   * List all cache entries.
   *
   * <p>Returns a JSON array of cache descriptions, sorted by key.</p>
   *
   * @return JSON array of cache entry descriptions
   */
  @AccessControl2(roles = Role.ADMIN)
  public JsonArray list() {
    // The keys are copied so that sorting leaves the cache's own key collection untouched.
    List<String> keys = new ArrayList<>(ResponseCache.keys());
    Collections.sort(keys);
    JsonArray jsons = new JsonArray();
    for (String key : keys) {
      ResponseCache cache = ResponseCache.getOrCreate(key);
      // Each description is labelled with the key it was listed under, and the list is ordered by
      // that key.
      jsons.addValue(cache.describe(key));
    }
    return jsons;
  }

  /**
   * Clear all caches.
   *
   * <p>Clears the response cache and the chapter element cache, forcing
   * cached data to be regenerated on next access.</p>
   *
   * @param user current authenticated user (injected automatically)
   */
  @AccessControl2(roles = Role.ADMIN)
  public void clear(User user) {
    // Clean up old cache
    ResponseCache.clear();
    // Chapter elements are cleared together with the response cache, so no cached page is rebuilt
    // from stale chapter data.
    ChapterElementHelper.clearCache();
    // %1s sets a minimum width of 1, not an argument index, so it simply prints the user.
    logger.info(String.format("WebPageCache_is_refreshed_by_%1s", user));
    // The broadcast makes other cluster nodes clear their caches too. By contrast, remove() and
    // compress() act only on this node.
    ClusterBroadcaster.INSTANCE.broadcast(EventType.CACHE_CLEAR);
  }

  /**
   * Remove a specific cache entry.
   *
   * <p>Evicts a single cache entry identified by the provided key
   * from the response cache.</p>
   *
   * @param user current authenticated user (injected automatically)
   * @param json request parameters containing cache key
   */
  @AccessControl2(roles = Role.ADMIN)
  public void remove(User user, JsonObject json) {
    String key = json.getString("key");
    ResponseCache.evict(key);
    // %s takes the key and %1s takes the user. Both are filled in argument order.
    logger.info(String.format("WebPageCache[%s]_is_removed_by_%1s", key, user));
  }

  /**
   * Clear object cache.
   *
   * <p>Removes all cached objects from the navigator cache.</p>
   *
   * @param user current authenticated user (injected automatically)
   */
  @AccessControl2(roles = Role.ADMIN)
  public void clearObject(User user) {
    // The navigator cache is separate from the response cache, so clearing objects leaves cached
    // pages in place.
    NavigatorCache.INSTANCE.clear();
    logger.info(String.format("ObjectCache_is_refreshed_by_%1s", user));
    // A separate event type is used, so other nodes clear only their object cache, not their
    // response cache.
    ClusterBroadcaster.INSTANCE.broadcast(EventType.CACHE_OBJECT_CLEAR);
  }

  /**
   * Get cached documents information.
   *
   * @return JSON object describing the cached documents
   */
  @AccessControl2(roles = Role.ADMIN)
  public JsonObject getDocuments() {
    return NavigatorCache.INSTANCE.toJson();
  }

  /**
   * Compress cache contents to optimize memory usage.
   *
   * <p>Trims both the object cache and the response cache.</p>
   */
  @AccessControl2(roles = Role.ADMIN)
  public void compress() {
    // Both caches are trimmed to their limits on this node only. Nothing is broadcast.
    NavigatorCache.INSTANCE.trimToLimit();
    ResponseCache.trimToLimit();
  }
}
