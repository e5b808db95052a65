/*
 * Supplies Google's pieces of the OAuthFlow login: the consent URL, the token endpoint, and the
 * code-for-token form body. fetchUserInfo reads access_token from the token response, GETs the
 * userinfo endpoint with it, and fills in email and name. A blank name falls back to the email.
 */
package com.zensario.base.tool.oauth;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public final class GoogleOAuth extends OAuthFlow {

    public GoogleOAuth(HttpServletRequest req, HttpServletResponse resp) {
        super(req, resp);
    }

    @Override
    protected final String getAuthUrl() {
        // The scope value carries a pre-encoded space (%20) between the email and profile scopes;
        // all other values are appended without encoding.
        return new StringBuilder("https://accounts.google.com/o/oauth2/auth?client_id=").append(Preference.GOOGLE_CLIENT_ID.getString())
                .append("&response_type=code&scope=email%20https://www.googleapis.com/auth/userinfo.profile&redirect_uri=")
                .append(getRedirectUri()).append("&state=").append(createState())
                .toString();
    }

    @Override
    protected final String getTokenUrl() {
        return "https://accounts.google.com/o/oauth2/token";
    }

    @Override
    protected final String getTokenBody() {
        // Same code-for-token body shape as the other providers, built with Google's client id and
        // secret.
        return new StringBuilder("code=").append(request.getParameter("code")).append("&client_id=").append(Preference.GOOGLE_CLIENT_ID.getString())
                .append("&client_secret=").append(Preference.GOOGLE_CLIENT_SECRET.getString())
                .append("&redirect_uri=").append(getRedirectUri()).append("&grant_type=authorization_code")
                .toString();
    }

    @Override
    protected final OAuthUserInfo fetchUserInfo(String json) {
        OAuthUserInfo info = new OAuthUserInfo();
        JsonObject r = new JsonParser(json).parseObject();

        StringBuilder url = new StringBuilder("https://www.googleapis.com/oauth2/v1/userinfo");
        // The access token goes in the query of a GET to the userinfo endpoint.
        url.append("?access_token=").append(r.getString("access_token"));

        OAuthUserInfo ret;
        try {
            HttpRequest req = new HttpRequest(url.toString());
            StringBuilder content = req.readBody("UTF-8");
            JsonObject o = new JsonParser(content.toString()).parseObject();

            String email = o.getString("email");
            info.setEmail(email);

            String name = o.getString("name");
            // With this fallback, the name is blank only when the email is blank too.
            if (StringUtils.isBlank(name)) {
                name = email;
            }
            info.setName(name);
            ret = info;

        } catch (Exception e) {
            // Request and parse failures are rethrown wrapped in RuntimeException.
            throw new RuntimeException(e);
        }

        return ret;
    }
}
