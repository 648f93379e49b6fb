/*
 * Supplies a KeyStoreSSLProtocolSocketFactory over a key store of type TAC obtained from the
 * security provider registered as ND. The host, port, user and HSM password are stored and exposed
 * through getters. Of these, only the HSM password reaches the factory, which also receives the
 * provider name ND.
 */
package com.telnolia.integrator.tools.network;

import com.telnolia.integrator.tools.network.ssl.KeyStoreSSLProtocolSocketFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class TrueAccessSSLCertificate extends AbstractSSLCertificate
{
    private final transient String host;
    private final transient int port;
    private final transient String user;
    private final transient String pwd;

    public TrueAccessSSLCertificate(final int sslPort, final String alias, final String pwd)
    {
        this(sslPort, alias, pwd, "", 443, "", "");
    }

    public TrueAccessSSLCertificate(final int sslPort, final String alias, final String pwd,
            final String host, final int port, final String user, final String pwdHSM)
    {
        super(sslPort, alias, pwd);
        this.host = host;
        this.port = port;
        this.user = user;
        // The pwd field holds the HSM password, not the certificate password passed to the base
        // class.
        this.pwd = pwdHSM;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getUser()
    {
        return user;
    }

    public String getPwd()
    {
        return pwd;
    }

    @Override
    public SecureProtocolSocketFactory getSSLProtocolSocketFactory()
            throws IOException, GeneralSecurityException
    {
        final KeyStore keystore = java.security.KeyStore.getInstance("TAC", Security.getProvider("ND"));
        SecureProtocolSocketFactory secureProtocolSF = null;
        try
        {
            secureProtocolSF = new KeyStoreSSLProtocolSocketFactory(keystore, pwd, null, "ND");
            return secureProtocolSF;
        }
        catch (NullPointerException e)
        {
            // A NullPointerException while building the factory is rethrown as an IOException
            // whose message tells the user to check the provider configuration file in the
            // installation directory.
            throw new IOException("Não foi possível carregar o Provider da TrueAccess , verifique se o arquivo Configuration.ND está no diretório de instalação do Integrator. Para geração do arquivo verifique a documentação.", e);
        }
    }
}
