/*
 * Drops empty messages: both entry points return null for a message without content and return the
 * input unchanged otherwise.
 */
package com.telnolia.integrator.util;

import com.telnolia.integrator.AbstractTransformer;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.Sender;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A zero length filter removes zero length messages, i.e, messages that doesn't contains content.
 */
public class ZeroLengthFilter extends AbstractTransformer implements Sender
{
	private static final Log LOG = LogFactory.getLog(ZeroLengthFilter.class);

	/**
	 * Takes no settings; any properties passed are ignored.
	 */
	@Override
	public void setProperties(Properties properties) throws Exception { 
	}
	
	@Override
	public IntegratorMessage sendMessage(IntegratorMessage msg) throws Exception
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Message Size: " + msg.getMessageSize());
		}
			
		// A null return tells the caller that the message was removed.
		return ( msg.getMessageSize() == 0 ) ? null : msg;
	}

	@Override
	public byte[] transform(byte[] msg, Properties localprops, Properties msgProperties, String script) throws Exception
	{
		// A null array counts as length 0, so it is filtered like an empty one.
		int len = msg == null ? 0 : msg.length;
		
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Message Size: " + len);
		}
		
		return (len == 0) ? null : msg;
		
	}
}
