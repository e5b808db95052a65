/*
 * Exposes the revision history of a visual page: a timeline of its revision intervals, the records
 * within a time range, the page as it was at a given moment, and restoring content from such a
 * moment. The read actions are open to book owners and collaborators with the WRITER role. Restore
 * needs ownership and runs in a transaction. Times are epoch milliseconds, and the string
 * "current_time" stands for now.
 */
package com.zensario.visual.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.RevisionType;
import com.zensario.revision.RevisionTimeline;
import com.zensario.visual.domain.VisualPage;

import java.util.Collections;
import java.util.List;

public class VisualPageRevisionController extends BaseController {

  @AccessControl2(roles = Role.WRITER, handler = VisualAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  public JsonObject load(VisualPage page) {
    var section = page.getIntervalResultOfRevision();
    page.getCreateTimeInMillis();
    return new RevisionTimeline(section, null).toJson();
  }

  @AccessControl2(roles = Role.WRITER, handler = VisualAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  public JsonArray detail(VisualPage page, long start, String time) {
    long end;
    // "current_time" ends the range at the moment of the request. Any other value must parse as a
    // long, or Long.parseLong throws NumberFormatException. Example: start 1000 with time "5000"
    // asks for the records between 1000 and 5000.
    if ("current_time".equals(time)) {
      end = System.currentTimeMillis();
    } else {
      end = Long.parseLong(time);
    }
    List records = page.getRevisionRecordsInRange(start, end);
    // Reverses the returned list in place, so the JSON lists records in the opposite order to
    // getRevisionRecordsInRange.
    Collections.reverse(records);
    return JsonConverter.toJsonArray(records);
  }

  /**
   * Gets revision object at the specified time point.
   */
  @AccessControl2(roles = Role.WRITER, handler = VisualAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  public JsonObject get(VisualPage page, String time) {
    // For "current_time" the live page is returned without any revision lookup. For other times, a
    // missing revision yields 404.
    if ("current_time".equals(time)) {
      return page.toJson(JsonMode.SIMPLE);
    }
    VisualPage revision = page.getRevisionAtTime(Long.parseLong(time));
    if (revision == null) {
      throw ErrorType.ERROR_404.newException();
    }
    return revision.toJson(JsonMode.SIMPLE);
  }

  @AccessControl2(roles = {Role.WRITER}, handler = VisualAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @Transactional
  public JsonObject restore(VisualPage page, long time) {
    VisualPage revision = page.getRevisionAtTime(time);
    if (revision == null) {
      throw ErrorType.ERROR_404.newException();
    }
    // Marks the request's revision type as RESTORE before saving. Only the content is copied back;
    // the title, type and attributes keep their current values.
    RequestContext.setRevisionType(RevisionType.RESTORE);
    page.setContent(revision.getContent());
    page.save();
    return page.toJson(JsonMode.SIMPLE);
  }
}
