/*
 * Wraps an LDAP context and an optional StartTLS response so that one try-with-resources block
 * releases both. describe reports the context environment with credentials masked. close shuts the
 * TLS layer before the context and logs failures instead of throwing them.
 */
package com.zensario.base.tool.ldap;

import com.zensario.json.JsonObject;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsResponse;

final class LdapConnection implements AutoCloseable
{
    /**
     * This field is package-visible so LdapClient can search through the open context.
     */
    final LdapContext context;
    private StartTlsResponse tlsResponse;

    LdapConnection(LdapContext context)
    {
        // This is used for ldaps or plain connections, which have no StartTLS layer to close.
        this(context, null);
    }

    LdapConnection(LdapContext context, StartTlsResponse tlsResponse)
    {
        this.context = context;
        this.tlsResponse = tlsResponse;
    }

    final JsonObject describe() throws NamingException
    {
        final JsonObject jsonObject = new JsonObject();
        final Hashtable<?, ?> environment = this.context.getEnvironment();
        jsonObject.putObject("environment",
                jsonObject2 -> environment.keySet().forEach(
                        jsonKey -> {
                            final String key = (String) jsonKey;
                            // The masking below hides only the credentials entry; every other
                            // environment value is reported as it is.
                            final String value = (String) environment.get(key);

                            // mask credentials
                            jsonObject2.putString(key, Context.SECURITY_CREDENTIALS.equals(key) ? "****" : value);
                        }));
        jsonObject.putString("info", this.context.toString());

        return jsonObject;
    }

    @Override
    public final void close()
    {
        // The TLS response is closed before the context it runs on. Failures are logged at
        // WARNING, so close never throws and cannot hide an exception from the try block.
        if (this.tlsResponse != null)
        {
            try
            {
                this.tlsResponse.close();
            }
            catch (final IOException ex)
            {
                LdapClient.logger.log(Level.WARNING, "start_tls_response_close_failed", ex);
            }
        }

        if (this.context != null)
        {
            try
            {
                this.context.close();
            }
            catch (final NamingException ex)
            {
                LdapClient.logger.log(Level.WARNING, "ldap_context_close_failed", ex);
            }
        }
    }
}
