/*
 * Authenticates a user against the configured LDAP directory through LdapClient. The user's entry
 * is first found by a bind as the configured principal, and the password is then checked by a bind
 * as that entry's DN. On success the LDAP attributes fill an OAuthUserInfo, and OAuthUserService
 * updates or creates the matching local account. Every LdapClient call here opens and closes its
 * own connection. The static methods expose the configuration check, connection details, user
 * lookup and a test login for diagnostics.
 */
package com.zensario.base.tool.ldap;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.oauth.OAuthUserInfo;
import com.zensario.base.tool.oauth.OAuthUserService;
import com.zensario.json.JsonObject;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bridges LDAP password authentication to local-user provisioning.
 */
public final class LdapAuthenticator
{
    private static final Logger LOGGER = Logger.getLogger(LdapAuthenticator.class.getName());

    /**
     * The class keeps no per-instance state, so one shared instance serves every caller.
     */
    private static final LdapAuthenticator instance = new LdapAuthenticator();

    public static LdapAuthenticator getInstance()
    {
        return instance;
    }

    public static boolean isLdapConfigured()
    {
        // This is true only when LDAP is enabled and all nine host, port, bind and attribute
        // preferences are configured; a single missing one gives false.
        return Preference.ENABLE_LDAP.getBoolean() &&
               Preference.LDAP_HOST.configured() &&
               Preference.LDAP_PORT.configured() &&
               Preference.LDAP_PRINCIPAL.configured() &&
               Preference.LDAP_CREDENTIALS.configured() &&
               Preference.LDAP_BASEDN.configured() &&
               Preference.LDAP_USER_FILTER.configured() &&
               Preference.LDAP_ID_ATTRIBUTE.configured() &&
               Preference.LDAP_NAME_ATTRIBUTE.configured() &&
               Preference.LDAP_MAIL_ATTRIBUTE.configured();
    }

    public static JsonObject getConnectionInfo()
    {
        // This binds as the configured principal, and any connection failure escapes as a
        // RuntimeException.
        return new LdapClient().getInfo();
    }

    /**
     * Returns the local user account when LDAP authentication succeeds.
     */
    public final User authenticate(String userID, String password)
    {
        // Throwable is caught, including the RuntimeException that LdapClient wraps around
        // directory errors, so any failure ends in a null result after a WARNING log.
        try
        {
            final LdapClient client = new LdapClient();
            final Map<String, String> user = client.findUser(userID);
            if (user != null)
            {
                // The "dn" entry is always present in a map that findUser returns. checkPassword
                // gives false for a null or empty password.
                if (client.checkPassword(user.get("dn"), password))
                {
                    final OAuthUserInfo oAuthUser = new OAuthUserInfo();
                    oAuthUser.setId(userID);
                    // Name and mail may be null when the directory entry lacks those attributes.
                    oAuthUser.setName(user.get("name"));
                    oAuthUser.setEmail(user.get("mail"));
                    // Every LDAP-authenticated user gets the same fixed role and group, "vendor".
                    oAuthUser.setRoles("vendor");
                    oAuthUser.setGroups("vendor");

                    final OAuthUserService service = new OAuthUserService();
                    // A null result from updateUser is treated as "no local account yet", which
                    // leads to creation below.
                    User account = service.updateUser(oAuthUser);
                    if (account == null)
                    {
                        oAuthUser.assignRoles((User) null);
                        account = service.createUser(oAuthUser);
                    }

                    if (account != null)
                    {
                        // Only a non-null account gets the "by_ldap" marker.
                        account.setPreference("by_ldap", "true");
                    }
                    // This can still be null when creation also returns null.
                    return account;
                }
                else
                {
                    LOGGER.info("ldap_authentication_failed_(" + userID + ")");
                }
            }
            else
            {
                LOGGER.info("ldap_unknown_user_(" + userID + ")");
            }
        }
        catch (final Throwable ex)
        {
            LOGGER.log(Level.WARNING, "ldap_exception_happened", ex);
        }

        return null;
    }

    public static JsonObject getUserInfo(String username)
    {
        // Unlike authenticate, lookup failures are not caught here and propagate as
        // RuntimeException.
        final Map<String, String> user = new LdapClient().findUser(username);
        if (user != null)
        {
            final JsonObject jsonObject = new JsonObject();
            user.forEach(jsonObject::putString);
            return jsonObject;
        }
        return null;
    }

    public static JsonObject testLogin(String username, String password)
    {
        final JsonObject jsonObject = new JsonObject();
        try
        {
            final LdapClient client = new LdapClient();
            final Map<String, String> user = client.findUser(username);
            // On an exception, userFound is false and the message carries the raw exception text
            // instead of a translated label.
            jsonObject.putBoolean("userFound", user != null);

            if (user != null)
            {
                // The message is translated in the current locale. The user's attributes are
                // included even when the password does not match.
                jsonObject.putString("message", I18n.translate(client.checkPassword(user.get("dn"), password) ? "label.success" : "message.password_mismatch"));
                jsonObject.putObject("user", jsonObject2 -> user.forEach(jsonObject2::putString));
            }
            else
            {
                jsonObject.putString("message", I18n.translate("label.string_not_found"));
            }
        }
        catch (final Throwable ex)
        {
            LOGGER.log(Level.WARNING, "ldap_test_failed", ex);
            jsonObject.putBoolean("userFound", false);
            jsonObject.putString("message", ex.getMessage());
        }
        return jsonObject;
    }
}
