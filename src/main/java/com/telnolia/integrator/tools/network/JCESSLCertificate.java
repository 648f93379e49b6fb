/*
 * Supplies a KeyStoreSSLProtocolSocketFactory backed by a JCE key store of a configurable type,
 * optionally tied to a user, with trusted certificates taken from CACertsManager. Loaded key
 * stores and built factories are kept in two static maps shared by every instance, so the first
 * instance with a given key loads it and later ones reuse it. getSSLProtocolSocketFactory loads or
 * fetches the key store, then fetches or builds the factory. The static clear and reload methods
 * let callers drop cached entries when key material changes.
 */
package com.telnolia.integrator.tools.network;

import com.telnolia.integrator.tools.network.ssl.KeyStoreSSLProtocolSocketFactory;
import com.telnolia.integrator.util.SecurityUtils;
import com.telnolia.commons.security.CACertsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.io.IOUtils;

public class JCESSLCertificate extends AbstractSSLCertificate
{
    /**
     * Keyed by type, user and key store password; the factory cache below is keyed by type, user
     * and certificate alias instead.
     */
    private static final Map<String, KeyStore> KEYSTORE_CACHE = new HashMap<String, KeyStore>();
    private static final Map<String, KeyStoreSSLProtocolSocketFactory> FACTORY_CACHE =
            new HashMap<String, KeyStoreSSLProtocolSocketFactory>();

    private final transient String ksType;
    private final transient String ksPwd;
    private final transient String user;

    public JCESSLCertificate(final int sslPort, final String alias, final String pwd)
    {
        this(sslPort, alias, pwd, "", "");
    }

    public JCESSLCertificate(final int sslPort, final String alias, final String pwd,
            final String ksType, final String ksPwd)
    {
        this(sslPort, alias, pwd, null, ksType, ksPwd);
    }


    public JCESSLCertificate(final int sslPort, final String alias, final String pwd,
            final String user, final String ksType, final String ksPwd)
    {
        super(sslPort, alias, pwd);
        this.ksType = ksType;
        this.ksPwd = ksPwd;
        this.user = user;
        // For three specific type names, registers the matching provider class through
        // SecurityUtils at construction, before any key store of that type is requested.
        if ("KeyGuardianSSL".equals(ksType))
        {
            SecurityUtils.addProvider("br.com.digisign.ssl.provider.KeyGuardianSSLProvider");
        }
        else if ("EhsmSSLProvider".equals(ksType))
        {
            SecurityUtils.addProvider("br.com.digisign.provider.EhsmSSLProvider");
        }
        else if ("TAC".equals(ksType))
        {
            SecurityUtils.addProvider("br.com.trueaccess.provider.netdfence.ND");
        }
    }

    @Override
    public SecureProtocolSocketFactory getSSLProtocolSocketFactory()
            throws IOException, GeneralSecurityException
    {
        final KeyStore keystore = getKeyStore();
        KeyStoreSSLProtocolSocketFactory socketFactory = null;
        socketFactory = getSockectFactory(keystore);
        return socketFactory;
    }

    private KeyStoreSSLProtocolSocketFactory getSockectFactory(final KeyStore keystore)
            throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException
    {
        KeyStoreSSLProtocolSocketFactory socketFactory = null;
        final String key = getSocketFactoryKey(ksType, user, getCertAlias());
        // On a cache hit the passed keystore is not used, and the factory built earlier for the
        // same type, user and alias is returned.
        if (FACTORY_CACHE.containsKey(key))
        {
            socketFactory = FACTORY_CACHE.get(key);
        }
        else
        {
            socketFactory = new KeyStoreSSLProtocolSocketFactory(keystore, ksPwd,
                    CACertsManager.getInstance().getTrustedCACertsKeyStore(), null);
            socketFactory.setCertAlias(getCertAlias());
            FACTORY_CACHE.put(key, socketFactory);
        }
        return socketFactory;
    }

    private KeyStore getKeyStore()
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
    {
        KeyStore keystore = null;
        final String key = getKeystoreKey(ksType, user, ksPwd);
        if (KEYSTORE_CACHE.containsKey(key))
        {
            keystore = KEYSTORE_CACHE.get(key);
        }
        else
        {
            keystore = KeyStore.getInstance(ksType);
            ByteArrayInputStream bais = null;
            try
            {
                // A stream is passed only for a provider named EhsmSSLProvider with a non-empty
                // user; every other case loads from a null stream.
                if ("EhsmSSLProvider".equals(keystore.getProvider().getName()) && user != null
                        && !"".equals(user))
                {
                    // the EhsmSSLProvider receives the user as the keystore load stream
                    bais = new ByteArrayInputStream(user.getBytes());
                }
                if (ksPwd == null)
                {
                    keystore.load(bais, null);
                }
                else
                {
                    keystore.load(bais, ksPwd.toCharArray());
                }
            }
            finally
            {
                // Closes the stream even when load throws; closeQuietly accepts null.
                IOUtils.closeQuietly(bais);
            }

            // Cached only after a successful load, so a failed load is retried on the next call.
            KEYSTORE_CACHE.put(key, keystore);
        }
        return keystore;
    }

    public String getKsPwd()
    {
        return ksPwd;
    }

    public static void clearKeystoreCache()
    {
        KEYSTORE_CACHE.clear();
        FACTORY_CACHE.clear();
    }

    public static KeyStore getKeystoreFromCache(final String ksType,
            final String ksUser,
            final String ksPwd)
    {
        return KEYSTORE_CACHE.get(getKeystoreKey(ksType, ksUser, ksPwd));
    }

    public static void clearKeystoreCache(final String ksType,
            final String ksUser,
            final String ksPwd,
            final String privateKey)
    {
        // The fourth argument forms the factory key, so it must be the certificate alias used when
        // the factory was cached.
        KEYSTORE_CACHE.remove(getKeystoreKey(ksType, ksUser, ksPwd));
        FACTORY_CACHE.remove(getSocketFactoryKey(ksType, ksUser, privateKey));
    }

    /**
     * Returns true only when a key store is cached for this type, user and password and lacks the
     * alias cert. In that case both caches are emptied entirely, not just this entry, so every key
     * store is reloaded on next use. A missing cache entry or a present alias returns false.
     */
    public static boolean reloadKeystore(final String type, final String pass, final String user,
            final String cert)
            throws KeyStoreException
    {
        boolean ret = false;
        final String key = getKeystoreKey(type, user, pass);
        final KeyStore keystore = KEYSTORE_CACHE.get(key);
        if (keystore != null)
        {
            if (keystore.containsAlias(cert))
            {
                ret = false;
            }
            else
            {
                clearKeystoreCache();
                ret = true;
            }
        }
        return ret;
    }

    private static String getKeystoreKey(final String ksType, final String ksUser,
            final String ksPwd)
    {
        // String concatenation turns null into the text null, e.g. type PKCS12, user null,
        // password secret gives PKCS12-null-secret.
        return ksType + '-' + ksUser + '-' + ksPwd;
    }

    private static String getSocketFactoryKey(final String ksType, final String ksUser,
            final String privateKey)
    {
        return ksType + '-' + ksUser + '-' + privateKey;
    }

}
