/*
 * Model hook run after an account is saved. It re-reads the stored account by ID and passes its
 * email and user to Users.putUser, and it skips that step when no stored account is found.
 */
package com.zensario.base.domain;

import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.ModelAction;

public class AccountAfterPersist implements ModelAction
{
	@Override
	public final <M extends Model> void apply(M model)
	{
		Account persist_account = ModelQueries.findById(Account.class, model.getId());
		if (persist_account != null)
			Users.putUser(persist_account.getEmail(), persist_account.getUser());
	}
}
