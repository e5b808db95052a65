package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.event.EventCreatorScheduler;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;

/**
 * Event monitoring controller for administrative event queue management.
 *
 * <p>This controller provides administrative endpoints for monitoring and managing
 * the system event queue, including viewing queued events and manually triggering
 * the event creation process.</p>
 */
public class EventMonitorController extends BaseController {

  /**
   * Load event monitoring page with current queue list.
   *
   * <p>Displays the event monitoring interface with a list of currently
   * queued system events.</p>
   *
   * @return ViewResult containing event monitoring page data
   */
  @AccessControl2(roles = Role.ADMIN)
  public ViewResult load() {
    // The page data comes from list(), so the page and the refresh endpoint always show the same
    // shape.
    return new ViewResult("Events", list());
  }

  /**
   * Manually execute event creation and return updated list.
   *
   * <p>Triggers the event creator scheduler to generate new events,
   * then returns the updated list of queued events.</p>
   *
   * @return JSON array of queued events after execution
   */
  @AccessControl2(roles = Role.ADMIN)
  public JsonArray execute() {
    // The scheduler runs synchronously, so the list returned next already includes any events it
    // queued.
    new EventCreatorScheduler().run();
    return list();
  }

  /**
   * Get current event queue list.
   *
   * <p>Returns a JSON array of all currently queued system events
   * for administrative monitoring.</p>
   *
   * @return JSON array of queued events
   */
  @AccessControl2(roles = Role.ADMIN)
  public JsonArray list() {
    // The queue is peeked, not drained, so viewing the monitor does not consume events.
    return JsonConverter.toJsonArray(EventRegistry.peekQueue());
  }

  /**
   * Clear all events from the queue.
   *
   * <p>Removes all pending events from the system queue.</p>
   */
  @AccessControl2(roles = Role.ADMIN)
  public void clear() {
    // Pending events are discarded without being processed.
    EventRegistry.resetQueue();
  }
}
