/*
 * Model record of one user access, holding the userid, the role and the client IP, and rendered as
 * JSON with its creation time and the user's display name.
 */
package com.zensario.base.tool.login;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import org.apache.commons.lang3.StringUtils;

/**
 * user access log
 */
public class Login extends Model {

	private static final long serialVersionUID = -8638207256426861132L;

	private String userid;
	private String role; // stored role text, takes precedence over roleValue
	private long roleValue;
	private String ip;

	public Login() {
	}

	/**
	 * Captures only the numeric role; the role text stays null so getRole derives it.
	 */
	public Login(final User user, final String ip) {
		this.userid = user.getUserid();
		this.roleValue = user.getRole();
		this.ip = ip;
	}

	public String getUserid() {
		return userid;
	}

	public String getRole() {
		if (StringUtils.isNotBlank(role)) {
			return role;
		}
		// A throwaway User is used only to turn roleValue into its display text.
		User user = new User();
		user.setRole(roleValue);
		return user.getRoleDisplay();
	}

	@Override
	public JsonObject toJson(JsonMode jsonMode) {
		JsonObject json = new JsonObject();
		json.putLong("time", getCreateTimeInMillis());
		json.putString("userid", userid);
		json.putString("name", Users.getDisplayName(userid));
		json.putString("role", getRole());
		json.putString("ip", ip);
		return json;
	}

}
