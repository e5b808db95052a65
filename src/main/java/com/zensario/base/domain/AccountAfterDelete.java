/*
 * Model hook run after an account is deleted, which removes the account's email entry through
 * Users.removeUser.
 */
package com.zensario.base.domain;

import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class AccountAfterDelete implements ModelAction
{
	@Override
	public final <M extends Model> void apply(M model)
	{
		Account account = (Account)model;
		Users.removeUser(account.getEmail());
	}
}
