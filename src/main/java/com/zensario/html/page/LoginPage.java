/*
 * Renders the login screen and decides how to answer requests that need a login. handleRequest
 * checks the request's domain, then hands off to an external OAuth redirect, signals sign-out to
 * Ajax callers, answers 404 or calls render. render redirects signed-in users home. Otherwise it
 * writes a single page whose options come from createLoginOptions plus banners, the return path
 * and the signup flag.
 */
package com.zensario.html.page;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.login.Recaptcha;
import com.zensario.base.tool.oauth.OAuthRedirector;
import com.zensario.base.web.LogoHelper;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Banner;
import com.zensario.book.domain.BannerService;
import com.zensario.book.page.WebPage;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.signon.TwoFactorAuthenticator;
import com.zensario.util.AppUtils;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginPage extends SinglePage {

	private static final Logger logger = Logger.getLogger(LoginPage.class.getName());

	/**
	 * module matters only for byEmail, which needs account signup allowed and either service mode
	 * or module "comment". For example, with signup allowed and no service mode, module null gives
	 * false while "comment" gives true.
	 */
	public static JsonObject createLoginOptions(String module) {
		JsonObject options = new JsonObject();

		options.putBoolean("tfa", TwoFactorAuthenticator.isEnabled());
		new LogoHelper();
		options.putString("logo", LogoHelper.getDefaultLogo());
		options.putBoolean("byEmail", Preference.ALLOW_ACCOUNT_SIGNUP.getBoolean() && (AppUtils.isServiceMode() || "comment".equals(module)));
		options.putBoolean("emailEnabled", AppUtils.isSmtpConfigured());
		options.putBoolean("service", AppUtils.isServiceMode());

		Recaptcha recaptcha = new Recaptcha();
		if (recaptcha.isEnabled()) {
			// Without recaptcha the "sitekey" key is absent, not empty.
			options.putString("sitekey", recaptcha.getSiteKey());
		}

		options.putBoolean("disableKeepMeLoggedIn", Preference.DISABLE_KEEP_ME_LOGGED_IN.getBoolean());

		options.putBoolean("supportExternalLogin", AppUtils.hasAnySocialLogin());
		options.putBoolean("supportFacebookLogin", AppUtils.isFacebookLoginEnabled());
		options.putBoolean("supportGoogleLogin", AppUtils.isGoogleLoginEnabled());
		options.putBoolean("supportNaverLogin", AppUtils.isNaverLoginEnabled());

		return options;
	}

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private String path;

	public LoginPage(HttpServletRequest request, HttpServletResponse response) {
		this(request, response, request.getServletPath());
	}

	public LoginPage(HttpServletRequest request, HttpServletResponse response, String destinationPath) {
		this.request = request;
		this.response = response;
		String loginPath = request.getParameter("path");
		// The request's "path" parameter wins over the destination; the two-argument constructor
		// passes the servlet path as that destination.
		this.path = (loginPath == null)? destinationPath : loginPath;
	}

	public final void render() {
		try {
			User user = RequestContext.getUser();
			// A signed-in user is redirected to the root and nothing else is written.
			if(user != null) {
				response.sendRedirect("/");
				return;
			}

			setHeadWebs(Web.WEB);
			setFootWebs(Web.WEB);

			JsonObject options = createLoginOptions(null);
			options.putString("loader", "LoginPageLoader");
			// The consumer runs at once, so the banners for this request are fetched while the
			// options are built.
			options.putArray("banners", banners -> {
				for(Banner banner : BannerService.getLoginBanners(request))
					banners.addValue(banner.toJson(JsonMode.WEB));
			});

			options.putString("path", path);

			// Only the exact text "true" turns on the signup view.
			if("true".equals(request.getParameter("signup"))) {
				options.putBoolean("signup", true);
			}

			Page page = createPage(options);

			// Login CSS comes before banner CSS, and an inline style is added only when at least
			// one of them has content.
			StringBuilder webCss = new StringBuilder();
			WebPage loginCss = WebPage.getLoginCss();
			if(loginCss != null) {
				webCss.append(loginCss.getCss());
			}
			WebPage bannerCss = WebPage.getBannerCss();
			if(bannerCss != null) {
				webCss.append(bannerCss.getCss());
			}
			if(webCss.length() > 0) {
				page.addInlineStyle(webCss.toString());
			}

			page.addMeta("robots", "noindex");
			WebUtils.writePage(response, page);
		}
		catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void handleRequest() {
		try {
			// Requests that fail this domain check get 401 and no login page.
			if(AppUtils.isNotPublishedViewerDomain(request)) {
				OAuthRedirector oauthRedirector = new OAuthRedirector();
				if(OAuthRedirector.isEnabled()) {
					oauthRedirector.redirect(request, response);
					logger.fine(String.format("run_external_authenticator_%s", request.getServletPath()));
				}
				else {
					// Ajax callers get only a "Signout" header and no login form. When the system
					// property checked next is "true", the form is replaced by 404.
					if(WebUtils.isAjax(request)) {
						response.setHeader("Signout", "true");
					}
					else if ("true".equals(System.getProperty("3rabbitz.disable_login_forward"))) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
					}
					else {
						render();
					}

					logger.fine(String.format("require_log_in(%s)", request.getServletPath()));
				}
			}
			else {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		}
		catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
