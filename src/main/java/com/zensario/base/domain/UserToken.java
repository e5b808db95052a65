/*
 * Stores a token issued to a user, with its kind defaulting to RABBITZ, and can delete all of a
 * user's tokens through R_USER_ID.
 */
package com.zensario.base.domain;

import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

public class UserToken extends Model {
	private static final long serialVersionUID = -7992839110011596546L;
	public static final String REMEMBER_ME_COOKIE_NAME = "RMCN";
	public static final String SEPARATOR = "#";

	/**
	 * Deletes every token of the user, whatever its type.
	 */
	public static void deleteByUser(User p_user) {
		Condition condition = new Condition();

		condition.addEqual("R_USER_ID", p_user.getId());
		ModelQueries.delete(UserToken.class, condition);
	}

	private String userId;

	private String token;

	private UserTokenType type = UserTokenType.RABBITZ;

	public UserToken() {
	}

	public UserToken(String p_userId, String p_token) {
		this.userId = p_userId;
		this.token = p_token;
	}

	/**
	 * Returns the user id, not a display name.
	 */
	public String getName() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public final void setToken(String p_token) {
		this.token = p_token;
	}

	public UserTokenType getType() {
		return type;
	}

	public final void setType(UserTokenType p_type) {
		this.type = p_type;
	}
}
