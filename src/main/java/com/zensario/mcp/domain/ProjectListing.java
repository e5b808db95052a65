/*
 * Flattens the current user's project tree into one JSON array inside a success response. Each
 * root project is appended with no parent, then its descendants depth-first, each carrying its
 * parent's id so a reader can rebuild the tree.
 */
package com.zensario.mcp.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.project.Project;
import com.zensario.project.ProjectTree;

import java.util.logging.Logger;

/**
 * Produces project list for MCP
 * 
 */
public class ProjectListing {
	
	private static final Logger logger = Logger.getLogger(ProjectListing.class.getName());

	/**
	 * Produces project list for MCP
	 * 
	 * @return JSON response
	 */
	public final JsonObject listProjects() {
		User user = RequestContext.getUser();
		logger.info(String.format("get_projects_by_%s", user));
		
		return JsonResponse.buildResponse(json -> {
			json.putArray("projects", array -> {
				ProjectTree projectTree = new ProjectTree(user);
				for (Project project: projectTree.getRootProjects()) {
					appendProject(array, project, null);
				}
			});
		});
	}
	
	/**
	 * Writes the project before recursing, so every parent precedes its children; for root A with
	 * child B the array holds A, then B with parentId A. An empty or null description and a null
	 * parentId are left out.
	 */
	private void appendProject(JsonArray array, Project project, String parentId) {
		array.addObject(json -> {
			json.putString("id", project.getId());
			json.putString("name", project.getName());
			
			String description = project.getDescription();
			if (description != null && !description.isEmpty()) {
				json.putString("description", description);
			}
			
			if (null != parentId) {
				json.putString("parentId", parentId);
			}
		});
		
		if (project.getSizeOfChildren() > 0) {
			for (Project child: project.getChildren()) {
				appendProject(array, child, project.getId());
			}
		}
	}
	
}
