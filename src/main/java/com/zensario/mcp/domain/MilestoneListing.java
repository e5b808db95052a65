/*
 * Returns the current user's milestones as a JSON response: it reads the user from the request
 * context, logs the call, and fills a "milestones" array inside the success envelope built by
 * JsonResponse.
 */
package com.zensario.mcp.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.task.domain.Milestone;

import java.util.logging.Logger;

/**
 * Produces milestone list for MCP
 *
 */
public class MilestoneListing {
  
  private static final Logger logger = Logger.getLogger(MilestoneListing.class.getName());

  /**
   * Produces milestone list for MCP
   * 
   * @return JSON response
   */
  public static JsonObject listMilestones() {
    // The user is read once and captured by the lambda, so the log line and the listing refer to
    // the same user.
    User user = RequestContext.getUser();
    logger.info(String.format("get_milestones_by_%s", user));
    
    return JsonResponse.buildResponse(json -> {
      json.putArray("milestones", milestones -> 
          Milestone.listMilestones(user).forEach(milestone -> 
                  milestones.addValue(milestone.toJson(JsonMode.SIMPLE))));
    });
  }
  
}
