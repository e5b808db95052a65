package com.zensario.task.domain;

import com.zensario.base.tool.event.EventType;
import com.zensario.domain.DomainEvent;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

/**
 * Category map connects any model instance to existing category object.
 */
public class CategoryMap extends Model
{

    private static final long serialVersionUID = -5809056436849637092L;

    /**
     * Delete all the category mappings for the specified channel.
     *
     * @param channel Channel for the task
     */
    public static void deleteByChannel(Channel channel)
    {
        ModelQueries.delete(CategoryMap.class, Condition.ofPairs("R_TARGET_ID", channel.getId()));
    }

    /**
     * Remove category mapping for the specified entry.
     *
     * @param categoryId Category id
     * @param targetId   Target id
     */
    public static void removeMapping(String categoryId, String targetId)
    {
        if (categoryId == null || targetId == null)
        {
            return;
        }
        // Unmapped pairs return early, so no delete runs and no removal event is published.
        boolean isMapped = ModelQueries.count(CategoryMap.class, condition -> {
            condition.addEqual("R_CATEGORY_ID", categoryId);
            condition.addEqual("R_TARGET_ID", targetId);
        }) > 0;
        if (!isMapped)
        {
            return;
        }
        ModelQueries.delete(CategoryMap.class, condition -> {
            condition.addEqual("R_CATEGORY_ID", categoryId);
            condition.addEqual("R_TARGET_ID", targetId);
        });
        // Events are published only when the target is a task; other targets are unmapped
        // silently.
        Task task = Task.findById(targetId);
        if (task != null)
        {
            Category category = Category.findById(categoryId);
            DomainEvent.publish(task, EventType.TASK_CATEGORY_REMOVE, event -> {
                event.setJson(JsonConverter.buildObject(json -> {
                    json.putObject("category", object -> {
                        object.putString("id", categoryId);
                        if (category != null)
                        {
                            // The category name is taken from its SIMPLE JSON, so the event
                            // carries the HTML-escaped name. The name is left out if the category
                            // is gone.
                            JsonObject pjson = category.toJson(JsonMode.SIMPLE);
                            object.putString("name", pjson.getString("name"));
                        }
                    });
                }));
            });
        }
    }

    /**
     * Add the mapping between the category and the object id.
     *
     * @param category Category model
     * @param target   Target
     */
    public final void mapCategory(Category category, Model target)
    {
        if (category != null && target != null)
        {
            addMapping(category.getId(), target.getId());
        }
    }

    /**
     * Add the mapping between the category and the object id.
     *
     * @param categoryId Category id
     * @param targetId   Target id
     */
    public final CategoryMap addMapping(String categoryId, String targetId)
    {
        // With a null id nothing is saved and the same instance comes back unchanged. There is no
        // duplicate check, so mapping twice saves again.
        if (categoryId != null && targetId != null)
        {
            setAttribute("R_CATEGORY_ID", categoryId);
            setAttribute("R_TARGET_ID", targetId);
            save();
            Task task = Task.findById(targetId);
            if (task != null)
            {
                Category category = Category.findById(categoryId);
                DomainEvent.publish(task, EventType.TASK_CATEGORY_ADD, event -> {
                    event.setJson(JsonConverter.buildObject(json -> {
                        json.putObject("category", object -> {
                            object.putString("id", categoryId);
                            if (category != null)
                            {
                                JsonObject pjson = category.toJson(JsonMode.SIMPLE);
                                object.putString("name", pjson.getString("name"));
                            }
                        });
                    }));
                });
            }
        }
        return this;
    }
}
