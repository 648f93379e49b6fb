/*
 * Acts as the HTTP channel's receiving provider: it marks itself as having a destination on start,
 * then passes each message through after tagging it with the configured ONERROR value. When
 * authentication is required, it rejects any message that lacks an HTTP_LOGIN property other than
 * NOK.
 */
package com.telnolia.integrator.components.http;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorProviderComponent;
import com.telnolia.integrator.soap.exception.AuthenticationException;

public class HTTPChannelReceiverEndpoint extends IntegratorProviderComponent
                                      implements HTTPEndpointType
{
    private static final long serialVersionUID = 1L;
    private String existOnError;
    private boolean enabled;
    private boolean authenticationRequired;

    public void start () throws Exception
    {
        // Set before super.start() so the base start already sees this endpoint as having a
        // destination.
        hasDestination = true;
        super.start();
    }

    protected IntegratorMessage processMessage (IntegratorMessage msg) throws Exception
    {
        log.info("Processing on HTTPChannelReceiver...");
        // A null or empty value leaves any ONERROR property already on the message untouched.
        if (existOnError != null && !existOnError.equals(""))
            msg.setProperty("ONERROR", existOnError);

        // A missing HTTP_LOGIN reads as NOK, so it fails like an explicit NOK; ONERROR has already
        // been set on the message by then.
        if (isAuthenticationRequired() && msg.getProperty("HTTP_LOGIN", "NOK").equals("NOK")) {
            // if authentication required but authentication did not pass
            throw new AuthenticationException("Authentication failed. Check establishment ID and authorization code (password).");
        }
        return msg;
    }

    public String getExistOnError ()
    {
        return existOnError;
    }

    public void setExistOnError (String existOnError)
    {
        this.existOnError = existOnError;
    }

    /**
     * @return boolean
     */
    public boolean isEnabled ()
    {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled (boolean enabled)
    {
        this.enabled = enabled;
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
	
	public boolean isAuthenticationRequired() {
		return authenticationRequired;
	}

	public void setAuthenticationRequired(boolean b) {
		authenticationRequired = b;
	}
}
