/*
 * Stores an image for a task or answer, either from request parameters with crop bounds or from
 * the JSON body. It then rewrites the owning record's description so that a placeholder id points
 * at the new upload, and returns the upload as simple JSON. The owner is looked up first as a Task
 * and then as an Answer under the same id, and a non-editable owner aborts with a 401 error inside
 * the transaction. The get method supplies a visual description for an upload, building a default
 * one-image canvas when none is stored.
 */
package com.zensario.task.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.upload.ImageUpload;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Answer;
import com.zensario.task.domain.Task;

import org.apache.commons.lang3.StringUtils;

public class TaskVisualController extends BaseController {

    @Transactional
	public void save() {
		final JsonObject jsonObject = requestJson();
		// save image
		final Model file;
		// data为null时选择已有图片，否则为新上传的编辑画板上的图片
		if (StringUtils.isNotBlank(stringParameter("d"))) {
			file = new ImageUpload().createUpload(
					UploadType.TASK,
					stringParameter("t"),
					stringParameter("d"),
					doubleParameter("min_x"),
					doubleParameter("min_y"),
					doubleParameter("max_x"),
					doubleParameter("max_y"));
		} else {
			file = new ImageUpload().createUpload(UploadType.TASK, jsonObject);
		}
		// save mapping
		String mappingId = stringParameter("id");
		String relationId = stringParameter("editable");
		// When there is no "id" parameter, both ids come from the JSON body, so an "editable"
		// parameter sent without "id" is ignored.
		if (mappingId == null) {
			mappingId = jsonObject.getString("id");
			relationId = jsonObject.getString("editable");
		}
		// If relationId matches neither a Task nor an Answer, the upload is still created and
		// returned with no description change.
		final Task task = ModelQueries.findById(Task.class, relationId);
		if (task != null) {
			if (!task.isEditable()) {
				throw ErrorType.ERROR_401.newException();
			}
			// save the image upload id to the task description
			final String description = task.getDescription();
			if (mappingId != null && StringUtils.isNotBlank(description)) {
				// Every occurrence of the mapping id in the description is replaced with the new
				// upload id; a blank description or a missing mapping id leaves the record
				// unsaved.
				task.setDescription(description.replaceAll(mappingId, file.getId()));
				task.save();
			}
		} else {
			final Answer answer = ModelQueries.findById(Answer.class, relationId);
			if (answer != null) {
				if (!answer.isEditable()) {
					throw ErrorType.ERROR_401.newException();
				}
				// save the image upload id to the answer description
				final String description = answer.getDescription();
				if (mappingId != null && StringUtils.isNotBlank(description)) {
					answer.setDescription(description.replaceAll(mappingId, file.getId()));
					answer.save();
				}
			}
		}
		// write json response
		writeJson(file.toJson(JsonMode.SIMPLE));
	}

	public JsonObject get(final Upload file) {
        final String visual = file.getVisual();
        if (StringUtils.isBlank(visual)) {
            // The default canvas adds 100 to each dimension and places the image at offset 20, so
            // a 400x300 image gives a 500x400 canvas with points 20,20,420,320.
            final int[] wh = file.getImageSize();
            final int width = wh[0];
            final int height = wh[1];
            final JsonObject defaultVisual = new JsonObject();
            defaultVisual.putInt("width", width + 100);
            defaultVisual.putInt("height", height + 100);
            defaultVisual.putInt("count", 1);
            defaultVisual.putArray("objects", objects -> {
                objects.addObject(image -> {
                    image.putString("type", "image");
                    image.putString("image", file.getId());
                    image.putArray("point", points -> {
                        points.addInt(20);
                        points.addInt(20);
                        points.addInt(width + 20);
                        points.addInt(height + 20);
                    });
                });
            });
            return defaultVisual;
        }
		// A stored visual is parsed as a JSON object and returned without changes.
		return new JsonParser(visual).parseObject();
	}

}
