/*
 * Stores typed, directed links between two model ids as a type plus from and to ids. The add and
 * exists overloads build a JSON object with type, from and to keys and pass it to create or
 * hasMapping, and the assistant overload of remove hands the same shape to remove(JsonObject), so
 * these paths share one set of duplicate checks, permission checks and event publishing. create
 * skips links that already exist, checks the current request user's rights for milestone and
 * task-relation links, inserts the link and publishes a task event. removeForTask and
 * removeForAssistant delete rows directly and publish no events, while the lookups read the same
 * R_TYPE, R_FROM and R_TO columns.
 */
package com.zensario.base.domain;

import com.zensario.ErrorType;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.domain.DomainEvent;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Milestone;
import com.zensario.task.domain.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Mapping extends Model {

   /**
    * Used only for the incoming side in removeForTask, where another task's relation can point at
    * the deleted task.
    */
   private static final MappingType[] TASK_RELATION_TYPES = {MappingType.TASK_RELATED, MappingType.TASK_PRECEDES, MappingType.TASK_FOLLOWS};
   /**
    * Outgoing side in removeForTask: milestone links always start at the task, so TASK_MILESTONE
    * is added here but not to the incoming list.
    */
   private static final MappingType[] TASK_AND_RELATION_TYPES = {MappingType.TASK_MILESTONE, MappingType.TASK_RELATED, MappingType.TASK_PRECEDES, MappingType.TASK_FOLLOWS};
   /**
    * The queries match these three values through the R_TYPE, R_FROM and R_TO columns.
    */
   private MappingType type;
   private String from;
   private String to;

   public static boolean exists(Task task, Milestone milestone) {
      return exists(MappingType.TASK_MILESTONE, task, milestone);
   }

   /**
    * Builds the same JSON shape that create reads, so the existence test is the one create uses to
    * skip duplicates.
    */
   public static boolean exists(MappingType type, Model fromModel, Model toModel) {
      return Mapping.hasMapping(JsonConverter.buildObject((object) -> {
         object.putEnum("type", type);
         object.putString("from", fromModel.getId());
         object.putString("to", toModel.getId());
      }));
   }

   /**
    * True when at least one row matches all three values; the type is compared by its enum name
    * read back as a string.
    */
   private static boolean hasMapping(JsonObject object) {
      return ModelQueries.count(Mapping.class, (condition) -> {
         condition.addEqual("R_TYPE", object.getString("type"));
         condition.addEqual("R_FROM", object.getString("from"));
         condition.addEqual("R_TO", object.getString("to"));
      }) > 0;
   }

   public static void add(Task task, Milestone milestone) {
      Mapping.add(MappingType.TASK_MILESTONE, task, milestone);
   }

   /**
    * Goes through create, so adding an existing link does nothing, and a failed permission check
    * throws the 400 error.
    */
   public static void add(MappingType type, Model fromModel, Model toModel) {
      Mapping.create(JsonConverter.buildObject((object) -> {
         object.putEnum("type", type);
         object.putString("from", fromModel.getId());
         object.putString("to", toModel.getId());
      }));
   }

   /**
    * Enum.valueOf throws IllegalArgumentException for an unknown type name, before any lookup
    * runs.
    */
   public static void create(JsonObject object) {
      Mapping mapping = new Mapping();
      mapping.type = MappingType.valueOf(object.getString("type"));
      mapping.from = object.getString("from");
      mapping.to = object.getString("to");
      // The duplicate check runs before the user is loaded and returns silently, so a repeated add
      // is idempotent and publishes no second event.
      if (Mapping.hasMapping(object)) {
         return;
      }
      User user = RequestContext.getUser();
      // Declared outside the branches so that only a TASK_MILESTONE link with a loaded task
      // publishes the add event below.
      Task task = null;
      // The source must be a task the user can view and the target a milestone the user owns; any
      // miss gives the same 400 error.
      if (mapping.type == MappingType.TASK_MILESTONE) {
         task = Task.findById(mapping.from);
         if (task == null || !task.canView(user)) {
            throw ErrorType.ERROR_400.newException();
         }
         Milestone milestone = ModelQueries.findById(Milestone.class, mapping.to);
         if (milestone == null || !milestone.isOwner(user)) {
            throw ErrorType.ERROR_400.newException();
         }
      } else if (mapping.type == MappingType.CHAPTER_MILESTONE) {
         Chapter chapter = ModelQueries.findById(Chapter.class, mapping.from);
         if (chapter == null) {
            throw ErrorType.ERROR_400.newException();
         }
         Milestone milestone = ModelQueries.findById(Milestone.class, mapping.to);
         if (milestone == null || !milestone.isOwner(user)) {
            throw ErrorType.ERROR_400.newException();
         }

      } else if (mapping.type.isTaskRelationType()) {
         Task task1 = Task.findById(mapping.from);
         Task task2 = Task.findById(mapping.to);
         if (task1 == null || task2 == null || mapping.from.equals(mapping.to)) {
            throw ErrorType.ERROR_400.newException();
         }
         if (!task1.canView(user) || !task2.canView(user)) {
            throw ErrorType.ERROR_400.newException();
         }
      }
      // The row is inserted before the event is published. The milestone is loaded again for its
      // name, so the event JSON becomes {"milestone":{"id":to,"name":...}}, and the name is left
      // out if the milestone is not found.
      mapping.insert();
      if (mapping.type == MappingType.TASK_MILESTONE && task != null) {
         final Milestone milestone = ModelQueries.findById(Milestone.class, mapping.to);
         DomainEvent.publish(task, EventType.TASK_MILESTONE_ADD, (event) -> {
            event.setJson(JsonConverter.buildObject((object1) -> {
               object1.putObject("milestone", (object2) -> {
                  object2.putString("id", mapping.to);
                  if (milestone != null) {
                     object2.putString("name", milestone.toJson(JsonMode.SIMPLE).getString("name"));
                  }
               });
            }));
         });
      }
   }

   /**
    * Counts before deleting so the remove event fires only when a row was really removed; removing
    * a missing link deletes nothing and stays silent.
    */
   public static void remove(JsonObject object) {
      MappingType type = MappingType.valueOf(object.getString("type"));
      String fromId = object.getString("from");
      String toId = object.getString("to");
      boolean existed = ModelQueries.count(Mapping.class, (condition) -> {
         condition.addEqual("R_TYPE", type);
         condition.addEqual("R_FROM", fromId);
         condition.addEqual("R_TO", toId);
      }) > 0;
      ModelQueries.delete(Mapping.class, (condition) -> {
         condition.addEqual("R_TYPE", type);
         condition.addEqual("R_FROM", fromId);
         condition.addEqual("R_TO", toId);
      });
      // The task is looked up after the delete, and an event goes out only for milestone links
      // whose task still loads.
      if (existed && type == MappingType.TASK_MILESTONE) {
         Task task = Task.findById(fromId);
         if (task != null) {
            final Milestone milestone = ModelQueries.findById(Milestone.class, toId);
            DomainEvent.publish(task, EventType.TASK_MILESTONE_REMOVE, (event) -> {
               event.setJson(JsonConverter.buildObject((object1) -> {
                  object1.putObject("milestone", (object2) -> {
                     object2.putString("id", toId);
                     if (milestone != null) {
                        object2.putString("name", milestone.toJson(JsonMode.SIMPLE).getString("name"));
                     }
                  });
               }));
            });
         }
      }
   }

   /**
    * Reuses remove(JsonObject), with the assistant as the source and the target as the
    * destination.
    */
   public static void remove(MappingType type, AIAssistant assistant, Model target) {
      Mapping.remove(JsonConverter.buildObject((object) -> {
         object.putEnum("type", type);
         object.putString("from", assistant.getId());
         object.putString("to", target.getId());
      }));
   }

   /**
    * Two deletes: first every milestone and relation link that starts at the task, then every
    * relation link that ends at it.
    */
   public static void removeForTask(Task task) {
      ModelQueries.delete(Mapping.class, (condition) -> {
         condition.addInValues("R_TYPE", TASK_AND_RELATION_TYPES);
         condition.addEqual("R_FROM", task.getId());
      });
      ModelQueries.delete(Mapping.class, (condition) -> {
         condition.addInValues("R_TYPE", TASK_RELATION_TYPES);
         condition.addEqual("R_TO", task.getId());
      });
   }

   public static void removeForAssistant(AIAssistant assistant) {
      ModelQueries.delete(Mapping.class, (condition) -> {
         condition.addInValues("R_TYPE", MappingType.ASSISTANT_VS, MappingType.ASSISTANT_BOOK);
         condition.addEqual("R_FROM", assistant.getId());
      });
   }

   /**
    * Collects the destination ids of rows of this type that start at the model; the set removes
    * duplicates and is empty when nothing matches.
    */
   public static Set<String> getTargetIds(MappingType type, Model model) {
      HashSet targetIds = new HashSet();
      ModelQueries.forEach(Mapping.class, (param) -> {
         param.addEqual("R_TYPE", type);
         param.addEqual("R_FROM", model.getId());
      }, (data) -> {
         targetIds.add(((Mapping) data).to);
      });
      return targetIds;
   }

   /**
    * The mirror of getTargetIds: collects the source ids of rows of this type that point at the
    * book.
    */
   public static Set getSourceIds(MappingType type, Book book) {
      HashSet sourceIds = new HashSet();
      ModelQueries.forEach(Mapping.class, (param) -> {
         param.addEqual("R_TYPE", type);
         param.addEqual("R_TO", book.getId());
      }, (data) -> {
         sourceIds.add(((Mapping) data).from);
      });
      return sourceIds;
   }

   public static Map<String, MappingType> getRelations(Task task, MappingType... types) {
      return getRelations(task.getId(), types);
   }

   /**
    * Query: R_TYPE is one of types AND (R_FROM = id OR R_TO = id). The key is always the other end
    * of the link, and LinkedHashMap keeps the order in which keys were first seen.
    */
   public static Map<String, MappingType> getRelations(String id, MappingType... types) {
      LinkedHashMap result = new LinkedHashMap();
      // remembers whether a related id was recorded from the outgoing side
      HashMap outgoing = new HashMap();
      ConditionGroup group = new ConditionGroup();
      group.addCondition((condition) -> {
         condition.addInValues("R_TYPE", types);
      });
      group.addNestedGroup(ConditionClauseType.OR, (nested) -> {
         nested.addCondition((condition) -> {
            condition.addEqual("R_FROM", id);
         });
         nested.addCondition((condition) -> {
            condition.addEqual("R_TO", id);
         });
      });
      ModelQueries.forEach(Mapping.class, group.toCondition(), (data) -> {
         boolean bool;
         // bool is true when the row starts at id. An incoming row's type is reversed, so a row
         // with B TASK_PRECEDES A is reported for A as B -> TASK_FOLLOWS.
         String key = (bool = id.equals(((Mapping) data).from)) ? ((Mapping) data).to : ((Mapping) data).from;
         MappingType type = (bool = id.equals(((Mapping) data).from)) ? ((Mapping) data).type : ((Mapping) data).type.reverseTaskRelationType();
         // An outgoing entry wins whatever the row order. If A TASK_RELATED B comes first, a later
         // B TASK_FOLLOWS A is skipped; if it comes second, it overwrites the incoming entry.
         if (!bool && Boolean.TRUE.equals(outgoing.get(key))) {
            return;
         } else {
            result.put(key, type);
            outgoing.put(key, bool);
         }
      });
      return result;
   }
}
