/*
 * Stores a model's post-action ids as a JSON array under postActionIds in its config object and
 * turns them back into AgentAction records. Reading and writing both drop blank ids, and an empty
 * list is stored as null rather than as an empty array.
 */
package com.zensario.harness;

import com.zensario.ErrorType;
import com.zensario.json.JsonArray;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

final class PostActionIds {
  static List<String> read(Model model) {
    List<String> ids = new ArrayList<>();

    JsonArray array = model.getConfigObject().getArray("postActionIds");
    if (array != null) {
      array.forEachString((id) -> {
        if (StringUtils.isNotBlank(id)) {
          ids.add(id);
        }
      });
    }

    return ids;
  }

  static void write(Model model, List<String> postActionIds) {
    JsonArray array = new JsonArray();
    if (postActionIds != null) {
      for (String id : postActionIds) {
        String trimmed = id;
        if (StringUtils.isNotBlank(trimmed)) {
          array.addString(trimmed);
        }
      }
    }

    model.setConfig("postActionIds", array.isEmpty() ? null : array);
  }

  /**
   * Ids whose action no longer exists are skipped, so the result can be shorter than the input.
   */
  static List<AgentAction> resolve(List<String> postActionIds) {
    List<AgentAction> postActions = new ArrayList<>();
    for (String id : postActionIds) {
      AgentAction postAction = ModelQueries.findById(AgentAction.class, id);
      if (postAction != null) {
        postActions.add(postAction);
      }
    }

    return postActions;
  }

  /**
   * Throws INVALID_PARAMETER on the first duplicate id, or on any id that is not a POST_ACTION in
   * the work's project. For example, the list a, b, a fails at the second a before it is looked
   * up.
   */
  static void validate(AgentWork agentWork, List<String> postActionIds) {
    Set<String> seenIds = new HashSet<>();

    for (String postActionId : postActionIds) {
      if (!seenIds.add(postActionId)) {
        throw ErrorType.INVALID_PARAMETER.newExceptionWithMessage("postActionIds");
      }

      AgentAction postAction = ModelQueries.findById(AgentAction.class, postActionId);

      boolean valid = postAction != null
          && agentWork.getProjectId().equals(postAction.getProjectId())
          && postAction.getType() == AgentActionType.POST_ACTION;
      if (!valid) {
        throw ErrorType.INVALID_PARAMETER.newExceptionWithMessage("postActionIds");
      }
    }
  }
}
