/*
 * A single process-wide map from state tokens to OAuthState, shared by all sessions. createState
 * registers each new state. consumeState hands a state back and removes it, so a token is accepted
 * at most once. A blank token returns null without touching the map.
 */
package com.zensario.base.tool.oauth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

final class OAuthStateStore {
    private static final OAuthStateStore instance = new OAuthStateStore();

    static OAuthStateStore getInstance() {
        return instance;
    }

    /**
     * A ConcurrentHashMap lets concurrent logins add and remove entries.
     */
    private final Map<String, OAuthState> states = new ConcurrentHashMap<>();

    private OAuthStateStore() {
        /** singleton **/
    }

    final OAuthState createState(HttpSession session) {
        OAuthState state = new OAuthState(session);
        states.put(state.getToken(), state);
        return state;
    }

    final OAuthState consumeState(String stateToken) {
        if (StringUtils.isBlank(stateToken)) {
            return null;
        }
        try {
            // The finally block removes the entry after get has read it, so the caller still
            // receives the state.
            return states.get(stateToken);
        } finally {
            states.remove(stateToken);
        }
    }
}
