package com.zensario.task.domain;

import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.Upload;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.SeeAlso;
import com.zensario.domain.DomainEvent;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelEventType;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.ModelAction;
import com.zensario.search.index.ChannelSearchCache;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Fires before a {@link Task} is deleted.
 */
public class TaskBeforeDelete implements ModelAction {

	@Override
	public final <M extends Model> void apply(M model) {
		// Rejects any task that still has answers before touching anything, so a failed delete
		// leaves no side effects behind.
		Task task = (Task) model;

		// if the current task has answers, do not delete it

		List<Answer> answers = task.getAnswers();

		if (answers.isEmpty()) {
			JsonObject json = task.getJson();

			// remove uploaded files

			JsonArray files;

			// A task without JSON or without a "files" array skips file cleanup; each item is cast
			// to JsonObject, so a non-object entry fails with ClassCastException.
			if (json != null && (files = json.getArray("files")) != null) {
				for (JsonValue file : files.getItems()) {
					String id;
					Upload upload;

					// Blank ids and uploads that no longer exist are skipped silently rather than
					// aborting the delete.
					if (StringUtils.isNotBlank(id = ((JsonObject) file).getString("id"))
							&& (upload = ModelQueries.findById(Upload.class, id)) != null) {
						upload.deleteFiles(true);
					}
				}
			}

			// fire event for task deleting

			EventRegistry.dispatch(model, EventType.TASK_DELETE);

			// remove the related see-also links, category mappings and domain events

			String taskId = task.getId();

			// These rows reference the task by id, so they are removed here while the id is still
			// known.
			ModelQueries.delete(SeeAlso.class, Condition.ofPairs("R_CHAPTER_ID", taskId));
			ModelQueries.delete(CategoryMap.class, Condition.ofPairs("R_TARGET_ID", taskId));
			ModelQueries.delete(DomainEvent.class, Condition.ofPairs("R_SUBJECT", taskId));

			// update the search index for the deleted task

			ChannelSearchCache.INSTANCE.onTaskEvent(task, ModelEventType.DELETE);

			// remove the mappings of the task

			Mapping.removeForTask(task);
		} else {
			// Thrown only when the answer list is non-empty; the message is used as a key rather
			// than as readable text.
			throw new IllegalStateException("cannot_remove_task_which_has_answers");
		}
	}

}
