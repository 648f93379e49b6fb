/*
 * Builds and caches a commons-httpclient https Protocol whose socket factory comes from a
 * subclass, using the port this instance holds or 443 by default. getHttpsProtocol creates the
 * Protocol on first use and resolves the trust store URI first, so subclasses can read
 * trustStoreURI while building their factory. It also records the trust file's modification time.
 * Later calls compare that time with the file's current one and rebuild the Protocol only when
 * they differ, so trust store edits take effect without a new instance.
 */
package com.telnolia.integrator.tools.network;

import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.commons.security.CACertsManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public abstract class AbstractSSLCertificate
{
    /**
     * Created per instance from getClass(), so log entries carry the concrete subclass name.
     */
    protected transient IntegratorLog log = new IntegratorLog(getClass());
    private String certAlias;
    private String certPwd;
    private int sslPort;
    private transient Protocol httpsProtocol;
    protected transient URI trustStoreURI;
    /**
     * Modification time of the trust file when the Protocol was last built; stays 0 until a trust
     * file is found.
     */
    protected transient long timeStampOld;

    public AbstractSSLCertificate(final int sslPort, final String alias, final String pwd)
    {
        certAlias = alias;
        certPwd = pwd;
        this.sslPort = sslPort;
    }

    public String getCertPwd()
    {
        return certPwd;
    }

    public void setCertPwd(final String certPwd)
    {
        this.certPwd = certPwd;
    }

    public String getCertAlias()
    {
        return certAlias;
    }

    public void setCertAlias(final String certAlias)
    {
        this.certAlias = certAlias;
    }

    public int getSslPort()
    {
        int result = sslPort;

        // Zero or negative means unset, e.g. 0 or -1 both yield 443.
        if (sslPort <= 0)
        {
            result = 443;
        }

        return result;
    }

    public void setSslPort(final int sslPort)
    {
        this.sslPort = sslPort;
    }

    public abstract SecureProtocolSocketFactory getSSLProtocolSocketFactory()
            throws IOException, GeneralSecurityException;

    public Protocol getHttpsProtocol() throws IOException, GeneralSecurityException
    {
        if (httpsProtocol == null)
        {
            // Must run before the factory is built, since subclasses read trustStoreURI inside
            // getSSLProtocolSocketFactory.
            setTrustStoreURI();
            final ProtocolSocketFactory psf = getSSLProtocolSocketFactory();
            httpsProtocol = new Protocol("https", psf, getSslPort());
            if (trustStoreURI != null)
            {
                final File trustFile = new File(trustStoreURI);
                if (trustFile.exists())
                {
                    timeStampOld = trustFile.lastModified();
                    log.trace("TrustStoreURI: " + trustStoreURI.getPath());
                }
            }
            log.trace("TrustStore timeStampFirst: " + timeStampOld);
        }
        else if (trustStoreURI != null)
        {
            // rebuild the protocol when the trust store file has been modified
            final File trustFile = new File(trustStoreURI);
            log.trace("TrustStoreURI: " + trustStoreURI.getPath());
            // File.lastModified gives 0 for a missing file, so deleting the trust store also
            // counts as a change and triggers a rebuild.
            final long timeStampNew = trustFile.lastModified();
            final boolean trustStoreChanged = timeStampOld != timeStampNew;
            log.trace("TrustStore timeStampOld: " + timeStampOld);
            log.trace("TrustStore timeStampNew: " + timeStampNew);
            log.debug("TrustStoreChanged: " + trustStoreChanged);

            if (trustStoreChanged)
            {
                final ProtocolSocketFactory psf = getSSLProtocolSocketFactory();
                httpsProtocol = new Protocol("https", psf, getSslPort());
                timeStampOld = timeStampNew;
            }
        }

        return httpsProtocol;
    }

    /**
     * Sets trustStoreURI only when the file exists; on any exception only the message is logged
     * and the previous value, null at first, is kept.
     */
    public void setTrustStoreURI()
    {
        try
        {
            final File jsse = CACertsManager.getInstance().getCACertsFile();
            if (jsse.exists())
            {
                trustStoreURI = jsse.toURI();
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
    }
}
