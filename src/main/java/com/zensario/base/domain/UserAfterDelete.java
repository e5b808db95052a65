/*
 * Runs after a user is deleted and removes what the user leaves behind: the cached entry,
 * owner-like access records, grants, favorites, passwords, tokens, watches and group links. An
 * owner-like record passes to the requesting user when no other accessor holds the same type on
 * the same subject, and is deleted otherwise. Other cluster nodes are then told of the deletion.
 */
package com.zensario.base.domain;

import com.zensario.app.domain.Favorite;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.event.EventType;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.ModelAction;
import com.zensario.system.ClusterBroadcaster;

public class UserAfterDelete implements ModelAction {

	@Override
	public final <M extends Model> void apply(M p_model) {
		User user = (User) p_model;
		String userid = user.getUserid();

		Users.removeUser(userid);

		User deletedUser = user;
		ConditionGroup ownerGroup = new ConditionGroup();

		// Matches any of these five owner-like types; the next condition limits them to records
		// whose accessor is the deleted user.
		ownerGroup.addCondition(ConditionClauseType.OR, condition -> {
			condition.addEqual("R_TYPE", AccessControlType.BOOK_OWNER);
			condition.addEqual("R_TYPE", AccessControlType.PROJECT_LEADER);
			condition.addEqual("R_TYPE", AccessControlType.OWNER);
			condition.addEqual("R_TYPE", AccessControlType.PEER_GROUP_LEADER);
			condition.addEqual("R_TYPE", AccessControlType.ES_ACCESSOR);
		});
		ownerGroup.addCondition(condition -> condition.addEqual("R_ACCESSOR", deletedUser.getId()));

		Model requestUser = RequestContext.requireUser();

		// Ownership records without another accessor are handed over; the rest are dropped
		for (AccessControl record : ModelQueries.findAll(AccessControl.class, ownerGroup.toCondition())) {
			// Counts other accessors holding the same type on the same subject. For example, a
			// project with a second leader gives 1, so this record is deleted instead of
			// reassigned.
			int count = ModelQueries.count(AccessControl.class, condition -> {
				condition.addEqual("R_TYPE", record.getType());
				condition.addEqual("R_SUBJECT", record.getSubject());
				condition.addNotEqual("R_ACCESSOR", deletedUser.getId());
			});

			if (count == 0) {
				record.setAccessor(requestUser.getId());
				record.save();
			} else {
				record.delete();
			}
		}

		com.zensario.model.AccessControlHelper.revokeByAccessor(deletedUser);
		Favorite.deleteByUser(user);
		Password.deleteForUser(user);
		UserToken.deleteByUser(user);
		Watches.deleteWatches(user);

		Condition condition = new Condition();

		condition.addEqual("R_USER_ID", user.getId());
		ModelQueries.delete(UserGroup.class, condition);

		// The broadcast carries the userid key used with Users.removeUser above, not the record
		// id.
		ClusterBroadcaster.INSTANCE.broadcast(EventType.USER_DELETE, jobj -> jobj.putString("userid", userid));

	}

}
