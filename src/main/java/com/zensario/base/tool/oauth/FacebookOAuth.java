/*
 * Supplies Facebook's pieces of the OAuthFlow login: the dialog URL the user is sent to, the token
 * endpoint, and the form body that trades the returned code for a token. fetchUserInfo takes the
 * token endpoint's JSON response, reads access_token from it, and fetches the name and email from
 * the Graph API with a GET.
 */
package com.zensario.base.tool.oauth;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

public final class FacebookOAuth extends OAuthFlow {

    public FacebookOAuth(HttpServletRequest req, HttpServletResponse resp) {
        super(req, resp);
    }

    @Override
    protected final String getAuthUrl() {
        // Query values are appended without URL encoding; scope=email asks for the email
        // permission.
        return new StringBuilder("https://www.facebook.com/dialog/oauth").append("?client_id=").append(Preference.FACEBOOK_APP_ID.getString())
                .append("&redirect_uri=").append(getRedirectUri()).append("&state=").append(createState()).append("&scope=email")
                .toString();
    }

    @Override
    protected final String getTokenUrl() {
        return "https://graph.facebook.com/oauth/access_token";
    }

    @Override
    protected final String getTokenBody() {
        // Form body for getTokenUrl. 'code' is the authorization code carried by the callback
        // request, and redirect_uri must equal the one sent in getAuthUrl.
        return new StringBuilder("code=").append(request.getParameter("code")).append("&client_id=").append(Preference.FACEBOOK_APP_ID.getString())
                .append("&client_secret=").append(Preference.FACEBOOK_APP_SECRET.getString())
                .append("&redirect_uri=").append(getRedirectUri()).append("&grant_type=authorization_code")
                .toString();
    }

    @Override
    protected final OAuthUserInfo fetchUserInfo(String json) {
        OAuthUserInfo info = new OAuthUserInfo();
        // r is the token response; only its access_token is used.
        JsonObject r = new JsonParser(json).parseObject();

        StringBuilder url = new StringBuilder("https://graph.facebook.com/me?fields=email,name");
        // The token travels in the query string of a plain GET.
        url.append("&access_token=").append(r.getString("access_token"));

        try {

            HttpRequest req = new HttpRequest(url.toString());
            StringBuilder content = req.readBody("UTF-8");
            JsonObject o = new JsonParser(content.toString()).parseObject();

            // unescapeJava turns Java-style escape sequences in the returned text into the
            // characters they stand for.
            info.setEmail(StringEscapeUtils.unescapeJava(o.getString("email")));
            info.setName(StringEscapeUtils.unescapeJava(o.getString("name")));

            return info;

        } catch (Exception e) {
            // Every failure from the lookup or parsing is rethrown wrapped in RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
