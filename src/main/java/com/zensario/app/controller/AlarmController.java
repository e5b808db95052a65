package com.zensario.app.controller;

import com.zensario.app.domain.Alarm;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ModelParam;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.event.AlarmRepeatRule;
import com.zensario.base.tool.event.AlarmScheduler;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

/**
 * Alarm management controller for handling CRUD operations on alarms.
 *
 * <p>This controller provides endpoints for managing scheduled alarms. It supports
 * alarm creation, loading, updating, deletion, and manual trigger execution.</p>
 *
 * @see Alarm
 * @see AlarmScheduler
 */
public class AlarmController extends BaseController {

  /**
   * Get available alarm repeat rules.
   *
   * <p>Returns a list of predefined repeat rules that can be applied to alarms.</p>
   *
   * @param user the current authenticated user (injected)
   * @return JSON array of alarm repeat rules
   */
  public JsonArray repeatRules(User user) {
    return AlarmRepeatRule.toJsons();
  }

  /**
   * Load alarms of the current user.
   *
   * <p>Retrieves the alarms of the current user, restricted to the specified subject
   * unless the subject is the user's own id.
   * Alarms are ordered by trigger time.</p>
   *
   * @param subject the subject ID
   * @param user    the current authenticated user (injected)
   * @return JSON array of alarm objects
   */
  public JsonArray load(String subject, User user) {
    return ModelQueries.toJsonArray(Alarm.class,
      whereClauses -> {
        // The subject filter is skipped when the subject equals the user's own id, so all alarms
        // the user created are returned. The subject is compared with getId(), while the creator
        // filter below uses getUserid().
        if (!user.getId().equals(subject)) {
          whereClauses.addEqual("R_SUBJECT", subject);
        }
        // This filter is always applied, so the result only ever contains alarms created by the
        // current user.
        whereClauses.addEqual("R_CREATOR", user.getUserid());
      },
      OrderBy.asc("R_TIME"));
  }

  /**
   * Create a new alarm.
   *
   * <p>Creates a new alarm with the provided time information.</p>
   *
   * @param alarm      the alarm model instance (injected from request form data)
   * @param parameters request parameters containing 'time' field
   */
  @AccessControl2
  @Transactional
  public void create(@ModelParam(fromJsonBody = true) Alarm alarm, JsonObject parameters) {
    // The time is taken from the request parameters, not the JSON body, so it must be set before
    // save() persists the model.
    alarm.setDateTime(parameters);
    alarm.save();
  }

  /**
   * Update an existing alarm.
   *
   * <p>Modifies the specified alarm with new information.</p>
   *
   * @param alarm      the alarm model instance (injected from URL)
   * @param parameters request parameters containing 'time' field
   * @return JSON representation of the updated alarm
   */
  @AccessControl2
  @Transactional
  public JsonObject update(@ModelParam(required = true, updateFromJson = true) Alarm alarm, JsonObject parameters) {
    // updateFromJson has already copied the body fields, so the time from the parameters is
    // applied last and overrides them before saving.
    alarm.setDateTime(parameters);
    alarm.save();
    return alarm.toJson(JsonMode.SIMPLE);
  }

  /**
   * Delete an alarm.
   *
   * <p>Permanently removes the specified alarm from the system.</p>
   *
   * @param alarm the alarm model instance (injected from URL)
   */
  @AccessControl2(method = HttpMethod.POST)
  @Transactional
  public void remove(@ModelParam(required = true) Alarm alarm) {
    alarm.delete();
  }

  /**
   * Manually trigger alarm scheduler execution.
   *
   * <p>Immediately executes the alarm scheduler to send pending alarms.</p>
   */
  @AccessControl2(roles = Role.ADMIN)
  @Transactional
  public void trigger() {
    // The scheduler runs synchronously on the request thread, so the call returns only after every
    // pending alarm has been processed.
    new AlarmScheduler().run();
  }

}
