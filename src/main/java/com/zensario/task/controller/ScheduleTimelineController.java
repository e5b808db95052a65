/*
 * Builds the current user's schedule timeline as a JSON array of day objects, each holding that
 * day's milestones and alarms. Milestones are grouped by their effective due date, and each one
 * carries the tasks and chapters linked to it through R_MAPPING rows. Alarms created by the user
 * are then placed into the same day objects, keyed by their "date" field. The days come out sorted
 * by their date strings.
 */
package com.zensario.task.controller;

import com.zensario.app.domain.Alarm;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.Channels;
import com.zensario.task.domain.Milestone;
import com.zensario.task.domain.Task;
import com.zensario.util.MfDate;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScheduleTimelineController extends BaseController
{
  @AccessControl2(roles = {Role.WRITER})
  public JsonArray load(User currentUser)
  {
    // Keyed by the date string, so a milestone and an alarm with equal date strings share one day
    // object.
    Map<String, JsonObject> daysMap = new LinkedHashMap<>();
    List<Milestone> milestones = Milestone.listMilestones(currentUser);
    for (Milestone milestone : milestones)
    {
      JsonObject jobMilestone = milestone.toJson(JsonMode.SIMPLE);
      Timestamp dueDate = milestone.getEffectiveDueDate();
      String date = dueDate == null ? null : MfDate.formatEpochMillis(dueDate.getTime());
      // Milestones with no effective due date, or a blank formatted date, do not appear on the
      // timeline.
      if (StringUtils.isBlank(date))
        continue;

      // The day object is created only for the first item on that date, with empty "milestones"
      // and "alarms" arrays, and later items append to it.
      JsonObject jobDay = daysMap.computeIfAbsent(date, k -> new JsonObject("date", k, "milestones", new JsonArray(), "alarms", new JsonArray()));

      //
      // Related tasks
      //

      JsonArray jaTasks;
      // This runs once per milestone. With no accessible channels the task query is skipped and
      // the milestone gets an empty task list.
      List<Channel> channelIds = Channels.listAccessibleChannels(currentUser);
      if (channelIds.isEmpty())
      {
        jaTasks = new JsonArray();
      }
      else
      {
        Condition condition = new Condition();
        condition.addInValues("R_CHANNEL_ID", channelIds);
        // Keeps only tasks whose id appears as R_FROM in a TASK_MILESTONE mapping whose R_TO is
        // this milestone.
        condition.addInSubquery("R_ID", "R_FROM", "R_MAPPING", or2 -> {
          or2.addEqual("R_TYPE", MappingType.TASK_MILESTONE);
          or2.addEqual("R_TO", milestone.getId());
        });
        // The tasks are listed with the most recently updated first.
        List<Task> tasks = ModelQueries.findAll(Task.class, condition, OrderBy.desc("R_UPDATE_TIME"));
        jaTasks = new JsonArray();
        tasks.forEach(task -> {
          jaTasks.addObject(jo1 -> {
            jo1.putString("id", task.getId());
            jo1.putString("title", task.getTitle());
            jo1.putArray("categories", features -> {
              task.getCategories().forEach(category -> {
                features.addObject(feature -> {
                  feature.putString("id", category.getId());
                  feature.putString("name", category.getName());
                });
              });
            });
          });
        });
      }

      //
      // Related chapters
      //

      JsonArray jaChapters = new JsonArray();
      // Chapters are matched only through CHAPTER_MILESTONE mappings, with no channel filter.
      ModelQueries.forEach(Chapter.class, condition -> {
        condition.addInSubquery("R_ID", "R_FROM", "R_MAPPING", or2 -> {
          or2.addEqual("R_TYPE", MappingType.CHAPTER_MILESTONE);
          or2.addEqual("R_TO", milestone.getId());
        });
      }, chapter -> {
        jaChapters.addObject(jo -> {
          jo.putString("id", chapter.getId());
          jo.putString("title", chapter.resolveTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.HTML_MD}));
        });
      });

      //
      // Add to the list
      //

      jobDay.getOrCreateArray("milestones").addObject(jo -> {
        jo.putValue("milestone", jobMilestone);
        jo.putValue("tasks", jaTasks);
        jo.putValue("chapters", jaChapters);
      });
    }
    // Only alarms created by the current user are read, earliest R_TIME first, so alarms on the
    // same day keep that order.
    List<Alarm> alarms = ModelQueries.findAll(Alarm.class, c -> {
      c.addEqual("R_CREATOR", currentUser.getUserid());
    }, OrderBy.asc("R_TIME"));
    for (Alarm alarm : alarms)
    {
      JsonObject job0 = alarm.toJson(JsonMode.SIMPLE);
      String date = job0.getString("date");
      // Alarms whose JSON form has no "date" value are dropped.
      if (StringUtils.isBlank(date))
        continue;
      JsonObject job = daysMap.computeIfAbsent(date, k -> new JsonObject("date", k, "milestones", new JsonArray(), "alarms", new JsonArray()));
      JsonArray jaAlarms = job.getOrCreateArray("alarms");
      jaAlarms.addValue(job0);
    }
    JsonArray result = new JsonArray();
    // The keys are sorted in natural string order, so the result follows the date text, not
    // insertion order.
    daysMap.keySet().stream().sorted().forEach(date -> result.addValue(daysMap.get(date)));

    return result;
  }
}
