/*
 * Implements "keep me logged in". rememberUser stores a new token for the user and sends a cookie
 * holding the encrypted form of "userid#token". On a later request without a session user,
 * authenticate reads that cookie and looks up the token through parseUserToken. It then replaces
 * the stored token and cookie with fresh ones and puts the found user into the session. The static
 * fallback lookup is shared by all callers and is only consulted when no User row matches.
 */
package com.zensario.base;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserLookup;
import com.zensario.base.domain.UserToken;
import com.zensario.base.domain.UserTokenType;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.security.Hasher;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.signon.TwoFactorAuthenticator;
import com.zensario.util.AppUtils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * It provides the way for user to login without password. 
 * 
 * During certain period, user can access application without typing password.
 */
public final class RememberMeAuth {
	private final static Logger logger = Logger.getLogger(RememberMeAuth.class.getName());
	private RememberMeAuth() {}
	
	/**
	 * Stays null until set; while it is null, an unmatched user id simply fails authentication.
	 */
	private static UserLookup fallbackUserProvider;
	public static void setFallbackUserProvider(UserLookup userLookup) {
		fallbackUserProvider = userLookup;
	}
	
	public static User authenticate(HttpServletRequest request, HttpServletResponse response) {
		User user;
		// A user already in the session wins, and the cookie is neither read nor rotated.
		if((user=Users.getCurrentUser(request))!=null) return user; // current session user

		Cookie cookie = getCookie(request, "RMCN");
		if(cookie == null) return null;
		// When the feature is disabled or two-factor sign-on is on, an existing cookie is expired
		// rather than honoured.
		if(Preference.DISABLE_KEEP_ME_LOGGED_IN.getBoolean() || TwoFactorAuthenticator.isEnabled()) {
			clearCookie(response, cookie);	return null;
		}
		
		UserToken userToken; 
		if((userToken=parseUserToken(cookie)) == null) {
			clearCookie(response, cookie);	return null;
		}

		// token update
		userToken.setToken(Hasher.generateToken());
		userToken.save();
		setLoginCookie(response, userToken.getName(), userToken.getToken());

		String userid = userToken.getName();

		if((user=ModelQueries.findById(User.class, userid))!= null) {
			user.recordLogin();
			
			//give home mode to all user in service mode.
			if (AppUtils.isServiceMode()) {	user.setRole(user.getRole() | Role.HOME.getType());	}
			
			// Re-marks the user as LDAP-authenticated; rememberUser reads this same preference to
			// type the next token.
			if(UserTokenType.LDAP == userToken.getType()) {
				user.setPreference("by_ldap", "true");
			}
		}
		
		// Reached only when no User row exists for the id; a found row is never replaced by the
		// fallback.
		if(user == null && fallbackUserProvider != null) {
			user = fallbackUserProvider.findUser(userid);
		}

		if (user == null) {
			clearCookie(response, cookie);
		} else {
			Users.setCurrentUser(request, user);				
		}

		return user;
	}

	public static UserToken parseUserToken(Cookie cookie) {
		try {
			String aa = Hasher.decrypt(Preference.SEED.getString(), cookie.getValue());

			//Expected length of string is 2.
			//If length of string is not 2, instead of throwing ArrayIndexOutOfBoundsException 
			//we return here by checking string len.
			String[] strOfValue = aa.split("#");
			// A user id containing "#" splits into three or more parts, so its token cannot be
			// found: "u1#abc" gives ["u1", "abc"], but "u#1#abc" gives three parts.
			if(strOfValue.length != 2){ return null; }

			Condition condition = new Condition();
			condition.addEqual("R_USER_ID", strOfValue[0]);
			condition.addEqual("R_TOKEN", strOfValue[1]);

			List<UserToken> tokens = ModelQueries.findAll(UserToken.class, condition);  
			// Both zero rows and more than one matching row count as failure.
			if (tokens.size() != 1) {
				return null;
			}
			return (UserToken)tokens.get(0);
		} catch(Throwable thw) {
			logger.log(Level.SEVERE, thw.getMessage(), thw);
		}

		return null;
	}

	public static void rememberUser(User user, HttpServletResponse response) {
		String token = Hasher.generateToken();
		String userid = user.getId();
		UserToken userToken = new UserToken(userid, token);
		if("true".equals(user.getPreference("by_ldap"))){
			userToken.setType(UserTokenType.LDAP);
		}
		userToken.save();
		setLoginCookie(response, userid, token);
	}

	public static Cookie getCookie(HttpServletRequest request, String cookieName) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) return null;
		for ( Cookie cookie : cookies ) {
			if (cookie.getName().equals(cookieName)) {
				return cookie;
			}
		}
		return null;
	}

	private static void setLoginCookie(HttpServletResponse response, String userid, String token) {
		String str = userid + "#" + token;
		Cookie cookie = new Cookie ("RMCN", Hasher.encrypt(Preference.SEED.getString(), str));
		// 60*60*24*7 = 604800 seconds. HttpOnly keeps the value away from page scripts.
		cookie.setMaxAge(60*60*24*7);  //one week.
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		// Only in service mode on production is the cookie shared across the configured domain and
		// sent over HTTPS alone.
		if (AppUtils.isServiceMode() && AppUtils.isProduction()) {  //only launched in service mode. 
			cookie.setDomain(".vendor.example");
			cookie.setSecure(true);
		}
		response.addCookie (cookie);
	}

	public static void clearCookie(HttpServletResponse response, Cookie cookie) {
		// Max age 0 tells the browser to delete the cookie; the request's own cookie object is
		// reused and sent back.
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}
}
