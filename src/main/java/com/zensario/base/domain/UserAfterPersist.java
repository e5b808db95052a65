/*
 * After a user is saved, rereads it by id, caches that copy under its userid and tells other
 * cluster nodes.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.security.EncryptionSettings;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.ModelAction;
import com.zensario.system.ClusterBroadcaster;

public class UserAfterPersist implements ModelAction {

	@Override
	public final <M extends Model> void apply(M p_model) {
		User user = (User) p_model;
		String id = user.getId();
		User now = ModelQueries.findById(User.class, id);

		if (now != null) {
			Users.putUser(now.getUserid(), now);
			ClusterBroadcaster.INSTANCE.broadcast(EventType.USER_PERSIST, jobj -> jobj.putString("id", id));

		}

		// Decrypted last, so the saved instance that UserBeforePersist encrypted holds plain
		// values again.
		user.setName(EncryptionSettings.decrypt(user.getName()));
		user.setEmail(EncryptionSettings.decrypt(user.getEmail()));

	}

}
