package com.telnolia.integrator.components.http;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.core.ReceiverComponent;
import com.telnolia.integrator.tools.network.ConnectionUtils;
import com.telnolia.utils.array.ArrayUtils;
import com.telnolia.utils.io.ZipUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.jbi.management.DeploymentException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Polls a queue over HTTP GET on a primary host with optional alternates. After a connection-level
 * failure it moves on to the next host for the next poll.
 */
public class HTTPReceiverEndpoint extends ReceiverComponent
								   implements HTTPEndpointType
{
    private String queueName;
    private String hostName;
    private transient String httpServiceURL;
    private boolean ssl;
    private boolean compress;
    private String altHostNames;
    private String altSsls;
    /**
     * Slot 0 holds hostName and the alternates follow in order. sslList runs in parallel, index
     * for index. Both arrays are built by setAltHostNames and setAltSsls, or by validate with
     * slot 0 only when not set, and listKeysToReceive indexes them directly.
     */
    private transient String[] hostNameList;
    private transient boolean[] sslList;
    /**
     * Index of the host to poll. It advances modulo the list length on failure and is kept after a
     * success.
     */
    private transient int hostIndex;

    private String authorization;
    private String establishment;

	private String code;

    /**
     * Registers the BouncyCastle security provider.
     */
    static
    {
        // Runs once when the class loads and registers the provider for the whole JVM.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Validate method, it's necessary to declare this method to override
     * to validate the especific parameters related to the HTTP endPoint  .
     */
    public void validate () throws DeploymentException
    {
        super.validate();

        // The default path is applied only when none was set. It is not passed through encodeURL
        // like a configured one.
        if (this.httpServiceURL == null)
            this.httpServiceURL = "/servlet/TelnoLiaHTTPChannel";

        if (this.hostName == null)
            throw new DeploymentException("Property HOSTNAME not informed.");

        if (hostNameList == null)
            hostNameList = new String[] { hostName };
        if (sslList == null)
            sslList = new boolean[] { ssl };

        // The lengths are compared because host i uses ssl flag i.
        if (hostNameList.length != sslList.length)
            throw new DeploymentException("Host name list length does not match SSL parameter list length ("+hostNameList.length+" vs. "+sslList.length+")");
    }

    /**
     * Fetches the next message waiting on the current host, if any.
     *
     * @return list with the received message, or null when there is none
     * @throws Exception
     */
    public List<Object> listKeysToReceive () throws Exception
    {
        String stURL = (sslList[hostIndex] ? "https://" : "http://") + hostNameList[hostIndex] + httpServiceURL 
                									+ "?queuename=" + this.queueName;
        
        HttpClient httpClient = new HttpClient();
        // time out for connection - OK 
        httpClient.getHttpConnectionManager().getParams()
        								.setConnectionTimeout(60000);
        //time out to get the socket
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(60000);
        GetMethod getMethod = new GetMethod(stURL);
        // Up to 3 retries, including requests whose body was already sent.
        DefaultHttpMethodRetryHandler dmr = new DefaultHttpMethodRetryHandler(3,true);
        getMethod.getParams().setParameter("http.method.retry-handler", dmr);

        try
        {
        	
        	// Begin of Authentication Process --------------
        	
        	if (authorization != null)
                getMethod.addRequestHeader("TelnoLia-authorization", authorization);
        	// The queue name goes out both as the query parameter and as this header.
        	if (queueName != null)
                getMethod.addRequestHeader("queuename", queueName);
        	if (establishment != null)
        		getMethod.addRequestHeader("TelnoLia-establishment", establishment);
        	if (code != null)
        		getMethod.addRequestHeader("TelnoLia-code", code);

        	// End of Authentication Process --------------
        	
        	
        	if (!Boolean.getBoolean("integrator.disablehttpcache"))
        	{
        		getMethod.addRequestHeader("Cache-Control", "no-store");
        		getMethod.addRequestHeader("Pragma", "no-cache");
        	}

            getMethod.addRequestHeader("Content-type", "text/xml");

            // Get HTTP client
            log.debug("BEFORE Get URL : " + stURL);
            
            // executing
            ConnectionUtils conUtils = new ConnectionUtils();
            int httpCode = conUtils.executeConnection(httpClient, getMethod);

            log.debug("AFTER Get URL : " + stURL);
            
            // Read the response body.
            List<Object> result = null;
            // 200 yields one message, 204 yields null (nothing waiting), and any other status
            // throws. That plain Exception matches none of the catches below, so the host index
            // does not move for a bad status.
            if (httpCode == 200)
            {
                // arquivo encontrado
                byte[] data;
                if (compress)
                {
                    // Without a RECEIVED_FILENAME header, an empty name is passed to the
                    // compressor.
                    Header filenameHeader = getMethod.getResponseHeader("RECEIVED_FILENAME");
                    String filename;
                    if (filenameHeader == null)
                        filename = "";
                    else
                        filename = filenameHeader.getValue();

                    data = ZipUtils.compress(getMethod.getResponseBodyAsStream(), filename);
                }
                else
                    data = getMethod.getResponseBody();

                IntegratorMessage message = new IntegratorMessage(data);

                // Set message properties
                Header[] headers = getMethod.getResponseHeaders();

                // These are set before the response headers are copied, so a header named RECEIVER
                // or SERVICE replaces them.
                message.setProperty("RECEIVER", getService().getLocalPart());
                message.setProperty("SERVICE", getService().getLocalPart());
                for (Header header : headers)
                {
                    String name = header.getName();
                    String value = header.getValue();
                    message.setProperty(name, value);
                }

                result = new ArrayList<Object>(1);
                result.add(message);
            }
            else if (httpCode != 204)
            {
                // outros erros que nao sejam No Content
                StringBuilder ret = new StringBuilder();
                ret.append("HTTP receive error status code: ");
                ret.append(httpCode);
                ret.append(" - ");
                ret.append(getMethod.getStatusText());

                throw new Exception(ret.toString());
            }

            return result;

        }
        catch (java.net.UnknownHostException uhe)
        {
            // The index wraps around: with 3 hosts, index 2 becomes 0. The next poll then tries
            // the next host.
            hostIndex = (hostIndex + 1)%hostNameList.length;
            throw new Exception("Host not found: " + uhe.getMessage());
        }
        catch (URIException hre)
        {
            hostIndex = (hostIndex + 1)%hostNameList.length;
            throw new Exception("URI Exception. Reason: " + hre.getMessage()
                                + " Code: " + hre.getReasonCode());
        }
        catch (java.net.ConnectException ce)
        {
            hostIndex = (hostIndex + 1)%hostNameList.length;
            log.error("java.net.ConnectException", ce);
            throw new ConnectException("Proxy or destination host connection was refused.");
        }
        catch (IOException ie){
			hostIndex = (hostIndex + 1)%hostNameList.length;
			// When no status line was received, reading the status throws NullPointerException and
			// the original IOException is rethrown unchanged.
			try{
				StringBuilder ret = new StringBuilder();
	            ret.append("HTTP Receive Error: ");
	            ret.append(getMethod.getStatusCode());
	            ret.append(" - ");
	            ret.append(getMethod.getStatusText());
				throw new IOException(ret.toString());
			}catch (NullPointerException npe) {
				throw ie;
			}
		}
        finally
        {
            // Returns the connection on every exit, including the thrown errors.
            if (getMethod != null)
                getMethod.releaseConnection();
        }
    }

    public String getAuthorization()
    {
        return authorization;
    }

    public void setAuthorization(String authorization)
    {
        this.authorization = authorization;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
        // Keeps slot 0 in step when the list already exists, so this setter and setAltHostNames
        // work in either order.
        if (hostNameList != null)
            hostNameList[0] = hostName;
    }

    public String getQueueName()
    {
        return queueName;
    }

    public void setQueueName(String queueName)
    {

        this.queueName = queueName;
    }

    /**
     * @return the hTTPServiceURL
     */
    public String getHTTPServiceURL() {
        return httpServiceURL;
    }

    /**
     * @param service the hTTPServiceURL to set
     */
    public void setHTTPServiceURL(String service) {
    	// Only configured paths are encoded here.
    	this.httpServiceURL = IntegratorUtil.encodeURL(service);
    }

	/**
	 * @return the ssl
	 */
	public boolean isSsl() {

		return ssl;
	}

	/**
	 * @param ssl the ssl to set
	 */
	public void setSsl(boolean ssl) {

		this.ssl = ssl;
		// Keeps flag 0 in step with ssl, so the setter order does not matter.
		if (sslList != null)
		    sslList[0] = ssl;
	}
	
    /**
     * @param altHostNames the Alternative Host Names, separated by ';'
     */
    public void setAltHostNames(String altHostNames) {
        this.altHostNames = altHostNames;
        
        // One trailing ';' is stripped and empty entries are dropped. For example, "b;;c;" with
        // hostName "a" gives [a, b, c]. A null argument fails at endsWith.
        if (this.altHostNames.endsWith(";"))
            this.altHostNames = this.altHostNames.substring(0, this.altHostNames.length()-1);
        String[] arr = ArrayUtils.filterEmptyStrings(this.altHostNames.split(";"));
        this.hostNameList = new String[arr.length + 1];
        this.hostNameList[0] = hostName;
        System.arraycopy(arr, 0, this.hostNameList, 1, arr.length);
    }

    /**
     * @return the Alternative Host Names
     */
    public String getAltHostNames() {
        return altHostNames;
    }

    /**
     * @param altSsls the SSL flags of the Alternative Host Names, separated by ';'
     */
    public void setAltSsls(String altSsls) {
        this.altSsls = altSsls;
        
        if (this.altSsls.endsWith(";"))
            this.altSsls = this.altSsls.substring(0, this.altSsls.length()-1);
        // Flags pair with alternate hosts by position. parseBoolean gives false for anything but
        // "true" ignoring case, so "true;x" gives [ssl, true, false].
        String[] arr = ArrayUtils.filterEmptyStrings(this.altSsls.split(";"));
        this.sslList = new boolean[arr.length + 1];
        this.sslList[0] = ssl;
        for (int i = 0; i < arr.length; i++)
            sslList[i+1] = Boolean.parseBoolean(arr[i]);
    }

    /**
     * @return the SSL flags of the Alternative Host Names
     */
    public String getAltSsls() {
        return altSsls;
    }

	/**
	 * Returns true always
	 * 
	 * @see com.telnolia.integrator.components.http.HTTPEndpointType#isReceiver()
	 */
	public boolean isReceiver() {
		return true;
	}

	/**
	 * Returns false always
	 * 
	 * @see com.telnolia.integrator.components.http.HTTPEndpointType#isSender()
	 */
	public boolean isSender() {
		return false;
	}

	/**
	 * @return the establishment
	 */
	public String getEstablishment() {
		return establishment;
	}

	/**
	 * @param establishment the establishment to set
	 */
	public void setEstablishment(String establishment) {
		this.establishment = establishment;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}


	/**
	 * Indicate if the received content should be compressed
	 *
	 * @return boolean
	 */
	public boolean isCompress ()
		{
		return this.compress;
		}

	/**
	 * Indicate if the received content should be compressed
	 *
	 * @param compress true for compressing, false otherwise
	 */
	public void setCompress (boolean compress)
		{
		this.compress = compress;
		}
}
