/*
 * Runs a Command on an input map and, when anything throws, records the failure before rethrowing
 * it as a MessagingException. Before the command runs, the "in" message is converted to an
 * IntegratorMessage and back. On error, a non-empty ONERROR property leads to an error message
 * being built, persisted and sent to that target; otherwise the converted message is persisted
 * directly.
 */
package com.telnolia.integrator.util;

import com.telnolia.integrator.DBPersistence;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.OnErrorMessage;
import com.telnolia.integrator.SenderIntegratorMessageToServiceBean;
import com.telnolia.integrator.core.IntegratorMarshaller;

import java.util.Hashtable;
import java.util.Map;

import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Helper to execute an Command.
 */
public final class TransformExecutor
{

	private TransformExecutor()
	{
	}

	private static com.telnolia.integrator.util.IntegratorLog log = new IntegratorLog(TransformExecutor.class);

	/**
	 * Run the Command with some Inputs and verify if an error occur generate
	 * an Error Message.
	 * @param cmd Command
	 * @param input Map with the service name and the input message
	 * @throws MessagingException if an error ocours
	 * @throws NamingException if an error ocours
	 * @return Boolean
	 */
	public static boolean runCommand(Command cmd, Map<String, Object> input) throws MessagingException, NamingException
	{
		// JNDI context built with the Spring xbean factory and used only on the error path.
		Hashtable<Object, Object> env = new Hashtable<Object, Object>();
		env.put("java.naming.factory.initial", "org.apache.xbean.spring.jndi.SpringInitialContextFactory");
		InitialContext initCtx = new InitialContext(env);
		
		String componentName = (String) input.get("SERVICE");
		IntegratorMessage msg = new IntegratorMessage();
		// msgIn and msgConv are the same object taken from "in", so the conversion below writes
		// back into the caller's message. The input must hold a NormalizedMessage there, or
		// reading SOURCE_ID fails before the try.
		NormalizedMessage msgIn = (NormalizedMessage) input.get("in");
		NormalizedMessage msgConv = (NormalizedMessage) input.get("in");
		String sourceID = (String) msgIn.getProperty("SOURCE_ID");
		// A missing SERVICE is logged and replaced by a marker text, so the error path still has a
		// component name.
		if (componentName == null)
		{
			Exception exc = new Exception(" *** Component name not informed *** ");
			log.error(exc.getMessage(), exc);
			componentName = " *** Component name not informed *** ";
		}

		try
		{
			IntegratorMarshaller.toIntegratorMessage(msgIn, msg);
			IntegratorMarshaller.toNMS(msg, msgConv);
			return cmd.execute(input);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			
			// Failures while recording the error are only logged, so the original exception is
			// still the one rethrown.
			try
			{
				msgConv.setProperty("SERVICE", componentName);
				
				if(msgConv.getProperty("ONERROR") != null && !msgConv.getProperty("ONERROR").equals(""))
				{
					IntegratorMessage integratorMsg = new IntegratorMessage();
					IntegratorMarshaller.toIntegratorMessage(msgConv, integratorMsg);
					String diagramName = integratorMsg.getProperty("RECEIVER");
					OnErrorMessage errorMessage = new OnErrorMessage(diagramName, componentName, integratorMsg.getMessage(), e, sourceID);
					integratorMsg.setProperty("SERVICE", componentName);
					integratorMsg.setMessage(errorMessage.toMessage());
					
					DBPersistence persistence = (DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");
					DBPersistence.getInstance().createErrorMessage(integratorMsg);
					integratorMsg.setProperty("SOURCE_ID", Long.toString(integratorMsg.getSourceID()));
					SenderIntegratorMessageToServiceBean.getInstance().sendMessage(integratorMsg, integratorMsg.getProperty("ONERROR"), true);
				}
				else
				{
					DBPersistence persistence = (DBPersistence) initCtx.lookup("java:comp/env/jdbc/DBPersistence");
					DBPersistence.getInstance().createErrorMessage(msg);
				}
			}
			catch (Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
			// Every failure of the conversion or the command ends here as a MessagingException
			// wrapping the original.
			throw new MessagingException("Could not parse message", e);
		}
	}
}
