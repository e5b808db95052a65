/*
 * Reads, updates and toggles labels on targets for writers. Label descriptions live on LabelMap
 * records keyed by R_LABEL_ID and R_TARGET_ID. Toggling and listing selected labels are handed to
 * the LabelManager singleton.
 */
package com.zensario.resource.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.LabelManager;
import com.zensario.api.domain.LabelMap;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LabelController extends BaseController {
    @Transactional
    @AccessControl2(roles = Role.WRITER)
    public void getDescription() {
        // The label id comes from path segment 2 and the target id from path segment 3, not from
        // request parameters.
        List<LabelMap> maps = ModelQueries.findAll(LabelMap.class, condition -> {
            condition.addEqual("R_LABEL_ID", pathSegment(2));
            condition.addEqual("R_TARGET_ID", pathSegment(3));
        });
        JsonObject json = new JsonObject();
        // When no mapping exists, the response is an empty JSON object. When several exist, only
        // the first one's description is returned.
        if (!maps.isEmpty()) {
            json.putString("description", maps.get(0).getStringAttribute("R_DESCRIPTION"));
        }
        writeJson(json);
    }

    @Transactional
    @AccessControl2(roles = Role.WRITER)
    public void updateDescription() {
        JsonObject input = requestJson();
        String labelId = input.getString("id");
        String targetId = input.getString("targetId");
        String description = input.getString("description");
        // Both ids are required, but the description may be blank and is stored exactly as given.
        if (StringUtils.isBlank(labelId) || StringUtils.isBlank(targetId)) {
            throw new IllegalArgumentException();
        }
        List<LabelMap> maps = ModelQueries.findAll(LabelMap.class, condition -> {
            condition.addEqual("R_LABEL_ID", labelId);
            condition.addEqual("R_TARGET_ID", targetId);
        });
        // Every mapping for this label and target pair gets the same description, and none are
        // created if none match.
        maps.forEach(it -> {
            it.setAttribute("R_DESCRIPTION", description);
            it.save();
        });
    }

    @AccessControl2(roles = Role.WRITER)
    public void toggle(String labelId, String targetId) {
        // This check returns a 400 error, whereas updateDescription throws a plain
        // IllegalArgumentException for the same blank-id case.
        if (StringUtils.isBlank(targetId) || StringUtils.isBlank(labelId)) {
            throw ErrorType.ERROR_400.newException();
        }
        LabelManager.getInstance().toggleLabel(labelId, targetId);
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonArray getSelectedLabels(String targetId){
        // targetId is passed to LabelManager without the blank check that toggle performs.
        return LabelManager.getInstance().getLabelsJson(targetId);
    }
}
