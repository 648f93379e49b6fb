/*
 * Supplies an AuthSSLProtocolSocketFactory built from an optional key store file, the certificate
 * password and the trust store URI resolved by the base class. Each call to
 * getSSLProtocolSocketFactory builds a new factory, and reuse is left to
 * AbstractSSLCertificate.getHttpsProtocol.
 */
package com.telnolia.integrator.tools.network;

import com.telnolia.integrator.tools.network.ssl.AuthSSLProtocolSocketFactory;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.lang.StringUtils;

public class FileSSLCertificate extends AbstractSSLCertificate
{
    /**
     * Hides the inherited instance log, so messages from this class go to this static logger.
     */
    private static IntegratorLog log = new IntegratorLog(FileSSLCertificate.class);
    private final transient String keyStoreLocation;

    public FileSSLCertificate(final int sslPort, final String alias, final String pwd)
    {
        this(sslPort, alias, pwd, "");
    }

    public FileSSLCertificate(final int sslPort, final String alias, final String pwd,
            final String keyStoreLocation)
    {
        super(sslPort, alias, pwd);
        this.keyStoreLocation = keyStoreLocation;
        log.debug("creating FileSSLCertificate");
    }

    @Override
    public SecureProtocolSocketFactory getSSLProtocolSocketFactory()
            throws IOException, GeneralSecurityException
    {
        log.debug("Executing getSSLProtocolSocketFactory");
        URL keyStoreUrl = null;
        final File arquivo = new File(keyStoreLocation);
        // When the location names no existing file, the key store URL stays null and the factory
        // receives null for it.
        if (arquivo.exists())
        {
            keyStoreUrl = arquivo.toURI().toURL();
        }

        final URL trustStoreURL = trustStoreURI == null ? null : trustStoreURI.toURL();
        // The trust store password is passed only when a trust store URL exists, so the two are
        // null together.
        final AuthSSLProtocolSocketFactory authSockFact = new AuthSSLProtocolSocketFactory(
                keyStoreUrl, getCertPwd(), trustStoreURL,
                trustStoreURL == null ? null : "changeit");

        if (StringUtils.isNotBlank(System.getProperty("https.protocols")))
        {
            // Comma-separated list, e.g. TLSv1.2,TLSv1.3 becomes two entries; StringUtils.split
            // drops empty tokens.
            final String[] protocols = StringUtils.split(System.getProperty("https.protocols"), ',');

            authSockFact.setEnabledProtocols(protocols);

        }

        return authSockFact;
    }

    public String getKeyStoreLocation()
    {
        return keyStoreLocation;
    }

}
