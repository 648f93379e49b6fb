package com.telnolia.integrator;

import java.util.Properties;

/**
 * Generical transformer.
 * 
 */
public abstract class AbstractTransformer {
	/**
	 * executes the tranformer.
	 * 
	 * @param data
	 *            data to be tranformed
	 * @param addProperties
	 *            parameters associated to the transformation
	 * @param systemProperties
	 *            Integrator system parameters
	 * @param fileExtension
	 *            extension associated to the transformation file
	 * @return the transformed message.
	 * @throws Exception
	 *             thrown if an internal error is detected.
	 */
	public abstract byte[] transform(byte[] data, Properties addProperties,
			Properties systemProperties, String fileExtension) throws Exception;
}
