/*
 * Variant whose getSSLProtocolSocketFactory returns null, so getHttpsProtocol hands null as the
 * socket factory to the Protocol it builds.
 */
package com.telnolia.integrator.tools.network;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class NativeSSLCertificate extends AbstractSSLCertificate
{
    public NativeSSLCertificate(final int sslPort, final String alias, final String pwd)
    {
        super(sslPort, alias, pwd);
    }

    @Override
    public SecureProtocolSocketFactory getSSLProtocolSocketFactory()
            throws IOException, GeneralSecurityException
    {
        return null;
    }
}
