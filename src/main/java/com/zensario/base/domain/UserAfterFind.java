/*
 * After a user is loaded, decrypts its name and email in place; UserBeforePersist applies the
 * matching encryption before saving.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.security.EncryptionSettings;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class UserAfterFind implements ModelAction {

	@Override
	public final <M extends Model> void apply(M p_model) {
		User user = (User) p_model;

		user.setName(EncryptionSettings.decrypt(user.getName()));
		user.setEmail(EncryptionSettings.decrypt(user.getEmail()));

	}

}
