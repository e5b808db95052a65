/*
 * A single-method interface deciding whether a user is allowed, so it can be given as a lambda.
 */
package com.zensario.model;

import com.zensario.base.domain.User;

public interface UserPredicate {

	public boolean isAllowed(User user);
}
