package com.telnolia.integrator.util;

/**
 * Integrator Custom Log Interface.
 */
public interface LogInterface
{

	/**
	 * The high-level information message log.
	 * @param msg String
	 */
	public void info(String msg);

	/**
	 * The high-level information message log, with Throwable
	 * @param msg String
	 * @param t Throwable
	 */
	public void info(String msg, Throwable t);
	
	/**
	 * The high-level fatal message log.
	 * @param msg String
	 */
	public void fatal(String msg);

	/**
	 * The high-level fatal message log, with Throwable
	 * @param msg String
	 * @param t Throwable
	 */
	public void fatal(String msg, Throwable t);
	
	/**
	 * The lowest-level message log.
	 * @param msg String
	 */
	public void debug(String msg);

	/**
	 * The lowest-level message log, with Throwable 
	 * @param msg String
	 * @param t Throwable
	 */
	public void debug(String msg, Throwable t);

	/**
	 * The error message log.
	 * @param msg String
	 */
	public void error(String msg);
	
	/**
	 * The error message log, with Throwable
	 * @param msg String
	 * @param t Throwable
	 */
	public void error(String msg, Throwable t);

	/**
	 * The warning message log.
	 * @param msg String
	 */
	public void warn(String msg);

	/**
	 * The warning message log, with Throwable
	 * @param msg String
	 * @param t Throwable
	 */
	public void warn(String msg, Throwable t);
	
	/**
	 * The trace message log.
	 * @param msg Object
	 */
	public void trace(Object msg);

	/**
	 * The trace message log, with Throwable
	 * @param msg Object
	 * @param t Throwable
	 */
	public void trace(Object msg, Throwable t);
	
	/**
	 * The trace message log.
	 * @param msg String
	 */
	public void trace(String msg);

	/**
	 * The trace message log, with Throwable
	 * @param msg String
	 * @param t Throwable
	 */
	public void trace(String msg, Throwable t);

}
