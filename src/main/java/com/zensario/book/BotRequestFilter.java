/*
 * Keeps an in-memory allow-list of keys that a subclass fills through loadEntries, loaded once in
 * a daemon thread on first use. Until loading completes, and whenever the filter preference is
 * off, every non-blank key is allowed. Keys added or removed at runtime are broadcast to the
 * cluster under the subclass's event types and property name, unless the caller turns notification
 * off.
 */
package com.zensario.book;

import com.zensario.base.domain.Preference;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.event.EventType;
import com.zensario.system.ClusterBroadcaster;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public abstract class BotRequestFilter {
  private final Logger logger = Logger.getLogger(getClass().getName());
  private final Set<String> keys = ConcurrentHashMap.newKeySet();
  /**
   * Volatile so that a load finished on the loader thread is seen by request threads.
   */
  private volatile boolean loaded = false;
  private final AtomicBoolean loading = new AtomicBoolean(false);
  private final EventType addEvent;
  private final EventType removeEvent;
  private final String propertyName;

  protected BotRequestFilter(EventType addEvent, EventType removeEvent, String propertyName) {
    this.addEvent = addEvent;
    this.removeEvent = removeEvent;
    this.propertyName = propertyName;
  }

  public final boolean isAllowed(String key) {
    if (StringUtils.isBlank(key)) {
      return false;
    }

    if (Preference.ENABLE_BOT_REQUEST_FILTER.isFalse()) {
      return true;
    }

    BotRequestFilter self = BotRequestFilter.this;
    // The compare-and-set lets only one caller start the loader; later callers skip it while
    // loading is under way or done.
    if (!loaded && self.loading.compareAndSet(false, true)) {
      Thread t = new Thread(this::loadInBackground, self.getClass().getSimpleName() + "-Loader");
      t.setDaemon(true);
      t.start();
    }

    // Requests that arrive before the load finishes are let through instead of being judged
    // against a partial set.
    if (!loaded) {
      return true;
    }

    return keys.contains(key);
  }

  public final void addKey(String key) {
    addKeyNotifying(key, true);
  }

  public final void addKeyNotifying(String key, boolean notify) {
    if (StringUtils.isBlank(key)) {
      return;
    }

    keys.add(key);

    if (notify) {
      ClusterBroadcaster.INSTANCE.broadcast(addEvent, json -> json.putString(propertyName, key));
    }
  }

  public final void removeKey(String key) {
    removeKeyNotifying(key, true);
  }

  public final void removeKeyNotifying(String key, boolean notify) {
    if (StringUtils.isBlank(key)) {
      return;
    }

    keys.remove(key);

    if (notify) {
      ClusterBroadcaster.INSTANCE.broadcast(removeEvent, json -> json.putString(propertyName, key));
    }
  }

  /**
   * Adds the key without a cluster broadcast; blank keys are ignored.
   */
  protected final void restoreKey(String key) {
    if (StringUtils.isNotBlank(key)) {
      keys.add(key);
    }
  }

  private void loadInBackground() {
    String name = getClass().getSimpleName();
    long startedAt = System.currentTimeMillis();
    logger.log(Level.INFO, name + " loading started");
    try {
      RequestContext.runInContext(this::loadEntries);
      // loaded is set only after loadEntries returns, so a failed load keeps the filter open.
      loaded = true;
      long elapsed = System.currentTimeMillis() - startedAt;
      logger.log(Level.INFO, name + " loaded: size=" + keys.size() + ", elapsed=" + elapsed + "ms");
    } catch (Throwable t) {
      // 로딩 실패 시 다음 호출에서 재시도할 수 있도록 loading 상태를 초기화한다.
      logger.log(Level.SEVERE, "Failed to load " + name, t);
      loading.set(false);
    }
  }

  protected abstract void loadEntries();
}
