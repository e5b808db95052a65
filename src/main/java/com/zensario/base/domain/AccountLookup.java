/*
 * Finds an account by its R_EMAIL value, and puts every account's user into the Users cache, keyed
 * by email.
 */
package com.zensario.base.domain;

import com.zensario.model.ModelQueries;

public final class AccountLookup {

	public static Account findAccountByEmail(String email) {
		return ModelQueries.findOne(Account.class, condition -> condition.addEqual("R_EMAIL", email));
	}

	public static void indexAccounts() {
		ModelQueries.forEach(Account.class, account -> Users.putUser(account.getEmail(), account.getUser()));
	}

}
