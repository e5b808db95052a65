/*
 * Serves the label explorer. It renders the explorer view with the tree of label directories, and
 * lists one directory's labels, marking the ones the user may edit and the ones already attached
 * to a given target. It also creates, edits, moves and deletes labels through LabelManager. Edits,
 * moves and deletes first check DirectoryService.canModify on the label, while list checks access
 * on the directory instead.
 */
package com.zensario.resource.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.Label;
import com.zensario.api.domain.LabelManager;
import com.zensario.api.domain.ProjectTreeBuilder;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;
import com.zensario.resource.directory.DirectoryService;

import java.util.HashSet;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class LabelExplorerController extends BaseController {

	private static final Logger logger = Logger.getLogger(LabelExplorerController.class.getName());
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult load(User user) {
		// The view gets the same directory tree that directories() returns, so the first render
		// and later refreshes share one source.
		JsonObject params = new JsonObject();
		params.putValue("directories",  directories(user));
		
		return new ViewResult("Label", params);
	}

	@AccessControl2(roles = Role.WRITER)
	public JsonArray directories(User user) {
		return new ProjectTreeBuilder().toJsonTree(user, ProjectType.LABEL_DIRECTORY);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public JsonArray list(String id, String start, User user) {
		// A null project means the id matched no directory, which becomes a 404 before any access
		// check runs.
		Project project = DirectoryService.findProject(id);
		if(project==null) {
			throw ErrorType.ERROR_404.newException();
		}
		// The shared root directory skips the hasAccess check, so any writer can list root-level
		// labels.
		if(project!=DirectoryService.root) {
			if(!project.hasAccess(user)) {
				throw ErrorType.ERROR_401.newException();
			}
		}
		
		// Holds the ids of labels already attached to the target named by start; if start is blank
		// the set stays empty and no label is marked selected.
		HashSet<String> selected = new HashSet<>();
		if(StringUtils.isNotBlank(start)) {
			LabelManager.getInstance().getLabelsByTarget(start).forEach(m -> selected.add(m.getId()));
		}
		
		// Leadership is looked up once for the directory, not once per label.
		boolean leader = project.isLeader(user);
		JsonArray labels = new JsonArray();
		// Labels come back sorted by ascending R_NAME.
		DirectoryService.listModels(Label.class, project, OrderBy.asc("R_NAME")).forEach(label -> {
			JsonObject json = label.toJson(JsonMode.PAGE);
			// Directory leaders get the edit flag on every label, while other users get it only on
			// labels they created. The flag is only ever added, never set to false.
			if(leader || label.isCreator(user)) {
				json.putBoolean("isLeader", true);
			}
			if(selected.contains(label.getId())) {
				json.putBoolean("selected", true);
			}
			labels.addValue(json);
		});
		
		return labels;
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER)
	public void create(String directoryId, JsonObject json) {
		Label label = new Label();
		label.setName(json.getString("name"));
		label.setDescription(json.getString("description"));
		label.setColor(json.getString("color"));
		label.setIcon(json.getString("icon"));
		// isTrue is used for the public flag, so the label is public only when the request
		// explicitly marks it true.
		label.setPublic(json.isTrue("isPublic"));
		
		// A blank directoryId or the literal "root" leaves R_DIRECTORY_ID unset, so the new label
		// is stored without a directory.
		if(StringUtils.isNotBlank(directoryId) && !"root".equals(directoryId)) {
			label.setAttribute("R_DIRECTORY_ID", directoryId);
		}
		
		LabelManager.getInstance().addLabel(label);
	}

	@Transactional
	@AccessControl2(roles = Role.WRITER)
	public void update(String id, JsonObject json) {
		LabelManager manager = LabelManager.getInstance();
		// Fails with 404 for an unknown id and with 401 when canModify rejects the label, and both
		// checks run before any field changes.
		Label label = manager.getLabel(id);
		if(label==null) {
			throw ErrorType.ERROR_404.newException();
		}
		if(!DirectoryService.canModify(label)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// All five fields are overwritten from the request, so a client must send every field, not
		// just the ones that changed.
		label.setName(json.getString("name"));
		label.setDescription(json.getString("description"));
		label.setColor(json.getString("color"));
		label.setIcon(json.getString("icon"));
		label.setPublic(json.isTrue("isPublic"));
		LabelManager.saveLabel(label);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public JsonArray labels(String name) {
		return LabelManager.getInstance().getLabelsJson(name);
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER)
	public void move(String directoryId, String labelId) {
		// The label lookup and permission check run inside the directory callback. An unknown
		// labelId makes the move do nothing, without raising an error.
		DirectoryService.withProject(directoryId, directory -> {
			LabelManager manager = LabelManager.getInstance();
			Label label = manager.getLabel(labelId);
			if(label!=null) {
				if(!DirectoryService.canModify(label)) {
					throw ErrorType.ERROR_401.newException();
				}
				LabelManager.moveLabel(label, directory.getId());
			}
		});
	}

	@AccessControl2(roles = Role.WRITER)
	public void remove(String labelId) {
		LabelManager manager = LabelManager.getInstance();
		Label label = manager.getLabel(labelId);
		if(label==null) {
			throw ErrorType.ERROR_404.newException();
		}
		
		// If the user may not modify the label, nothing is deleted or logged and no error is
		// raised.
		if(DirectoryService.canModify(label)) {
			manager.deleteLabel(label);
			// The log entry records the label's id, name and current user after the deletion.
			logger.info(new StringBuilder().append("label(").append(label.getId()).append(" ").append(label.getName()).append(")_removed_by_").append(currentUser()).toString());
		}
	}
}
