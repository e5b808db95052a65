/*
 * Handles requests on answers to tasks: creating, editing and reading an answer's description,
 * deleting it, attaching and detaching uploaded files, and downloading a file. Before they act,
 * the methods check either the answer's isEditable flag or whether the caller can view the
 * answer's task, and throw ERROR_401 when that fails. Deletion is gated by existing comments
 * instead. Methods that change data save the answer and return it, or the new upload, as simple
 * JSON.
 */
package com.zensario.task.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.comment.domain.CommentQuery;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.task.domain.Answer;
import com.zensario.task.domain.AnswerType;
import com.zensario.task.domain.Task;

import javax.servlet.http.HttpServletRequest;

public class AnswerController extends BaseController {

	@Transactional
	public JsonObject create(User currentUser, Task task, JsonObject json) {
		// Being able to view the task is enough to add an answer; no edit right is checked here.
		if (!task.canView(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}

		Answer answer = new Answer();
		answer.setType(AnswerType.ANSWER);
		answer.setDescription(json.getString("description"));
		// The answer is attached through the task rather than saved directly in this method.
		task.addAnswer(answer);
		
		return answer.toJson(JsonMode.SIMPLE);
	}
	
	@Transactional
	public JsonObject update(Answer answer, JsonObject json) {
		if (!answer.isEditable()) {
			throw ErrorType.ERROR_401.newException();
		}
		
		answer.setDescription(json.getString("description"));
		answer.save();

		return answer.toJson(JsonMode.SIMPLE);		
	}
	
	public JsonObject getDescription(Answer answer) {
		if (!answer.isEditable()) {
			throw ErrorType.ERROR_401.newException();
		}
		
		return JsonConverter.buildObject(json -> {
			json.putString("description", answer.getDescription());
		});
	}
	
	@Transactional
	@AccessControl2(method = HttpMethod.POST)
	public void remove(Answer answer) {
		// Any comment whose subject is this answer blocks deletion, and this is checked before
		// removability.
		if (CommentQuery.existsBySubject(answer.getId())) {
			throw ErrorType.COMMENTS_EXIST.newException();
		}
		
		// A non-removable answer is left in place silently, without raising an error.
		if (answer.isRemovable()) {
			answer.delete();
		}
	}
	
	@Transactional
	public JsonObject uploadFile(Answer answer, HttpServletRequest request){
		if (!answer.isEditable()) {
			throw ErrorType.ERROR_401.newException();
		}
		
		Upload upload = Upload.createUpload(UploadType.TASK, request);
		answer.addUpload(upload);
		answer.save();
		
		return upload.toJson(JsonMode.SIMPLE);
	}
	
	@Transactional
	@AccessControl2(method = HttpMethod.POST)
	public void removeFile(Answer answer, Upload upload) {
		if (!answer.isEditable()) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// The answer is saved only when removeUpload reports that the upload was actually
		// detached.
		if (answer.removeUpload(upload)) {
			answer.save();
		}
	}
	
	/**
	 * Download a file which belongs to an answer. 
	 * @param user the current user
	 * @param answer the answer to which the file belongs
	 * @param upload the upload of the file to download
	 */
	@AccessControl2(allowAnonymous = true)
	public void downloadFile(User user, Answer answer, Upload upload) {
		// The access decision rests on the answer's parent task being viewable by the caller,
		// since anonymous access is allowed by the annotation.
		if (!answer.getTask().canView(currentUser())) {
			throw ErrorType.ERROR_401.newException();
		}
		
		String id = upload.getId();
		boolean found = false;
		
		// The upload must appear by id in the answer's "files" array; with files [{"id":"a"}] and
		// upload id "b", found stays false and ERROR_401 is thrown, so an upload from another
		// answer cannot be fetched through this one.
		JsonArray jsonVar = answer.getJson().getArray("files");
		if (jsonVar != null) {
			for (JsonValue item : jsonVar.getItems()) {
				JsonObject json = (JsonObject)item;
				if (json.getRequiredString("id").equals(id)) {
					found = true;
					break;
				}
			}
		}
		
		if (!found) {
			throw ErrorType.ERROR_401.newException();
		}
		
		download(upload);
	}
}
