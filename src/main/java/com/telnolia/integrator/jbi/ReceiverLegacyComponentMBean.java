package com.telnolia.integrator.jbi;

/**
 * This is the management view of a receiver, registered by ReceiverLegacyComponent.start as
 * "Integrator:type=Receiver,name=" plus the service name. getLastReceivedTime returns elapsed
 * seconds, while setLastReceivedTime takes an absolute millisecond time.
 */
public interface ReceiverLegacyComponentMBean {

	/**
	 * @return seconds since the last received message
	 */
	public long getLastReceivedTime();

	/**
	 * @return error interval in milliseconds
	 */
	public long getErrorInterval();

	/**
	 * @param lastReceivedTime Last Element Date
	 */
	public void setLastReceivedTime(long lastReceivedTime);

	/**
	 * @param errorInterval error interval to set for receiver
	 */
	public void setErrorInterval(long errorInterval);

	/**
	 * @return retries allowed for this receiver
	 */
	public int getRetry();

	/**
	 * @param retries retries to set for this receiver
	 */
	public void setRetry(int retries);

	/**
	 * @return poll interval in milliseconds
	 */
	public long getInterval();

	/**
	 * @param periodInterval poll interval to set for this receiver
	 */
	public void setInterval(long periodInterval);

	/**
	 * @return the countIn
	 */
	public long getCountIn();

	/**
	 * @param countIn the countIn to set
	 */
	public void setCountIn(long countIn);

	/**
	 * @return the countOut
	 */
	public long getCountOut();

	/**
	 * @param countOut the countOut to set
	 */
	public void setCountOut(long countOut);
}
