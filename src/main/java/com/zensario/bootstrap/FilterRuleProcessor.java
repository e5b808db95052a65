/*
 * Converts each filter's JSON "rules" object into a TaskFilter condition and saves the filter.
 * Every string in the "values" array under TASK_CHANNEL, TASK_TYPE or TASK_CATEGORY becomes one
 * rule object with the matching condition type and that string as its id. Filters with missing or
 * empty rules are skipped. Other filters are saved even when none of the three keys yields a rule.
 */
package com.zensario.bootstrap;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Filter;
import com.zensario.task.domain.FilterConditionType;
import com.zensario.task.domain.TaskFilter;

public final class FilterRuleProcessor {
    public final void register() {
        ModelQueries.forEach(Filter.class, this::applyRules);
    }

    private void applyRules(Filter filter) {
        JsonObject rules = filter.getJson().getObject("rules");
        if (rules == null || rules.isEmpty()) return;

        TaskFilter tf = new TaskFilter(filter);
        JsonArray values;
        // The assignment inside the condition skips a key that has no "values" array. For example,
        // {"TASK_CHANNEL":{"values":["a","b"]}} adds two CHANNEL rules, with ids "a" and "b".
        if (rules.hasKey("TASK_CHANNEL") && (values = rules.getObject("TASK_CHANNEL").getArray("values")) != null) {
            values.forEachString(value -> tf.addRule(JsonConverter.buildObject(obj -> {
                obj.putEnum("type", FilterConditionType.CHANNEL);
                obj.putString("id", value);
            })));
        }

        if (rules.hasKey("TASK_TYPE") && (values = rules.getObject("TASK_TYPE").getArray("values")) != null) {
            values.forEachString(value -> tf.addRule(JsonConverter.buildObject(obj -> {
                obj.putEnum("type", FilterConditionType.TASK_TYPE);
                obj.putString("id", value);
            })));
        }

        if (rules.hasKey("TASK_CATEGORY") && (values = rules.getObject("TASK_CATEGORY").getArray("values")) != null) {
            values.forEachString(value -> tf.addRule(JsonConverter.buildObject(obj -> {
                obj.putEnum("type", FilterConditionType.CATEGORY);
                obj.putString("id", value);
            })));
        }

        // The condition is replaced only after all three keys have been read, so rules from
        // different keys end up in one TaskFilter.
        filter.setCondition(tf);
        filter.save();
    }
}
