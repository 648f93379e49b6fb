/*
 * Starts an xbean Spring context from the classpath file httpserver.xml, logs how many bean
 * definitions it holds, and then keeps the main thread alive.
 */
package com.telnolia.integrator.persistence;

import com.telnolia.integrator.util.IntegratorLog;

import org.apache.xbean.spring.context.ClassPathXmlApplicationContext;
import org.springframework.context.ApplicationContext;

/**
 * TestSpring
 */
public final class TestSpring {

	/** Constructor. */
	private TestSpring() {

	}

	private static IntegratorLog log = new IntegratorLog(TestSpring.class);

	/**
	 * Main
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String args[]) throws Exception {
		ApplicationContext appCtx = new ClassPathXmlApplicationContext("httpserver.xml");
		
		log.info("COUNT: " + appCtx.getBeanDefinitionCount());
		
		// 50,000,000 ms is about 13.9 hours, so the context's beans can run that long before main
		// returns.
		Thread.sleep(50000000);
	}
}
