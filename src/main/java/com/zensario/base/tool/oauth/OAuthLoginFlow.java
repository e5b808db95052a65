/*
 * Configures the generic flow for a provider whose endpoints come from Preference settings. It
 * replaces the default login with one that updates or creates a User through OAuthUserService. The
 * token reply's access_token is sent as a query parameter to the profile URL. The profile is
 * mapped by OAuthProfileParser when group sync is on, or otherwise from flat string fields read
 * here.
 */
package com.zensario.base.tool.oauth;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OAuthLoginFlow extends OAuthFlow {

    private static final Logger logger = Logger.getLogger(OAuthLoginFlow.class.getName());

    public OAuthLoginFlow(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    /**
     * synchronized to prevent from creating duplicated account concurrently
     **/
    @Override
    final synchronized void completeLogin(OAuthUserInfo user, OAuthState state) {

        // A null from updateUser is treated as no existing user. Roles are then assigned with no
        // prior user: blank or wildcard roles give READER, or WRITER when a book seat is
        // available. The user is then created.
        OAuthUserService service = new OAuthUserService();
        User me = service.updateUser(user);
        if (me == null) {
            user.assignRoles(null);
            me = service.createUser(user);
        }

        try {
            logger.info(me.getUserid() + "_login_by_ouath");
            // The user is marked with preference by_oauth and their login is recorded before they
            // are stored in the session. The redirect comes last.
            me.setPreference("by_oauth", "true");
            me.recordLogin();
            Users.setCurrentUser(request, me);

            // FALLBACK TO THE ORIGINAL REQUESTER
            // WHICH PAGE DID THE USER REQUEST INITIALLY ?
            String path = state.getPath();
            response.sendRedirect(path != null ? path : request.getContextPath() + "/");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final String getAuthUrl() {
        // createState is appended last, so every call to this method registers a new state in the
        // store and the session. The scope is "email", an encoded space, then the profile URL
        // itself.
        return new StringBuilder()
                .append(Preference.OAUTH_SERVER_URL.getString())
                .append("?client_id=")
                .append("&response_type=code")
                .append("&scope=email%20")
                .append(Preference.OAUTH_SERVER_USER_PROFILE_URL.getString())
                .append("&redirect_uri=")
                .append(getRedirectUri())
                .append("&state=")
                .append(createState())
                .toString();
    }

    @Override
    protected final String getTokenUrl() {
        return Preference.OAUTH_SERVER_TOKEN_URL.getString();
    }

    @Override
    protected final String getTokenBody() {
        // The code parameter is copied from the callback request as it arrived. The redirect_uri
        // is the same getRedirectUri value used in getAuthUrl.
        return new StringBuilder("code=")
                .append(request.getParameter("code"))
                .append("&client_id=")
                .append("&client_secret=")
                .append("&redirect_uri=")
                .append(getRedirectUri())
                .append("&grant_type=authorization_code")
                .toString();
    }

    @Override
    protected final OAuthUserInfo fetchUserInfo(String secret) {
        // "secret" is the raw token response body. Its access_token field is URL-decoded and
        // appended, so profile URL P becomes P?access_token=abc.
        JsonObject token = new JsonParser(secret).parseObject();
        StringBuilder url = new StringBuilder(Preference.OAUTH_SERVER_USER_PROFILE_URL.getString());
        url.append("?");

        // BEGIN :: Request API call
        url.append("access_token=").append(token.getUrlDecodedString("access_token"));
        // END :: Request API call

        try {
            HttpRequest request = new HttpRequest(url.toString());
            StringBuilder profile = request.readBody("UTF-8");
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("oauth_user_profile: " + profile);
            }

            // With group sync on, groups may be an array of strings or objects. Otherwise groups
            // must be a single string, which setGroups splits on semicolons.
            if (Preference.SUPPORT_OAUTH_GROUP_SYNC.getBoolean()) {
                return new OAuthProfileParser().parse(profile.toString());
            }

            // BEGIN :: Assign Profile Info
            JsonObject object = new JsonParser(profile.toString()).parseObject();
            OAuthUserInfo user = new OAuthUserInfo();
            user.setId(object.getUrlDecodedString("id"));
            user.setEmail(object.getUrlDecodedString("email"));
            user.setName(object.getUrlDecodedString("name"));
            user.setLocale(object.getUrlDecodedString("locale"));
            // END :: Assign Profile Info

            user.setRoles(object.getUrlDecodedString("roles"));
            // setGroups turns the wildcard marker into a flag instead of groups. Any other value
            // is split into groups.
            user.setGroups(object.getUrlDecodedString("groups"));
            return user;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
