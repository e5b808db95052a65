/*
 * Drives a two-request authorization-code login. redirectToLogin sends the browser to the
 * provider's authorization URL. handleCallback checks the returned state, exchanges the code for a
 * token, loads the profile and logs the user in. Subclasses supply the authorization URL, token
 * URL, token request body and profile lookup. The state token is kept both in the shared
 * OAuthStateStore and in the session attribute "state", and the callback needs both to match.
 */
package com.zensario.base.tool.oauth;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Account;
import com.zensario.base.domain.AccountLookup;
import com.zensario.base.domain.Users;
import com.zensario.util.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public abstract class OAuthFlow {

    private static final Logger logger = Logger.getLogger(OAuthFlow.class.getName());

    protected final HttpServletRequest request;
    protected final HttpServletResponse response;

    public OAuthFlow(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /**
     * getAuthUrl is built before the redirect is sent, so in the login subclass createState has
     * already stored the new state in the store and the session.
     */
    public final void redirectToLogin() {
        String location = getAuthUrl();
        redirect(location);
    }

    /**
     * getSession(true) creates a session if none exists, because the OAuthState constructor writes
     * the token into it for handleCallback to compare against later.
     */
    protected final String createState() {
        OAuthState state = OAuthStateStore.getInstance().createState(request.getSession(true));
        return state.getToken();
    }

    /**
     * Wraps the checked IOException from sendRedirect so completeLogin and redirectToLogin need
     * not declare it.
     */
    private void redirect(String location) {
        try {
            response.sendRedirect(location);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public final void handleCallback() {
        String stateToken = request.getParameter("state");
        // consumeState returns null for a blank or unknown token and removes any match, so a
        // second callback with the same state is rejected here. A null parameter therefore never
        // reaches the equals call below.
        OAuthState state = OAuthStateStore.getInstance().consumeState(stateToken);
        // The session comparison ties the token to this browser: a token made in another session
        // may be in the store but will not equal this session's "state".
        if (state == null || !stateToken.equals(getSessionState())) {
            try {
                // A failed state check only sends the user to the root. An IOException from this
                // redirect is logged rather than rethrown.
                response.sendRedirect("/");
            } catch (IOException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
            return;
        }

        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;
        try {
            URL url = new URL(getTokenUrl());
            connection = (HttpURLConnection) url.openConnection();
            // setDoOutput(true) makes HttpURLConnection send a POST. The body is written with the
            // platform default charset because the writer names none.
            connection.setDoOutput(true);

            writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(getTokenBody());
            writer.flush();

            // readResponse returns the body for any status, so an error reply from the provider
            // reaches fetchUserInfo as "secret". A parse failure there surfaces as the
            // RuntimeException below.
            String secret = readResponse(connection);
            OAuthUserInfo user = fetchUserInfo(secret);
            // The state is handed on so completeLogin can use the page path captured when the
            // state was created.
            completeLogin(user, state);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            AppUtils.textHelper.closeQuietly(writer);
        }
    }

    /**
     * Returns the token that OAuthState's constructor stored for this session.
     */
    protected final String getSessionState() {
        return (String) Users.getSessionAttribute(request, "state");
    }

    /**
     * Reads the input stream on HTTP 200 and the error stream otherwise. Each line is appended
     * with AppUtils.lineSeparator(), so a one-line body {"a":1} comes back as {"a":1} followed by
     * that separator.
     */
    protected static String readResponse(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder();

        BufferedReader buffer = null;
        InputStream in = null;
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            } else {
                in = connection.getErrorStream();
            }
            buffer = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String strLine;
            while ((strLine = buffer.readLine()) != null) {
                sb.append(strLine);
                sb.append(AppUtils.lineSeparator());
            }
            buffer.close();
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            AppUtils.textHelper.closeQuietly(buffer);
        }
    }

    /**
     * Default login: looks the account up by profile email, or builds a new Account with the
     * provider name, mail opt-in 1 and the request locale. Its referrer joins the session's
     * OAUTH_TYPE and any non-blank _referrer, e.g. type X with referrer blog gives "X,blog".
     */
    void completeLogin(OAuthUserInfo user, OAuthState state) {
        String email = user.getEmail();
        Account account = AccountLookup.findAccountByEmail(email);
        // BEGIN :: Lazy Registration
        if (account == null) {
            account = new Account();
            account.setEmail(email);
            account.setName(user.getName());
            StringBuilder tracks = new StringBuilder();
            // Precondition: the session holds an OAuthType under OAUTH_TYPE whenever a new account
            // is built.
            tracks.append(((OAuthType) Users.getSessionAttribute(request, "OAUTH_TYPE")).toString());
            String referrer = (String) Users.getSessionAttribute(request, "_referrer");
            if (StringUtils.isNotBlank(referrer)) {
                tracks.append(",").append(referrer);
            }
            account.setReferrer(tracks.toString());
            account.setReceiveMail(1);
            account.setLocale(RequestContext.getLocale());
        }
        // END :: Lazy Registration
        if (account.getEmail() == null) {
            throw new RuntimeException("Oauth2 login failed");
        }

        // BEGIN :: Update UserName
        String newName = user.getName();
        String oldName = account.getName();
        // Only a non-null provider name that differs replaces the stored one; a null name keeps
        // the existing name.
        if (newName != null && !newName.equals(oldName)) {
            account.setName(newName);
        }
        // END :: Update UserName

        account.recordLogin();
        Users.setCurrentUser(request, account.getUser());

        redirect("/r/oauth/success#success");
    }

    /**
     * The same value goes into both the authorization URL and the token body, so the callback path
     * r/oauth/auth stays consistent between them.
     */
    protected static String getRedirectUri() {
        return AppUtils.getDomainUrlWithSlash() + "r/oauth/auth";
    }

    protected abstract String getAuthUrl();

    protected abstract String getTokenUrl();

    protected abstract String getTokenBody();

    protected abstract OAuthUserInfo fetchUserInfo(String secret);
}
