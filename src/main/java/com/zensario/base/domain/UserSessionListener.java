/*
 * Keeps an in-memory map from user id to user for each session that has a user bound under the
 * "user" attribute, exposed through getSessionUsers. Entries are added when that attribute is
 * added and removed when the session is destroyed; replacing or removing the attribute alone
 * leaves the map unchanged.
 */
package com.zensario.base.domain;

import com.zensario.json.JsonOption;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang3.Strings;

public class UserSessionListener implements HttpSessionAttributeListener, HttpSessionListener {
    public static Collection<User> getSessionUsers() {
        return sessionUsers.values();
    }

    /**
     * A ConcurrentHashMap, since session events can come from different threads. There is one
     * entry per user id, so two sessions of the same user share one entry and the first to end
     * removes it.
     */
    private static final Map<String, User> sessionUsers = new ConcurrentHashMap<>();

    @Override
    public void sessionCreated(HttpSessionEvent p_event) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent p_event) {
        HttpSession session = p_event.getSession();
        User user = (User) session.getAttribute("user");

        if (user != null) {
            sessionUsers.remove(user.getId());

            // With clustering enabled, the JsonOption record keyed by "user" and this session id
            // is deleted too.
            if (ClusterBroadcaster.INSTANCE.enabled) {
                ModelQueries.delete(JsonOption.class, condition -> {
                    condition.addEqual("R_KEY", "user");
                    condition.addEqual("R_NAME", session.getId());
                });
            }
        }
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent p_event) {
        String name = p_event.getName();

        if (Strings.CS.equals("user", name)) {
            HttpSession session = p_event.getSession();
            User user = (User) session.getAttribute("user");

            sessionUsers.put(user.getId(), user);
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent p_event) {
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent p_event) {
    }
}
