/*
 * Removes the records linked to one AgentWork: all of its AgentWorkLog rows, matched by
 * R_AGENT_WORK_ID, and its AGENT_WORK_CHAPTER mappings, matched on R_FROM. The target is cast to
 * AgentWork, so this action serves only that model.
 */
package com.zensario.harness;

import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.ModelAction;

public class AgentWorkBeforeDelete implements ModelAction {
	@Override
	public final <M extends Model> void apply(M target) {
		AgentWork work = (AgentWork) target;
		ModelQueries.delete(AgentWorkLog.class, Condition.ofPairs("R_AGENT_WORK_ID", work.getId()));
		ModelQueries.delete(Mapping.class, condition -> {
			condition.addEqual("R_TYPE", MappingType.AGENT_WORK_CHAPTER);
			condition.addEqual("R_FROM", work.getId());
		});
	}
}
