/*
 * Opens JNDI LDAP connections and queries the configured directory. findUser binds as the
 * configured principal, substitutes the escaped user id into the configured filter and returns the
 * first subtree match as a map. checkPassword checks a password by binding as the user's DN.
 * connect chooses between an ldaps URL, StartTLS on a plain connection, or a plain bind, in that
 * order of precedence. Each operation opens and closes its own LdapConnection through
 * try-with-resources.
 */
package com.zensario.base.tool.ldap;

import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

/**
 * Connects to the configured LDAP directory and looks up user entries.
 */
class LdapClient
{
    /**
     * This logger is package-visible so LdapConnection can log close failures through it.
     */
    static final Logger logger = Logger.getLogger(LdapClient.class.getName());

    /**
     * Finds a user and returns its attributes, including the LDAP distinguished name used for password checks.
     */
    final Map<String, String> findUser(String userId)
    {
        try (final LdapConnection connection = this.connectWithDefaults())
        {
            // Pattern.quote makes "${uid}" match literally, and quoteReplacement keeps backslashes
            // from escaping literal. Example: the filter "(uid=${uid})" and the id "a*b" give
            // "(uid=a\2ab)"; every occurrence is replaced.
            final String filter = Preference.LDAP_USER_FILTER.getString().replaceAll(Pattern.quote("${uid}"), Matcher.quoteReplacement(escapeFilterValue(userId)));
            // The result is null when nothing matches.
            return this.search(connection.context, Preference.LDAP_BASEDN.getString(), filter);
        }
        catch (final Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Checks the user credentials by binding to the LDAP directory.
     */
    final boolean checkPassword(String userDN, String password)
    {
        // An empty password would be an unauthenticated bind, which many servers accept
        if (password == null || password.isEmpty())
        {
            return false;
        }

        try
        {
            // A successful bind means the password is correct, and the connection is closed at
            // once. Any exception, including a StartTLS failure, gives false with an INFO log.
            this.connect(userDN, password).close();
            return true;
        }
        catch (final Exception ex)
        {
            logger.log(Level.INFO, ex.getMessage());
        }

        return false;
    }

    final JsonObject getInfo()
    {
        try (final LdapConnection connection = this.connectWithDefaults())
        {
            return connection.describe();
        }
        catch (final Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Escapes LDAP filter special characters in a value.
     */
    private static String escapeFilterValue(final String value)
    {
        // Each special character becomes a backslash and its two-digit hex code, as LDAP search
        // filters require. Example: "(x)" becomes "\28x\29".
        final StringBuilder sb = new StringBuilder(value.length());
        for (final char ch : value.toCharArray())
        {
            switch (ch)
            {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Connects to the LDAP directory as the configured principal.
     */
    private LdapConnection connectWithDefaults() throws NamingException
    {
        return this.connect(Preference.LDAP_PRINCIPAL.getString(), Preference.LDAP_CREDENTIALS.getString());
    }

    /**
     * Connects to the LDAP directory with the selected security context.
     */
    private LdapConnection connect(final String principal, final String password) throws NamingException
    {
        String url = Preference.LDAP_HOST.getString();
        if (!url.startsWith("ldap://") && !url.startsWith("ldaps://"))
        {
            url = "ldap://" + url;
        }
        url += (":" + Preference.LDAP_PORT.getInt());

        final Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, url);
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, principal);
        environment.put(Context.SECURITY_CREDENTIALS, password);

        // An ldaps URL takes precedence over the StartTLS preference.
        if (url.startsWith("ldaps://"))
        {
            environment.put(Context.SECURITY_PROTOCOL, "ssl");
            return new LdapConnection(new InitialLdapContext(environment, null));
        }
        else if (Preference.ENABLE_LDAP_TLS_CONNECTION.getBoolean())
        {
            // Bind only after the connection is protected by StartTLS
            environment.put(Context.SECURITY_AUTHENTICATION, "none");
            environment.remove(Context.SECURITY_PRINCIPAL);
            environment.remove(Context.SECURITY_CREDENTIALS);
            final LdapContext context = new InitialLdapContext(environment, null);
            // The StartTLS extended operation is sent over the still-unprotected connection, and
            // negotiate below performs the TLS handshake.
            final StartTlsResponse response = (StartTlsResponse) context.extendedOperation(new StartTlsRequest());

            // With this preference set, the handshake skips the hostname check through
            // AcceptAllHostnameVerifier.
            if (Preference.LDAP_IGNORE_HOST_NAME.isTrue())
            {
                response.setHostnameVerifier(new AcceptAllHostnameVerifier());
            }

            try
            {
                // A handshake IOException is turned into a NamingException after the context is
                // closed, so callers deal with only one exception type.
                response.negotiate();
            }
            catch (final IOException ex)
            {
                try
                {
                    context.close();
                }
                catch (final NamingException e)
                {
                    // ignore
                }
                throw new NamingException("StartTLS negotiation failed: " + ex.getMessage());
            }

            // The connection is wrapped before the bind so that the failure path below closes both
            // the TLS response and the context.
            final LdapConnection connection = new LdapConnection(context, response);
            try
            {
                context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
                context.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
                context.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
                // reconnect re-binds with the simple credentials over the negotiated channel. A
                // wrong password surfaces here as a NamingException.
                context.reconnect(null);
            }
            catch (final NamingException ex)
            {
                connection.close();
                throw ex;
            }

            return connection;
        }
        else
        {
            // Without ldaps or StartTLS, the simple bind happens as soon as the context is
            // created.
            return new LdapConnection(new InitialLdapContext(environment, null));
        }
    }

    private Map<String, String> search(final LdapContext context, final String baseDN, final String userFilter)
    {
        try
        {
            final SearchControls sc = new SearchControls();
            // At most one entry is requested, so only the first entry matching the filter is used.
            sc.setCountLimit(1L);
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Only the three configured attributes are fetched. The DN is read separately from the
            // search result.
            sc.setReturningAttributes(new String[]{Preference.LDAP_ID_ATTRIBUTE.getString(), Preference.LDAP_NAME_ATTRIBUTE.getString(), Preference.LDAP_MAIL_ATTRIBUTE.getString()});
            final NamingEnumeration<SearchResult> results = context.search(baseDN, userFilter, sc);
            if (results.hasMoreElements())
            {
                final SearchResult userEntry = results.nextElement();
                final Map<String, String> user = new HashMap<>();

                // Always include DN — needed for password binding
                user.put("dn", userEntry.getNameInNamespace());

                // Set an ID attribute if exists
                final Attribute idAttr = userEntry.getAttributes().get(Preference.LDAP_ID_ATTRIBUTE.getString());
                if (idAttr != null)
                {
                    // Only the first value of a multi-valued attribute is kept; the same holds for
                    // name and mail.
                    user.put("id", idAttr.get().toString());
                }

                // Set a name attribute if exists
                final Attribute nameAttr = userEntry.getAttributes().get(Preference.LDAP_NAME_ATTRIBUTE.getString());
                if (nameAttr != null)
                {
                    user.put("name", nameAttr.get().toString());
                }

                // Set a mail attribute if exists
                final Attribute mailAttr = userEntry.getAttributes().get(Preference.LDAP_MAIL_ATTRIBUTE.getString());
                if (mailAttr != null)
                {
                    user.put("mail", mailAttr.get().toString());
                }

                return user;
            }
        }
        catch (final NamingException ex)
        {
            throw new RuntimeException(ex);
        }
        // Reached when the search finds no entry.
        return null;
    }
}
