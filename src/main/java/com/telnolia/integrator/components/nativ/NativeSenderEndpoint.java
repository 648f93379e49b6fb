/*
 * Sends an integrator message to a remote host as an HTTPS POST and returns the same message once
 * the host answers with status 200. validate requires url and queueName before deployment.
 * processMessage first passes the message through IntegratorUtil.zipMessage. It then builds the
 * request: fixed timeouts and retry policy, optional no-cache headers, identity headers, one
 * header for each HTTPHEADER_-prefixed property, and the message bytes as the body.
 * ConnectionUtils runs the request, and each failure is turned into an exception with readable
 * text.
 */
package com.telnolia.integrator.components.nativ;

import com.telnolia.integrator.CompanyInfo;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.IntegratorUtil;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.integrator.tools.network.ConnectionUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.jbi.management.DeploymentException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class NativeSenderEndpoint extends IntegratorProviderComponent implements NativeEndpointType {

	private transient String url;
	
	private String queueName;
	
	/**
	 * Rejects deployment when url or queueName is unset, before the superclass checks run.
	 */
	@Override
	public void validate() throws DeploymentException {
		log.debug(" VALIDATE JBI NATIVE SENDER COMPONENT....  ");
		if(this.url == null) {
			throw new DeploymentException("Property URL not informed.");
		}
		if (this.queueName == null) {
            throw new DeploymentException("Property queueName not informed.");
        }		
		super.validate();
	}
	
	public String getURL() {
		return url;
	}
	
	public void setURL(String url) {
		this.url = url;
	}

	public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

	protected IntegratorMessage processMessage(IntegratorMessage msg) throws Exception {
		log.info(" PROCESS JBI NATIVE SENDER COMPONENT... ", msg);
		PostMethod post = null;		
		try {
			// The body is passed through IntegratorUtil.zipMessage before its bytes are read, so
			// both the request body and the RequestBytesSize header reflect the result of that
			// step.
			IntegratorUtil.zipMessage(msg);
			byte[] message = msg.getMessage();
			String stURL = "https://"+ url + "/nativeIntegrator";
			HttpClient client = new HttpClient();			
			// Connect and read timeouts are both 60000 ms, set on the connection manager of this
			// per-call client.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(60000);
			client.getHttpConnectionManager().getParams().setSoTimeout(60000);	
			post = new PostMethod(stURL);
			// Retries a failed request up to 3 times, including requests that were already sent.
			DefaultHttpMethodRetryHandler dmr = new DefaultHttpMethodRetryHandler(3, true); 
			post.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, dmr);
			if(this.queueName != null) {
			    post.setRequestHeader("TelnoLia-queuename", this.queueName);
			}
			// Boolean.getBoolean reads a system property, so the no-cache headers are left out
			// only when integrator.disablehttpcache is "true".
			if(!Boolean.getBoolean("integrator.disablehttpcache")){
				post.setRequestHeader("Cache-Control", "no-store");
				post.setRequestHeader("Pragma", "no-cache");
			}
			
			post.addRequestHeader("AppName", CompanyInfo.getCompanyNameFromConfig());
			post.addRequestHeader("AppMsgIdentification", msg.getUniqueID());
			post.setRequestHeader("Content-type", "text/xml");
			// properties prefixed with HTTPHEADER_ are sent as request headers
			for (Object element : msg.getProperties().keySet()) {
			    String oldKey = (String) element;
			    if (oldKey.startsWith("HTTPHEADER_")) {
			        // The prefix is stripped, e.g. property HTTPHEADER_X-Route=a becomes header
			        // X-Route: a. Because setRequestHeader replaces same-named headers, such a
			        // property can override Content-type or the cache headers set above, but not
			        // RequestBytesSize or messageID, which are set afterwards.
			        String key = oldKey.substring("HTTPHEADER_".length(), oldKey.length());
			        String value = msg.getProperty(oldKey);
			        post.setRequestHeader(key, value);
			    }
            }
			post.setRequestHeader("RequestBytesSize", String.valueOf(message.length));
			ByteArrayRequestEntity bare = new ByteArrayRequestEntity(message);
			post.setRequestEntity(bare);
			post.setRequestHeader("messageID", msg.getProperty("SOURCE_ID"));
			
			ConnectionUtils conUtils = new ConnectionUtils();
			// Only status 200 counts as success; the message object is returned unchanged.
			int httpStatus = conUtils.executeConnection(client, post, msg);
			if (httpStatus == 200) {				
				log.info("Message Sent on Native - UID:" + msg.getProperty("SOURCE_ID"), msg);
				return msg;
			} else {		
				// Any other status raises a bare IOException, which the IOException handler below
				// rethrows with the status, e.g. "Native Send Error: 503 - Service Unavailable".
				throw new IOException();
			}	
		} catch (UnknownHostException uhe) {
			log.info("Message Sent Native ERROR - UID:" + msg.getProperty("SOURCE_ID"), msg);
			throw new Exception("Host not found: "+ uhe.getMessage());			
		} catch (URIException hre) {
			log.info("Message Sent Native ERROR - UID:" + msg.getProperty("SOURCE_ID"), msg);
			throw new Exception("URI Exception. Reason: "+hre.getReason() +" Code: " + hre.getReasonCode() );
		} catch (ConnectException ce) {
			log.info("Message Sent Native ERROR - UID:" + msg.getProperty("SOURCE_ID"), msg);
			throw new java.net.ConnectException("Proxy or destination host connection was refused.");
		} catch (IOException ie) {
			// If the IOException happened before the POST was created, for example during the zip
			// step, post is null. The status lookup then throws NullPointerException and the
			// original exception is rethrown instead.
			try {
				log.info("Message Sent Native ERROR - UID:" + msg.getProperty("SOURCE_ID"), msg);
				throw new IOException("Native Send Error: " + post.getStatusCode() + " - " + post.getStatusText());
			} catch(NullPointerException npe) {
				throw ie;
			}
		} finally {
			// Runs on both success and failure so the connection is released back to the client's
			// manager; post is null only when the failure came before it was created.
			if (post != null){
				post.getResponseBodyAsStream();
				post.releaseConnection();
			}	
		}    
	}

	@Override
	public boolean isReceiver() {
		return false;
	}

	@Override
	public boolean isSender() {
		return true;
	}
}
