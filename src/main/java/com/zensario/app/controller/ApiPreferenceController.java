package com.zensario.app.controller;

import static com.zensario.base.domain.Preference.*;
import static com.zensario.base.tool.event.EventType.PREFERENCE_REFRESH;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.ldap.LdapAuthenticator;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import java.util.logging.Logger;

/**
 * Controller for API preferences management.
 *
 * <p>API preferences include authentication provider settings,
 * LDAP configuration, and other third-party integration settings.</p>
 */
public class ApiPreferenceController extends BaseController {

  private static final Logger logger = Logger.getLogger(ApiPreferenceController.class.getName());

  /**
   * Loads API preferences and returns information for each category.
   *
   * <p>Returns all API settings including Google Analytics, LDAP, OAuth, and social login configurations.</p>
   *
   * @return ViewResult containing API preferences
   */
  @AccessControl2(roles = Role.ADMIN)
  public ViewResult load() {
    // The response carries the stored client secrets for each provider. LDAP_CREDENTIALS is never
    // included and is written only through saveCredentials.
    JsonObject json = new JsonObject();

    // Google Analytics
    json.putString("googleTagId", GOOGLE_ANALYTICS_TRACKING_ID.getString());

    // LDAP
    json.putBoolean("enableLdap", ENABLE_LDAP.getBoolean());
    // This LDAP block must list the same keys as the "ldap" cases in update() and save(). A key
    // added in only one place will not round-trip through the form.
    json.putString("ldapHost", LDAP_HOST.getString());
    json.putInt("ldapPort", LDAP_PORT.getInt());
    json.putBoolean("enableLdapTlsConnection", ENABLE_LDAP_TLS_CONNECTION.getBoolean());
    json.putString("ldapPrincipal", LDAP_PRINCIPAL.getString());
    json.putString("ldapBasedn", LDAP_BASEDN.getString());
    json.putString("ldapUserFilter", LDAP_USER_FILTER.getString());
    json.putString("ldapIdAttribute", LDAP_ID_ATTRIBUTE.getString());
    json.putString("ldapNameAttribute", LDAP_NAME_ATTRIBUTE.getString());
    json.putString("ldapMailAttribute", LDAP_MAIL_ATTRIBUTE.getString());
    json.putBoolean("synchronizedWithLdap", SYNCHRONIZED_WITH_LDAP.getBoolean());
    // Read-only field: LDAP configuration status
    json.putBoolean("ldapConfigured", LdapAuthenticator.getInstance().isLdapConfigured());

    // OAuth2
    json.putString("oauthServerUrl", OAUTH_SERVER_URL.getString());
    // The OAuth server URLs are exposed here only for editing. This controller does not call them.
    json.putString("oauthServerTokenUrl", OAUTH_SERVER_TOKEN_URL.getString());
    json.putString("oauthServerUserProfileUrl", OAUTH_SERVER_USER_PROFILE_URL.getString());

    // Social Login (Google / Facebook / Naver)
    json.putString("googleClientId", GOOGLE_CLIENT_ID.getString());
    // The social-login secrets are returned as stored. The form edits them directly, so an empty
    // string means the secret is unset.
    json.putString("googleClientSecret", GOOGLE_CLIENT_SECRET.getString());
    json.putString("facebookAppId", FACEBOOK_APP_ID.getString());
    json.putString("facebookAppSecret", FACEBOOK_APP_SECRET.getString());
    json.putString("naverClientId", NAVER_CLIENT_ID.getString());
    json.putString("naverClientSecret", NAVER_CLIENT_SECRET.getString());

    return new ViewResult("ApiPreference", json);
  }

  /**
   * Returns the form definition for each API category.
   *
   * <p>Returns the form template and settings values needed to edit each setting category.</p>
   * <p>Note: LDAP connection testing is handled by the separate testLdap API.</p>
   *
   * @param type the setting category (googleAnalytics, ldap, oauth, google, facebook, naver)
   * @return ViewResult for the form page
   */
  @AccessControl2(roles = Role.ADMIN)
  public ViewResult update(String type) {

    JsonObject json = new JsonObject();
    // The category is echoed back so the form view knows which field group to render, and the form
    // posts it back to save().
    json.putString("type", type);

    // An unknown type matches no case and yields a form containing only "type". A null type throws
    // NullPointerException, because switch on a String dereferences it.
    switch (type) {
      case "googleAnalytics":
        json.putString("googleTagId", GOOGLE_ANALYTICS_TRACKING_ID.getString());
        break;
      case "ldap":
        json.putBoolean("enableLdap", ENABLE_LDAP.getBoolean());
        json.putString("ldapHost", LDAP_HOST.getString());
        json.putInt("ldapPort", LDAP_PORT.getInt());
        json.putBoolean("enableLdapTlsConnection", ENABLE_LDAP_TLS_CONNECTION.getBoolean());
        json.putString("ldapPrincipal", LDAP_PRINCIPAL.getString());
        json.putString("ldapBasedn", LDAP_BASEDN.getString());
        json.putString("ldapUserFilter", LDAP_USER_FILTER.getString());
        json.putString("ldapIdAttribute", LDAP_ID_ATTRIBUTE.getString());
        json.putString("ldapNameAttribute", LDAP_NAME_ATTRIBUTE.getString());
        json.putString("ldapMailAttribute", LDAP_MAIL_ATTRIBUTE.getString());
        json.putBoolean("synchronizedWithLdap", SYNCHRONIZED_WITH_LDAP.getBoolean());
        break;
      case "oauth":
        json.putString("oauthServerUrl", OAUTH_SERVER_URL.getString());
        json.putString("oauthServerTokenUrl", OAUTH_SERVER_TOKEN_URL.getString());
        json.putString("oauthServerUserProfileUrl", OAUTH_SERVER_USER_PROFILE_URL.getString());
        break;
      case "google":
        json.putString("googleClientId", GOOGLE_CLIENT_ID.getString());
        json.putString("googleClientSecret", GOOGLE_CLIENT_SECRET.getString());
        break;
      case "facebook":
        json.putString("facebookAppId", FACEBOOK_APP_ID.getString());
        json.putString("facebookAppSecret", FACEBOOK_APP_SECRET.getString());
        break;
      case "naver":
        json.putString("naverClientId", NAVER_CLIENT_ID.getString());
        json.putString("naverClientSecret", NAVER_CLIENT_SECRET.getString());
        break;
    }

    return new ViewResult("ApiPreferenceForm", json);
  }

  /**
   * Saves API preference settings.
   *
   * <p>Saves settings by category and refreshes all instances in the cluster.</p>
   * <p>Note: For LDAP category, credentials are not included.
   * They are saved separately via the {@link #saveCredentials(JsonObject)} API.</p>
   *
   * @param type       the save target category (googleAnalytics, ldap, oauth, google, facebook, naver)
   * @param parameters request parameters
   */
  @AccessControl2(roles = Role.ADMIN)
  @Transactional
  public void save(String type, JsonObject parameters) {

    // An unknown type changes no preference but still broadcasts, clears the cache and logs. A
    // null type throws before any of that happens.
    switch (type) {
      case "googleAnalytics":
        GOOGLE_ANALYTICS_TRACKING_ID.setString(parameters.getString("googleTagId"));
        break;
      case "ldap":
        // Each category overwrites all of its own fields from the parameters. A field missing from
        // the request is written as whatever the getter returns for it, not left unchanged.
        ENABLE_LDAP.setBoolean(parameters.isTrue("enableLdap"));
        LDAP_HOST.setString(parameters.getString("ldapHost"));
        LDAP_PORT.setInt(parameters.getInt("ldapPort"));
        ENABLE_LDAP_TLS_CONNECTION.setBoolean(parameters.isTrue("enableLdapTlsConnection"));
        LDAP_PRINCIPAL.setString(parameters.getString("ldapPrincipal"));
        LDAP_BASEDN.setString(parameters.getString("ldapBasedn"));
        LDAP_USER_FILTER.setString(parameters.getString("ldapUserFilter"));
        LDAP_ID_ATTRIBUTE.setString(parameters.getString("ldapIdAttribute"));
        LDAP_NAME_ATTRIBUTE.setString(parameters.getString("ldapNameAttribute"));
        LDAP_MAIL_ATTRIBUTE.setString(parameters.getString("ldapMailAttribute"));
        SYNCHRONIZED_WITH_LDAP.setBoolean(parameters.isTrue("synchronizedWithLdap"));
        break;
      case "oauth":
        OAUTH_SERVER_URL.setString(parameters.getString("oauthServerUrl"));
        OAUTH_SERVER_TOKEN_URL.setString(parameters.getString("oauthServerTokenUrl"));
        OAUTH_SERVER_USER_PROFILE_URL.setString(parameters.getString("oauthServerUserProfileUrl"));
        break;
      case "google":
        GOOGLE_CLIENT_ID.setString(parameters.getString("googleClientId"));
        GOOGLE_CLIENT_SECRET.setString(parameters.getString("googleClientSecret"));
        break;
      case "facebook":
        FACEBOOK_APP_ID.setString(parameters.getString("facebookAppId"));
        FACEBOOK_APP_SECRET.setString(parameters.getString("facebookAppSecret"));
        break;
      case "naver":
        NAVER_CLIENT_ID.setString(parameters.getString("naverClientId"));
        NAVER_CLIENT_SECRET.setString(parameters.getString("naverClientSecret"));
        break;
    }
    // Other cluster nodes must reload their preferences, and cached responses may have been
    // rendered with the old values, so both steps run on every save.
    ClusterBroadcaster.INSTANCE.broadcast(PREFERENCE_REFRESH);
    ResponseCache.clear();
    // Only the category is logged; the parameters may contain client secrets
    logger.info("api_preferences_updated_by_" + currentUser() + "_" + type);
  }

  /**
   * Saves LDAP credentials.
   *
   * <p>Saves LDAP Bind credentials separately from other LDAP settings.</p>
   *
   * @param parameters request parameters containing "ldapCredentials"
   */
  @AccessControl2(roles = Role.ADMIN)
  @Transactional
  public void saveCredentials(JsonObject parameters) {
    // Keeping the bind credentials out of save("ldap") means the LDAP form can be resubmitted
    // without retyping or wiping them.
    LDAP_CREDENTIALS.setString(parameters.getString("ldapCredentials"));
    // The same refresh as save() is needed, so every node and every cached response picks up the
    // new credentials.
    ClusterBroadcaster.INSTANCE.broadcast(PREFERENCE_REFRESH);
    ResponseCache.clear();
    // Only the actor is logged, never the credential value.
    logger.info("ldap_credentials_updated_by_" + currentUser());
  }

  /**
   * Performs an LDAP connection test and reports the result.
   *
   * <p>Attempts LDAP authentication using the provided credentials and reports the result.</p>
   *
   * @param parameters test credentials (userid, password)
   * @return success/error message JSON
   */
  @AccessControl2(roles = Role.ADMIN)
  public JsonObject testLdap(JsonObject parameters) {
    // This endpoint has no @Transactional and writes no preference. It only reports the outcome of
    // the login attempt.
    return LdapAuthenticator.getInstance().testLogin(
      parameters.getString("userid"),
      parameters.getString("password")
    );
  }
}
