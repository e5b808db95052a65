/*
 * Starts a login with one of four OAuth types and records the chosen type in the session. The
 * shared auth callback later reads that type back to hand the callback to the same flow. success
 * renders a progress page once login is under way.
 */
package com.zensario.base.controller;

import com.zensario.MessageType;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.oauth.FacebookOAuth;
import com.zensario.base.tool.oauth.GoogleOAuth;
import com.zensario.base.tool.oauth.NaverOAuth;
import com.zensario.base.tool.oauth.OAuthLoginFlow;
import com.zensario.base.tool.oauth.OAuthType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.html.page.MessagePage;

@ParamName(name = "/oauth")
public class OAuthController extends BaseController {

	@AccessControl2(allowAnonymous = true)
	public void load() {
		saveOAuthType(OAuthType.RABBITZ);
		new OAuthLoginFlow(request, response).redirectToLogin();
	}

	@AccessControl2(allowAnonymous = true)
	public void facebook() {
		saveOAuthType(OAuthType.FACEBOOK);
		new FacebookOAuth(request, response).redirectToLogin();
	}

	@AccessControl2(allowAnonymous = true)
	public void google() {
		saveOAuthType(OAuthType.GOOGLE);
		new GoogleOAuth(request, response).redirectToLogin();
	}

	@AccessControl2(allowAnonymous = true)
	public void naver() {
		saveOAuthType(OAuthType.NAVER);
		new NaverOAuth(request, response).redirectToLogin();
	}

	private void saveOAuthType(OAuthType type) {
		// Uses the same session key that auth reads, so the two must match.
		Users.setSessionAttribute(request, "OAUTH_TYPE", type);
	}

	@AccessControl2(allowAnonymous = true)
	@SameSiteNoneCookie
	@Transactional
	public void auth() {
		OAuthType type = (OAuthType) Users.getSessionAttribute(request, "OAUTH_TYPE");
		// A missing session value falls back to OAuthType.RABBITZ, the flow that load starts. A
		// type that matches no branch is left unhandled.
		if (type == null) type = OAuthType.RABBITZ;
		if (OAuthType.RABBITZ == type) {
			new OAuthLoginFlow(request, response).handleCallback();
		} else if (OAuthType.GOOGLE == type) {
			new GoogleOAuth(request, response).handleCallback();
		} else if (OAuthType.FACEBOOK == type) {
			new FacebookOAuth(request, response).handleCallback();
		} else if (OAuthType.NAVER == type) {
			new NaverOAuth(request, response).handleCallback();
		}
	}

	@AccessControl2(allowAnonymous = true)
	@SameSiteNoneCookie
	public void success() {
		writeHtml(new MessagePage(MessageType.INFO, true).renderPage(I18n.translate("message.login_is_progressing")));
	}

}
