/*
 * Carries a provider user's profile fields plus the roles and groups to apply. Groups are gathered
 * lazily from a semicolon list or addGroup, and the wildcard marker sets a flag instead.
 * assignRoles rewrites the roles string into a filtered, lower-case, semicolon-separated list. The
 * filter depends on book seat availability and on whether a user already exists.
 */
package com.zensario.base.tool.oauth;

import com.zensario.AppType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.LicenseChecker;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class OAuthUserInfo {

    private static final Logger logger = Logger.getLogger(OAuthUserInfo.class.getName());

    private String id;
    private String email;
    private String name;
    private Locale locale;
    private String roles;
    private List<Group> groups;
    private boolean wildcardGroups;

    public final String getId() {
        return id;
    }

    public final void setId(String val) {
        this.id = val;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String val) {
        this.email = val;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String val) {
        this.name = val;
    }

    final Locale getLocale() {
        return locale;
    }

    /**
     * Only "ko" and "en" map to a Locale; any other value, including null, leaves the previous
     * locale unchanged.
     */
    final void setLocale(String val) {
        if ("ko".equals(val)) {
            this.locale = Locale.KOREAN;
        } else if ("en".equals(val)) {
            this.locale = Locale.ENGLISH;
        }
    }

    final boolean hasWildcardRole() {
        return "3rabbitz".equals(roles);
    }

    final String getRoles() {
        return roles;
    }

    public final void setRoles(String val) {
        this.roles = val;
    }

    final boolean isWildcardGroups() {
        return wildcardGroups;
    }

    /**
     * The wildcard flag wins: hasGroups is false once it is set, even if addGroup has added
     * groups.
     */
    final boolean hasGroups() {
        if (wildcardGroups) {
            return false;
        }
        if (getGroups().isEmpty() == false) {
            return true;
        }
        return false;
    }

    /**
     * Appends to existing groups and trims each part, so " a; ;b " adds a and b and skips the
     * blank part. Duplicates are kept, and null adds nothing.
     */
    public final void setGroups(String val) {
        if ("3rabbitz".equals(val)) {
            wildcardGroups = true;
            return;
        }

        if (val != null) {
            for (String group : val.split(";")) {
                if (StringUtils.isNotBlank(group.trim())) {
                    Group e = new Group();
                    e.setGroupid(group.trim());
                    e.setName(group.trim());
                    addGroup(e);
                }
            }
        }
    }

    /**
     * Returns an immutable empty list when nothing was added, so additions must go through
     * addGroup.
     */
    final List<Group> getGroups() {
        if (groups == null) {
            return Collections.emptyList();
        }
        return groups;
    }

    final void addGroup(Group group) {
        if (groups == null) {
            groups = new ArrayList<Group>();
        }
        groups.add(group);
    }

    public final void assignRoles(User user) {
        LicenseChecker checker = new LicenseChecker();
        // Book access means the book app is present with a free seat. With an existing user and no
        // free seat, it falls back to whether that user is already a book user.
        boolean book = AppUtils.hasBookApp() && checker.hasSeatsAvailable(AppType.BOOK);
        if (user != null && AppUtils.hasBookApp() && !book) {
            book = user.isBookUser();
        }
        List<Role> roles = new ArrayList<Role>();
        // For blank or wildcard roles, a new user gets WRITER with book access and READER
        // otherwise. An existing user gets nothing here, so this.roles stays as it was.
        if (StringUtils.isBlank(this.roles) || "3rabbitz".equals(this.roles)) {
            if (user == null) {
                // INITIAL ROLE
                if (book) {
                    roles.add(Role.WRITER);
                } else {
                    roles.add(Role.READER);
                }
            }
        } else {
            // A semicolon-separated string
            for (String role : this.roles.split(";")) {
                try {
                    Role e = Role.valueOf(role.toUpperCase());
                    if (e == Role.READER) {
                        roles.add(e);
                    } else if (e == Role.WRITER && book) {
                        roles.add(e);
                    } else if (e == Role.TRANSLATOR && book) {
                        roles.add(e);
                    } else if (e == Role.EDITOR && book) {
                        roles.add(e);
                    } else if (e == Role.ADMIN && book) {
                        roles.add(e);
                    }
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "unsupported_role(" + role + ")", t);
                }
            }
            // DOWNGRADE TO READER
            if (roles.isEmpty()) {
                roles.add(Role.READER);
            }
        }

        // A non-empty list replaces this.roles, lower-cased and joined with semicolons, e.g.
        // WRITER and EDITOR give writer;editor when toString returns the constant name.
        if (roles.isEmpty() == false) {
            StringBuilder sb = new StringBuilder();
            for (Role role : roles) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(role.toString().toLowerCase());
            }
            this.roles = sb.toString();
        }
    }

    @Override
    public String toString() {
        // The JSON leaves out the locale and the wildcard flag; groups appear only when some were
        // added.
        JsonObject val = new JsonObject();
        val.putString("id", id);
        val.putString("name", name);
        val.putString("email", email);
        val.putString("roles", roles);

        final List<Group> groups = getGroups();
        if (!groups.isEmpty()) {
            val.putArray("groups", array -> {
                for (Group group : groups) {
                    array.addObject(object -> {
                        object.putString("id", group.getGroupid());
                        object.putString("name", group.getName());
                    });
                }
            });
        }
        return val.render();
    }

}
