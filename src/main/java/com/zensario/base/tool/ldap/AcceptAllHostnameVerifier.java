/*
 * Hostname verifier that returns true for every hostname and session.
 */
package com.zensario.base.tool.ldap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier
{
    @Override
    public final boolean verify(String hostname, SSLSession session)
    {
        return true;
    }
}
