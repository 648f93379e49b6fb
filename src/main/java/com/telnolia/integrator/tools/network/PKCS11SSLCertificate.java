/*
 * Supplies a KeyStoreSSLProtocolSocketFactory over a PKCS11 key store unlocked with ksPwd,
 * selecting the certificate by the inherited alias. Unlike JCESSLCertificate nothing is cached
 * here: each call loads a new key store and builds a new factory.
 * AbstractSSLCertificate.getHttpsProtocol calls it only on first use or after a trust store
 * change.
 */
package com.telnolia.integrator.tools.network;

import com.telnolia.integrator.tools.network.ssl.KeyStoreSSLProtocolSocketFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class PKCS11SSLCertificate extends AbstractSSLCertificate
{
    private final transient String ksPwd;

    public PKCS11SSLCertificate(final int sslPort, final String alias, final String pwd)
    {
        this(sslPort, alias, pwd, "");
    }

    public PKCS11SSLCertificate(final int sslPort, final String alias, final String pwd,
            final String ksPwd)
    {
        super(sslPort, alias, pwd);
        this.ksPwd = ksPwd;

    }

    @Override
    public SecureProtocolSocketFactory getSSLProtocolSocketFactory()
            throws IOException, GeneralSecurityException
    {
        final KeyStore keystore = KeyStore.getInstance("PKCS11");
        // A null password loads with a null PIN array instead of failing on toCharArray.
        if (ksPwd == null)
        {
            keystore.load(null, null);
        }
        else
        {
            keystore.load(null, ksPwd.toCharArray());
        }
        // No trust store is given to this factory.
        final KeyStoreSSLProtocolSocketFactory socketFactory =
                new KeyStoreSSLProtocolSocketFactory(keystore, ksPwd, null, null);
        socketFactory.setCertAlias(getCertAlias());
        return socketFactory;
    }

    public String getKsPwd()
    {
        return ksPwd;
    }
}
