/*
 * Holds one account: login identity, credentials, roles, group membership, locale and time zone,
 * free-form preferences and the login counters used for locking. Roles are bits of one long value
 * that setRoles, addRoles and removeRoles combine and that hasRole tests. Passwords are stored as
 * separate linked records that setPassword replaces and checkPassword loads on demand. Groups are
 * fetched lazily and cached until clearGroupsCache is called, and toJson renders the account
 * differently for page, form, API and other modes.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.security.Hasher;
import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Association;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.Model;
import com.zensario.model.annotation.OnDelete;
import com.zensario.model.annotation.OnLoad;
import com.zensario.model.annotation.OnRename;
import com.zensario.model.annotation.OnUpdate;
import com.zensario.util.AppUtils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

@OnLoad(handler = UserBeforePersist.class)
@OnRename(handler = UserAfterPersist.class)
@OnDelete(handler = UserAfterFind.class)
@OnUpdate(handler = UserAfterDelete.class)
public class User extends Model implements Serializable {

	private static final long serialVersionUID = -6269935597160786593L;

	// ===================================================================

	public String getSalt() {
		return salt;
	}

	/**
	 * Replaces the stored salt with a new one and returns it. Password checks that use the earlier
	 * salt depend on it not changing afterwards.
	 */
	public final String generateSalt() {
		salt = Hasher.generateSalt();
		return salt;
	}

	public String getUserid() {
		return userid;
	}

	public final void setUserid(String userid) {
		this.userid = userid;
	}

	public String getEmail() {
		return email;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public final String getDisplayName(TextMode mode) {
		return mode.get(name);
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final boolean hasLocale() {
		return locale != null;
	}

	public Locale getLocale() {
		// A missing locale is detected on each call and never stored, so hasLocale still reports
		// false afterwards.
		if (locale == null) {
			return I18n.detectLocale();
		}
		return locale;

	}

	public final void setLocale(Locale locale) {
		this.locale = locale;
	}

	public TimeZone getTimeZone() {
		// Unlike the locale, a missing time zone is filled with the JVM default and kept in the
		// field.
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		return timeZone;
	}

	public final void setTimeZone(TimeZone tz) {
		this.timeZone = tz;
	}

	public ZoneId getZoneId() {
		return getTimeZone().toZoneId();
	}

	public long getLastLoginTimeInMillis() {
		// -1 marks a user who never logged in; toJson reports that case as 0 instead.
		if (lastLoginTime == null) {
			return -1;
		}
		return lastLoginTime.getTime();
	}

	public final void recordLogin() {
		// Resets the failure count and stamps the login time in one save. A failed save is logged
		// rather than thrown, so the login itself goes ahead.
		try {
			loginFailCount = 0;
			lastLoginTime = new Timestamp(System.currentTimeMillis());
			save();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public final void resetLoginFailCount() {
		// Skips the save when there is nothing to reset.
		if (loginFailCount > 0) {
			this.loginFailCount = 0;
			save();
		}
	}

	public int getLoginFailCount() {
		return loginFailCount;
	}

	public final void setLoginFailCount(int loginFailCount) {
		this.loginFailCount = loginFailCount;
	}

	/**
	 * Lock account if count is greater or equal than five
	 * 
	 * @return true if account is locked, else false
	 */
	public final boolean isLocked() {
		// Always false while the lock preference is off, whatever the count.
		return Preference.ENABLE_PASSWORD_FAIL_LOCK.getBoolean() && getLoginFailCount() > 4;
	}

	/**
	 * Replaces the stored password of this saved user with the given one (already hashed by
	 * Password.updatePassword): the old password rows are deleted and the new one is inserted.
	 */
	public final void setPassword(Password password) {
		Password.deleteForUser(this);
		// The link to this user's id is what lets checkPassword find the row again through
		// getRelatedList.
		password.setAttribute("R_USER_ID", getId());
		password.insert();
	}

	/**
	 * Inactive users are refused before any password is loaded. Only the first related password is
	 * checked, and an empty list means no match.
	 */
	public final boolean checkPassword(String password) {
		if (!isActive()) {
			return false;
		}
		try {
			passwords = getRelatedList(Password.class);
			if (passwords.isEmpty()) {
				return false;
			}
			Password pw = passwords.get(0);
			return pw.checkPassword(this, password);
		} finally {
			// The loaded list is dropped again so password records are not held on the user
			// between checks.
			passwords = null;
		}
	}

	public boolean isActive() {
		return this.type == UserType.ACTIVE;
	}

	public final void setType(UserType type) {
		this.type = type;
	}

	public final boolean hasRole(Role role) {
		return Role.hasRole(this.role, role);
	}

	public boolean isAdmin() {
		return hasRole(Role.ADMIN);
	}

	public boolean isEditor() {
		return hasRole(Role.EDITOR);
	}

	public boolean isTranslator() {
		return hasRole(Role.TRANSLATOR);
	}

	public boolean isWriter() {
		return hasRole(Role.WRITER);
	}

	public boolean isReader() {
		return hasRole(Role.READER);
	}

	public boolean isAccount() {
		return hasRole(Role.ACCOUNT);
	}

	public boolean isMcp() {
		return hasRole(Role.MCP);
	}

    public final boolean incrementVersion() {
        // True only when the "by_account" preference is exactly "true"; a missing key gives false.
        String value = getPreference("by_account");
        return "true".equals(value);
    }

	public long getRole() {
		return this.role;
	}

	public final void setRole(long role) {
		this.role = role;
	}

	/**
	 * Builds the bit set from zero, so roles held before are dropped; addRoles keeps them.
	 */
	public final void setRoles(Role... roles) {
		long role = 0;
		for (Role item : roles) {
			role |= item.getType();
		}
		setRole(role);
	}

	public final void addRoles(Role... roles) {
		long role = getRole();
		for (Role item : roles) {
			role |= item.getType();
		}
		setRole(role);
	}

	/**
	 * With example bits, a role of 0b0110 minus a role of type 0b0010 leaves 0b0100.
	 */
	public final void removeRoles(Role... roles) {
		long role = getRole();
		// Each given role is cleared; roles not held stay absent
		for (Role item : roles) {
			role &= ~item.getType();
		}
		setRole(role);
	}

	/**
	 * Names follow the declaration order of Role, joined by ", ", and are empty when no role is
	 * held.
	 */
	public String getRoleDisplay() {
		StringBuilder text = new StringBuilder();
		for (Role role : Role.values()) {
			if (Role.hasRole(this.role, role)) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(role.getName());
			}
		}
		return text.toString();
	}

	public String getGroupDisplay() {
		StringBuilder text = new StringBuilder();
		for (Group group : getGroups()) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(group.getFormattedName(TextMode.HTML));
		}
		return text.toString();
	}

	/**
	 * Loaded once and cached; clearGroupsCache must be called after membership changes, or stale
	 * groups are returned. Memberships whose group no longer exists are skipped, and the list is
	 * sorted by Group's natural order.
	 */
	public List<Group> getGroups() {
		if (groups == null) {
			groups = new ArrayList<>();
			Condition cond = new Condition();
			cond.addEqual("R_USER_ID", getId());
			List<UserGroup> list = ModelQueries.findAll(UserGroup.class, cond);
			for (UserGroup userGroup : list) {
				Group group = ModelQueries.findById(Group.class, userGroup.getGroupId());
				if (group != null) {
					groups.add(group);
				}
			}
			Collections.sort(groups);
		}
		return groups;
	}

	public final boolean isInGroup(String id) {
		return getGroups().stream().anyMatch(group -> id.equals(group.getId()));
	}

	public final void clearGroupsCache() {
		this.groups = null;
	}

	/**
	 * Returns null for a missing key; isPreferenceEnabled accepts only the exact text "true".
	 */
	public final String getPreference(String key) {
		return preferences.get(key);
	}

	public final boolean isPreferenceEnabled(String key) {
		return "true".equals(getPreference(key));
	}

	public final void setPreference(String key, String value) {
		preferences.put(key, value);
	}

	public final void removePreference(String key) {
		preferences.remove(key);
	}

	/**
	 * Check if user is third party user or not which was generated by any of the third party app
	 * @return true if user was generated by others else false
	 */
	public final boolean isThirdPartyUser() {
	    String value1 = getPreference("by_oauth");
	    String value2 = getPreference("by_ldap");
	    String value3 = getPreference("by_third_party");
		return "true".equals(value1) || "true".equals(value2) || "true".equals(value3);
	}

	public boolean isBookUser() {
		return this.isWriter() || this.isEditor();
	}

	// ===================================================================

	@Override
    public String toString() {
        // A user named "Ann" with userid "ann1" prints as "Ann(ann1)".
        return String.format("%s(%s)", name, userid);
    }

    // ===================================================================

	private static final Logger LOGGER = Logger.getLogger(User.class.getName());

    private String userid;

    private String name;

    private String email;

    private String salt;

    private int loginFailCount;

    @Association(target = Password.class, key = "USER_ID")
    private List<Password> passwords;

    private UserType type;

    private long role;

    private List<Group> groups;

    private TimeZone timeZone;

    private Locale locale;

    private Timestamp lastLoginTime;

    /**
     * In-memory key/value settings, read by the flag checks such as isThirdPartyUser and
     * incrementVersion.
     */
    private final Map<String, String> preferences = new HashMap<>();

    // ===================================================================

    @Override
    public JsonObject toJson(final JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putString("userId", userid);
        json.putString("name", getName());
        json.putString("email", email);
        // PAGE shows the locale only when one is set. Every other mode, FORM and API included,
        // always gets a locale and a time zone ID and the held roles as enums.
        if (mode == JsonMode.PAGE) {
            if (locale != null) {
                json.putString("locale", AppUtils.getLocaleDisplayName(getLocale()));
            }
            json.putString("timeZone", AppUtils.formatTimeZone(getTimeZone()));
            json.putString("role", getRoleDisplay());
            json.putLong("createTime", getCreateTimeInMillis());
            json.putLong("updateTime", getUpdateTimeInMillis());
            json.putLong("lastLoginTime", lastLoginTime != null ? lastLoginTime.getTime() : 0);
            json.putBoolean("blocked", isLocked());
        } else {
            json.putString("locale", getLocale().toString());
            json.putString("timeZone", getTimeZone().getID());
            json.putArray("roles", jsonArray -> {
                if (isAdmin())
                    jsonArray.addEnum(Role.ADMIN);
                if (isWriter())
                    jsonArray.addEnum(Role.WRITER);
                if (isEditor())
                    jsonArray.addEnum(Role.EDITOR);
                if (isTranslator())
                    jsonArray.addEnum(Role.TRANSLATOR);
                if (isReader())
                    jsonArray.addEnum(Role.READER);
                if (isAccount())
                    jsonArray.addEnum(Role.ACCOUNT);
                if (isMcp())
                    jsonArray.addEnum(Role.MCP);
            });
        }
        // FORM adds the held configurable roles as their numeric types in text, and the group ids;
        // API adds the full group objects.
        if (mode == JsonMode.FORM) {
            json.putArray("role", jsonArray -> {
                for (Role role : Role.values()) {
                    if (role.configurable() && hasRole(role)) {
                        jsonArray.addString(Long.toString(role.getType()));
                    }
                }
            });
            json.putArray("group", groupJsonArray -> getGroups().forEach(group -> groupJsonArray.addString(group.getId())));
        } else if (mode == JsonMode.API) {
            json.putValue("groups", JsonConverter.toJsonArrayWithMode(getGroups(), JsonMode.API));
        }
        return json;
    }

}
