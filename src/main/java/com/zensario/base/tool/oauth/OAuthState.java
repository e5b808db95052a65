/*
 * Holds one login attempt's random state token and the page path the session held at creation. The
 * token is 130 SecureRandom bits in base 32, so at most 26 characters. The constructor also saves
 * it as the session attribute "state" for handleCallback to compare.
 */
package com.zensario.base.tool.oauth;

import com.zensario.base.domain.Users;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.http.HttpSession;

final class OAuthState {
    private final String token = new BigInteger(130, new SecureRandom()).toString(32);
    private final String path;

    OAuthState(HttpSession session) {
        // WHICH PAGE DID THE USER REQUEST WITHOUT LOGIN?
        path = (String) Users.getSessionAttribute(session, "path");
        Users.setSessionAttribute(session, "state", token);
    }

    final String getToken() {
        return token;
    }

    final String getPath() {
        return path;
    }
}
