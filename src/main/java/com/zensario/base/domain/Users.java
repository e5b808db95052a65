/*
 * Static helpers that keep the signed-in user in the HTTP session and keep a process-wide map of
 * users for fast lookup. The session user lives under the "user" attribute; when cluster
 * broadcasting is enabled, setCurrentUser also saves a JsonOption keyed by session id holding the
 * userid, which getCurrentUser reads back when a session lacks the attribute. refreshCache loads
 * every user into userCache keyed by userid, and findUser reads that map, deriving "@mcp" copies
 * on demand that removeUser also drops. The client IP comes from forwarding headers only when the
 * IP filter preference trusts a proxy.
 */
package com.zensario.base.domain;

import com.zensario.base.RememberMeAuth;
import com.zensario.base.tool.login.Login;
import com.zensario.base.tool.text.TextMode;
import com.zensario.comment.domain.Comment;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonOption;
import com.zensario.json.JsonParser;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class Users {
    private Users() {
    }

    private static final Logger logger = Logger.getLogger(Users.class.getName());

    private static Map<String, User> userCache = new HashMap<>();

    public static User getCurrentUser(HttpServletRequest request) {
        if (request == null) {
            return null;
        }

        // A new session is created only when cluster broadcasting is on; otherwise a request
        // without a session gets null and the method returns null without querying.
        HttpSession session = request.getSession(ClusterBroadcaster.INSTANCE.enabled);
        User user = null;

        if (session != null) {
            user = (User) session.getAttribute("user");
        }

        if (user == null && session != null) {
            if (ClusterBroadcaster.INSTANCE.enabled) {
                Condition condition = new Condition();
                condition.addEqual("R_KEY", "user");
                condition.addEqual("R_NAME", session.getId());

                // Several records can exist for one session id, so the newest by create time wins.
                JsonOption jsonOption = ModelQueries.findOne(JsonOption.class, condition, OrderBy.desc("R_CREATE_TIME"));

                if (jsonOption != null) {
                    JsonObject jobj = new JsonParser(jsonOption.getValue()).parseObject();

                    // Storing the loaded user back into the session lets later calls skip the
                    // query; an unknown or blank stored userid leaves the result null.
                    if (null != (user = findByUserid(jobj.getString("userid")))) {
                        session.setAttribute("user", user);
                    }
                }
            }
        }

        return user;
    }

    public static void setCurrentUser(HttpServletRequest request, User user) {
        HttpSession session = request.getSession();

        session.setAttribute("user", user);

        // The login record and cluster record are written only under Tomcat; any failure is logged
        // and swallowed, and the session attribute set above stays in place.
        if (AppUtils.isTomcatDeployment()) {
            try {
                new Login(user, getClientIp(request)).insert();

                if (ClusterBroadcaster.INSTANCE.enabled) {
                    JsonOption jsonOption = new JsonOption();

                    jsonOption.setKey("user");
                    jsonOption.setName(session.getId());
                    jsonOption.setLocale(user.getLocale());

                    JsonObject jobj = new JsonObject();

                    jobj.putString("userid", user.getUserid());

                    jsonOption.setValue(jobj.render());
                    jsonOption.save();
                }
            } catch (Throwable t) {
                logger.log(Level.SEVERE, t.getMessage(), t);
            }
        }
    }

    public static String getClientIp(HttpServletRequest request) {
        // Forwarding headers count only when a proxy is set as trusted (the IP filter option's
        // trustProxy); otherwise a client could name any address in them.
        return resolveClientIp(request, Preference.IP_FILTER_OPTION.getJsonObject().isTrue("trustProxy"));
    }

    public static String resolveClientIp(HttpServletRequest request, boolean trustedProxyEnabled) {
        if (!trustedProxyEnabled) {
            return request.getRemoteAddr();
        }

        String ip = null;
        String[] remoteIpKeys = {"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_X_FORWARDED_FOR",
                "HTTP_X_FORWARDED", "HTTP_X_CLUSTER_CLIENT_IP", "HTTP_CLIENT_IP", "HTTP_FORWARDED_FOR",
                "HTTP_FORWARDED", "HTTP_VIA", "REMOTE_ADDR"};

        for (String key : remoteIpKeys) {
            String x = request.getHeader(key);

            if (x != null && !x.isEmpty() && !"unknown".equalsIgnoreCase(x)) {
                ip = firstClientIp(x);
                break;
            }
        }

        return ip == null ? request.getRemoteAddr() : ip;
    }

    private static String firstClientIp(String forwardedFor) {
        String[] ips = forwardedFor.split(",");

        for (String ip : ips) {
            if (StringUtils.isNotBlank(ip)) {
                return ip.trim();
            }
        }

        // Reached only when every comma-separated segment is blank, such as ",,"; the raw header
        // is then returned unchanged.
        return forwardedFor;
    }

    public static void setSessionUser(HttpServletRequest request, User user) {
        request.getSession().setAttribute("user", user);
    }

    public static Object getSessionAttribute(HttpServletRequest request, String key) {
        if (request == null) {
            return null;
        }

        return getSessionAttribute(request.getSession(false), key);
    }

    public static Object getSessionAttribute(HttpSession session, String key) {
        if (session == null) {
            return null;
        }

        return session.getAttribute(key);
    }

    public static void setSessionAttribute(HttpServletRequest request, String key, Object value) {
        setSessionAttribute(request.getSession(), key, value);
    }

    public static void setSessionAttribute(HttpSession session, String key, Object value) {
        session.setAttribute(key, value);
    }

    /**
     * Goes to the database, not userCache, and returns the first row if more than one matches.
     */
    public static User findByUserid(String userid) {
        if (StringUtils.isBlank(userid)) {
            return null;
        }

        Condition condition = new Condition();
        condition.addEqual("R_USERID", userid);

        List<User> users = ModelQueries.findAll(User.class, condition);

        if (users.isEmpty()) {
            return null;
        }
        return users.get(0);
    }

    public static boolean isUserIdAvailable(String userid) {
        if (findByUserid(userid) == null) {
            return true;
        }
        return false;
    }

    /**
     * Finds the user by userid alone, tags it with the "by_third_party" preference, and signs it
     * in through setCurrentUser; false means no such user.
     */
    public static boolean login(HttpServletRequest request, String userid) {
        User user = findByUserid(userid);

        if (user == null) {
            return false;
        }
        user.setPreference("by_third_party", "true");
        setCurrentUser(request, user);
        return true;
    }

    public static void logout(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();

        // The session is invalidated first; the remember-me token is then deleted from storage and
        // its cookie cleared, so a stale cookie does not carry a token that still exists.
        session.invalidate();

        Cookie cookie = RememberMeAuth.getCookie(request, UserToken.REMEMBER_ME_COOKIE_NAME);

        if (cookie != null) {
            Model token = RememberMeAuth.parseUserToken(cookie);

            if (token != null) {
                token.delete();
            }
            RememberMeAuth.clearCookie(response, cookie);
        }
    }

    /**
     * Reads through findUser, so it depends on the cache having been loaded, and returns the name
     * rendered for HTML.
     */
    public static String getDisplayName(String userid) {
        User user = Users.findUser(userid);

        if (user != null) {
            return user.getDisplayName(TextMode.HTML);
        }
        return null;
    }

    public static List<User> getAllUsers() {
        // Returns a snapshot copy; iterateUsers instead walks the live map values.
        return new ArrayList<>(userCache.values());
    }

    public static Iterator<User> iterateUsers() {
        return userCache.values().iterator();
    }

    public static User findUser(String userid) {
        if (userid == null) {
            return null;
        }

        // A miss on the userid key falls back to matching getId, a different field, over a copy of
        // the cached users. Entries whose userid ends in "@mcp" are skipped in the first pass, so
        // the base user wins over its derived copy, which shares the same id.
        User user = userCache.get(userid);

        if (user == null) {
            List<User> users = getAllUsers();

            for (User u : users) {
                if (userid.equals(u.getId()) && !Strings.CS.endsWith(u.getUserid(), "@mcp")) {
                    return u;
                }
            }

            for (User u : users) {
                if (userid.equals(u.getId())) {
                    return u;
                }
            }

            // For "u1@mcp" the last 4 characters are stripped to get "u1"; when "u1" is cached, a
            // copy is built and cached under "u1@mcp" so later lookups hit the map directly.
            if (userid.endsWith("@mcp")) {
                String baseUserid = userid.substring(0, userid.length() - 4);
                User baseUser = userCache.get(baseUserid);

                if (baseUser != null) {
                    user = createMcpUser(baseUser, userid);
                    userCache.put(userid, user);
                }
            }
        }

        return user;
    }

    // Copies the base user under the given "@mcp" userid
    private static User createMcpUser(User baseUser, String userid) {
        // The copy keeps the base id, which is why the id scan in findUser must prefer non-"@mcp"
        // entries; type is reduced to ACTIVE or INACTIVE from isActive.
        User user = new User();

        user.setId(baseUser.getId());
        user.setUserid(userid);
        user.setEmail(baseUser.getEmail());
        user.setName(toMcpName(baseUser.getName()));
        user.setRole(baseUser.getRole());
        user.setType(baseUser.isActive() ? UserType.ACTIVE : UserType.INACTIVE);
        user.setLocale(baseUser.getLocale());
        user.setTimeZone(baseUser.getTimeZone());
        user.setCreateTime(baseUser.getCreateTime());
        user.setUpdateTime(baseUser.getUpdateTime());
        user.setContentEditedTime(baseUser.getContentEditedTime());
        user.setCreator(baseUser.getCreator());
        user.setUpdater(baseUser.getUpdater());
        user.setVersion(baseUser.getVersion());
        return user;
    }

    private static String toMcpName(String name) {
        // Adding the suffix only when missing keeps repeated calls from producing "name@mcp@mcp";
        // blank names pass through as they are.
        if (StringUtils.isBlank(name) || name.endsWith("@mcp")) {
            return name;
        }

        return name + "@mcp";
    }

    public static void putUser(String userid, User user) {
        userCache.put(userid, user);
    }

    public static void removeUser(String userid) {
        userCache.remove(userid);
        // The derived "@mcp" copy is removed too, so it is not served after its base user is gone.
        userCache.remove(userid + "@mcp");
    }

    public static void refreshCache() {
        // Outside Tomcat a fresh map replaces the old one; the clear below then only matters under
        // Tomcat, where the same map object is kept and emptied before being reloaded from the
        // database.
        if (!AppUtils.isTomcatDeployment()) {
            userCache = new HashMap<>();
        }

        if (!userCache.isEmpty()) {
            userCache.clear();
        }

        for (User user : ModelQueries.findAll(User.class)) {
            putUser(user.getUserid(), user);
        }
    }

    public static boolean isCacheLoaded() {
        // An empty map counts as not loaded even after a refresh that found no users.
        return userCache == null || userCache.isEmpty() ? false : true;
    }

    private static boolean isCreator(String userid, Model model) {
        // A null userid never counts as the creator.
        return userid == null || !userid.equals(model.getCreator()) ? false : true;
    }

    public static boolean isNotCreator(User user, Comment comment) {
        // A null user is treated as not the creator, so this returns true.
        return !(user == null ? false : isCreator(user.getUserid(), comment));
    }

    public static boolean isNotCreator(String userid, Comment comment) {
        return !isCreator(userid, comment);
    }
}
