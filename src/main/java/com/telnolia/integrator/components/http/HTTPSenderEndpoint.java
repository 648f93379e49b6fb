/*
 * Sends each message by HTTP POST to a receiving servlet, rotating over a primary host and
 * optional alternates with matching SSL flags. validate fills in defaults and checks that the host
 * and SSL lists line up; it must run before processMessage, which reads both lists. processMessage
 * builds headers from configuration and message properties, posts the body (optionally
 * decompressed) and moves to the next host after a failure, remembering the host that last
 * succeeded. When a directory is configured, saveProtocol writes the response body of a successful
 * POST there as a timestamped file.
 */
package com.telnolia.integrator.components.http;

import com.telnolia.integrator.CompanyInfo;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.integrator.tools.network.ConnectionUtils;
import com.telnolia.integrator.util.IntegratorLog;
import com.telnolia.utils.array.ArrayUtils;
import com.telnolia.utils.io.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.jbi.management.DeploymentException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class HTTPSenderEndpoint extends IntegratorProviderComponent
                             implements HTTPEndpointType
{
	/**
	 * Message properties whose keys start with this prefix are sent as request headers with the
	 * prefix removed.
	 */
	private static final String HEADER_PREFIX = "HTTPHEADER_";
	
    private String queueName;
    private String hostName;
    private transient String httpServiceURL;
    private boolean ssl;
    private boolean decompress;
    private String altHostNames;
    private String altSsls;
    /**
     * Slot 0 holds hostName and alternates follow; sslList runs in parallel, so host i is reached
     * over https only when sslList[i] is true.
     */
    private transient String[] hostNameList;
    private transient boolean[] sslList;

    private String establishment;
    private String code;

    /**
     * Index of the host the next send starts with; it is updated only after a successful send.
     */
    private transient int hostIndex;

    /**
     * Where response bodies are saved; null turns saving off.
     */
    private File directory;

    private String authorization;

    /**
     * Registers the BouncyCastle security provider.
     */
    static
    {
        // Runs once per class loading; if the provider is already installed, addProvider leaves
        // the provider list unchanged.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Validate method, it's necessary to declare this method to override
     * to validate the especific parameters related to the HTTP endPoint  .
     */
    public void validate () throws DeploymentException
    {
        super.validate();

        // Default servlet path appended to each host to form the POST URL.
        if (httpServiceURL == null)
            httpServiceURL = "/servlet/TelnoLiaHTTPChannel";

        if (hostName == null)
            throw new DeploymentException("Property HOSTNAME not informed.");

        // Without a configured queue name, the local host's IP address is used, so that address is
        // what the TelnoLia-queuename header carries.
        if (queueName == null)
        {
            try
            {
                queueName = InetAddress.getLocalHost().getHostAddress();
            }
            catch (UnknownHostException e)
            {
                throw new DeploymentException("Error when getting local host", e);
            }
        }

        // Only existence is checked here; a directory that cannot be written makes saveProtocol
        // log the failure instead.
        if (directory != null)
        {
            if (!directory.exists())
                throw new DeploymentException("'"+directory+"' is not a valid directory or cannot be accessed.");
        }

        // Without alternates, each list gets one slot from hostName and ssl. Example: altHostNames
        // "a;b" with altSsls "true" yields 3 hosts but 2 flags, and the check below rejects the
        // deployment.
        if (hostNameList == null)
            hostNameList = new String[] { hostName };
        if (sslList == null)
            sslList = new boolean[] { ssl };

        // The lengths are compared because host i uses ssl flag i.
        if (hostNameList.length != sslList.length)
            throw new DeploymentException("Host name list length does not match SSL parameter list length ("+hostNameList.length+" vs. "+sslList.length+")");
    }

    /**
     * Sends the message by HTTP POST, trying each configured host in turn
     * until one of them accepts it.
     *
     * @param msg IntegratorMessage
     * @return IntegratorMessage
     * @throws Exception
     */
    protected IntegratorMessage processMessage (IntegratorMessage msg) throws Exception
    {
    	log.info("Sending Message", msg);

    	Exception exception = null;

    	// A local copy rotates through the hosts during this call; the field changes only on
    	// success, so after a total failure the next call starts from the same host.
    	int hostIndex = this.hostIndex;
    	int retry = 0;
    	// Each host is tried at most once per call. Example with 3 hosts and a stored index of 1:
    	// attempts go to hosts 1, 2 and 0, and if host 2 accepts, the stored index becomes 2.
    	while (retry < hostNameList.length)
        {
            try {
                String stURL = (sslList[hostIndex] ? "https://" : "http://") + hostNameList[hostIndex] + httpServiceURL;
                log.debug("URL: " + stURL);
    			
    			// setting time
    			HttpClient httpClient = new HttpClient();
    	        // time out for connection - OK 
    	        httpClient.getHttpConnectionManager().getParams()
    	        								.setConnectionTimeout(60000);
    	        //time out to get the socket
    	        httpClient.getHttpConnectionManager().getParams().setSoTimeout(60000);
    	        PostMethod postMethod = new PostMethod(stURL);
    	        // A new client and method are created for each attempt. The handler retries the
    	        // request up to 3 times on the same host, including requests already sent, before
    	        // this loop moves on.
    	        DefaultHttpMethodRetryHandler dmr = new DefaultHttpMethodRetryHandler(3,true);
    	        // retry behavior
    	        postMethod.getParams().setParameter("http.method.retry-handler", dmr);

                try
                {
                    // setRequestHeader replaces any header of the same name, so each of these is
                    // sent once; null values simply omit the header.
                    if (authorization != null)
                        postMethod.setRequestHeader("TelnoLia-authorization", authorization);
    	            if (queueName != null)
    	            	postMethod.setRequestHeader("TelnoLia-queuename", queueName);
                    if (establishment != null)
                        postMethod.setRequestHeader("TelnoLia-establishment", establishment);
                    if (code != null)
                        postMethod.setRequestHeader("TelnoLia-code", code);
                    
                    // An empty or absent RECEIVED_FILENAME sends no header.
                    String receivedFileName = msg.getProperty("RECEIVED_FILENAME", "");
                    if (!receivedFileName.equals(""))
                        postMethod.setRequestHeader("RECEIVED_FILENAME", receivedFileName);

                    // Anti-caching headers are sent unless the system property
                    // integrator.disablehttpcache is true.
                    if (!Boolean.getBoolean("integrator.disablehttpcache"))
                    {
                        postMethod.setRequestHeader("Cache-Control", "no-store");
                        postMethod.setRequestHeader("Pragma", "no-cache");
                    }

                    postMethod.addRequestHeader("AppName", CompanyInfo.getCompanyNameFromConfig());
                    postMethod.addRequestHeader("AppMsgIdentification", msg.getUniqueID());
                    postMethod.setRequestHeader("Content-type", "text/xml");

                    // Prefixed properties are applied after the fixed headers, so one can replace
                    // them; for example, HTTPHEADER_Content-type overrides text/xml.
                    Set<?> keys = msg.getProperties().keySet();
                    for (Object element : keys)
                    {
                    	String oldKey = (String) element;
                    	if (oldKey.startsWith(HEADER_PREFIX))
                    	{
                    		// Example: key HTTPHEADER_X-Trace becomes header X-Trace carrying that
                    		// property's value.
                    		String key = oldKey.substring(HEADER_PREFIX.length(), oldKey.length());
                        	String value = msg.getProperty(oldKey);
                    		postMethod.setRequestHeader(key, value);
                    	}
                    }
                    
                    // sending
                    if (decompress)
                    {
                        // With decompress on, the message is inflated and read fully into memory
                        // before sending, and RequestBytesSize reports the inflated length rather
                        // than the stored one.
                        InputStream is = ZipUtils.decompress(msg.getMessageAsInputStream());
                        // The size is taken from the fully read decompressed content.
                        byte[] data = IOUtils.toByteArray(is);
                        postMethod.setRequestHeader("RequestBytesSize", String.valueOf(data.length));
                        postMethod.setRequestEntity(new ByteArrayRequestEntity(data));
                    }
                    else
                    {
                        byte[] message = msg.getMessage();
                        postMethod.setRequestHeader("RequestBytesSize", String.valueOf(message.length));
                        ByteArrayRequestEntity bare = new ByteArrayRequestEntity(message);
                        postMethod.setRequestEntity(bare);
                    }
                    // This header and RequestBytesSize are set after the prefixed headers, so
                    // message properties cannot override them.
                    postMethod.setRequestHeader("messageID", msg.getProperty("SOURCE_ID"));

                    // getting the result code
                    byte[] contents = null;
                    ConnectionUtils conUtils = new ConnectionUtils();
                    // Any status outside 200–299 counts as failure. 204/100 is 2 and passes, while
                    // 302/100 is 3 and raises a bare IOException, which the IOException handler
                    // turns into a message with the status code and text.
                    int resultCode = conUtils.executeConnection(httpClient, postMethod, msg);
                    
                    // it is not a success code
                    if ((resultCode/100) != 2)
                        throw new IOException();
                    
                    log.info("Message Sent on HTTP - UID:" + msg.getProperty("SOURCE_ID"), msg);

                    // Read the response body.
                    contents = postMethod.getResponseBody();
                    // Everything after the POST, including reading the response and saving it,
                    // still runs inside the retry handling, so an exception here counts as a
                    // failure of this host.
                    if (directory != null)
                    {
                        log.info("Protocol Received on HTTP", msg);
                        saveProtocol(contents, log, msg);
                    }

                    // Storing the successful index makes the next call start with the host that
                    // last worked.
                    this.hostIndex = hostIndex;
                    return msg;
                }
                catch (UnknownHostException uhe)
                {
                    // Each handler advances the local index before rethrowing, so the outer catch
                    // retries on the next host. The specific java.net handlers come before the
                    // general IOException one so they keep their own messages.
                    hostIndex = (hostIndex + 1)%hostNameList.length;
                    log.info("Message Sent HTTP ERROR - UID:" + msg.getProperty("SOURCE_ID"), msg);
                    throw new Exception("Host not found: " + uhe.getMessage());
                }
                catch (URIException hre)
                {
                    hostIndex = (hostIndex + 1)%hostNameList.length;
                    log.info("Message Sent HTTP ERROR - UID:" + msg.getProperty("SOURCE_ID"), msg);
                    throw new Exception("URI Exception. Reason: " + hre.getMessage()
                                        + " Code: " + hre.getReasonCode());
                }
                catch (java.net.ConnectException ce)
                {
                    hostIndex = (hostIndex + 1)%hostNameList.length;
                    log.info("Message Sent HTTP ERROR - UID:" + msg.getProperty("SOURCE_ID"), msg);
                    throw new ConnectException("Proxy or destination host connection was refused.");
                }
                catch (IOException ie){
        			hostIndex = (hostIndex + 1)%hostNameList.length;
					// The replacement IOException is always thrown from inside this try; only a
					// NullPointerException while reading the status makes the original exception
					// surface instead.
					try{
						log.info("Message Sent HTTP ERROR - UID:" + msg.getProperty("SOURCE_ID"), msg);
						StringBuilder ret = new StringBuilder();
			            ret.append("HTTP Send Error: ");
			            ret.append(postMethod.getStatusCode());
			            ret.append(" - ");
			            ret.append(postMethod.getStatusText());

						throw new IOException(ret.toString());
					}catch (NullPointerException npe) {
						throw ie;
					}
        		}
                finally
                {
                    // Released on success and failure alike, so each attempt frees its connection
                    // before the next host is tried or the method returns.
                    if (postMethod != null)
                        postMethod.releaseConnection();
                }

            }
            catch (Exception e)
            {
            	exception = e;
			    // Failures are logged here for every attempt but the last; the last one reaches
			    // the caller through the rethrow below.
			    if (retry < hostNameList.length-1)
			    {
	                log.error("Error on HTTPSender: " + e.getMessage());
	                log.debug("Stack trace", e);
			    }
			    retry++;
            }
        } // end of while
    	
    	// With at least one host, every path either returns from the loop or records an exception,
    	// so null is returned only when no attempt was made.
    	if (exception == null)
    		return null;
    	else
    		throw exception;
    }

    /**
     * This method saved the protocol in an especific file.
     *
     * @param msg Msg as array of byte[]
     * @param log Log to track the execution
     * @param imsg Message as IntegratorMessage to track the execution
     * @throws Exception
     */
    public void saveProtocol (byte[] msg, IntegratorLog log,
                              IntegratorMessage imsg)
        throws Exception
    {

        // File names have millisecond resolution; two saves in the same millisecond open the same
        // path, and FileOutputStream overwrites it.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-HHmmss#SSS");
        String fName = sdf.format(new Date())+".msg";
        String file = new File(this.directory, fName).getAbsolutePath();
        FileOutputStream fos = null;
        InputStream inputStream = null;
        try
        {
            fos = new FileOutputStream(file);
            fos.write(msg);
            fos.flush();
            log.info("Protocol saved on "+file, imsg);
						
        }catch (IOException e){
            // Write failures are only logged, so a failed save does not turn a successful send
            // into a failure; other exceptions still propagate.
            log.info("Protocol NOT saved on "+file, imsg);
            log.info(e.getMessage(), imsg);
        }
        finally
        {
            // closeQuietly ignores null and close errors, so cleanup is the same whether or not
            // the stream was opened.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fos);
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
        // Keeps slot 0 in step when alternates were parsed first, so setter order does not matter.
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

    public String getHTTPServiceURL() {
        return httpServiceURL;
    }

    public void setHTTPServiceURL(String service) {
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
		// Same as setHostName, for the parallel SSL list.
		if (sslList != null)
		    sslList[0] = ssl;
	}

	public File getDirectory() {
		return directory;
	}
	public void setDirectory(File dir) {

		this.directory = dir;
	}
	
    /**
     * @param altHostNames the Alternative Host Names, separated by ';'
     */
    public void setAltHostNames(String altHostNames) {
        this.altHostNames = altHostNames;
        
        // One trailing ';' is dropped before splitting. Example: "a;b;" becomes "a;b", giving
        // [hostName, a, b].
        if (this.altHostNames.endsWith(";"))
            this.altHostNames = this.altHostNames.substring(0, this.altHostNames.length()-1);
        String[] arr = ArrayUtils.filterEmptyStrings(this.altHostNames.split(";"));
        this.hostNameList = new String[arr.length + 1];
        // Slot 0 takes hostName as currently set; setHostName fills it in if it is set later.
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
        // Flags are built like host names, with slot 0 from ssl. Boolean.parseBoolean treats
        // anything but "true" in any case as false, so "true;yes" gives [ssl, true, false].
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
	 * Returns false always
	 *
	 * @see com.telnolia.integrator.components.http.HTTPEndpointType#isReceiver()
	 */
	public boolean isReceiver() {
		return false;
	}

	/**
	 * Returns true always
	 *
	 * @see com.telnolia.integrator.components.http.HTTPEndpointType#isSender()
	 */
	public boolean isSender() {
		return true;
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
	 * Indicate if a compressed file should be decompressed
	 * 
	 * @return boolean
	 */
	public boolean isDecompress() 
	{
		return this.decompress;
	}
	/**
	 * Indicate if a compressed file should be decompressed
	 * 
	 * @param decompress true for decompressing before sending, false otherwise
	 */
	public void setDecompress(boolean decompress) 
	{
		this.decompress = decompress;
	}	
}
