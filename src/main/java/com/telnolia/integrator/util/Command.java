package com.telnolia.integrator.util;

import java.util.Map;

/**
 * A unit of work that TransformExecutor runs for a component: the map holds the exchange ("me"),
 * the input and output messages ("in", "out") and the component name ("SERVICE").
 */
public interface Command
{

	/**
	 * Runs the command.
	 * @param map the exchange, the messages and the component name
	 * @return true when an output message was produced
	 * @throws Exception on any failure
	 */
	public boolean execute(Map<String, Object> map) throws Exception;
}
