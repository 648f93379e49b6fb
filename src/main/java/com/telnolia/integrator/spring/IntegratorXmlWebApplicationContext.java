/*
 * Looks up each configuration resource through the parent context and, for paths containing
 * "integrator", runs the parent's stream through XSLT to produce an in-memory ByteArrayResource.
 * The stylesheet comes from the context classpath, chosen by the transform.template.type system
 * property. It is compiled into the shared trans field on the first matching path, and every later
 * matching path in the same context reuses it. Stylesheet imports and includes are served by
 * resolve, which the factory and the transformer both use as their URIResolver.
 */
package com.telnolia.integrator.spring;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xbean.spring.context.XmlWebApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.xml.sax.InputSource;

/**
 * Rewrites web configuration files whose path contains "integrator" through an XSLT stylesheet
 * chosen by transform.template.type. This happens before bean definitions are read.
 */
public class IntegratorXmlWebApplicationContext extends XmlWebApplicationContext
implements URIResolver {

	private static IntegratorLog log = new IntegratorLog(IntegratorXmlWebApplicationContext.class);
	
	public IntegratorXmlWebApplicationContext() {
		super();
	}
	
	public IntegratorXmlWebApplicationContext(List<Object> preProcessors) {
		super(preProcessors);
	}

	/**
	 * Null until the first matching path is transformed, then reused for every later one. Being
	 * transient, it is skipped by Java serialization.
	 */
	private transient Transformer trans;
	
    @Override
	protected Resource getResourceByPath(String path) {
    	// Called before the path check because, for matching paths, this resource's stream is the
    	// input to the transform.
    	Resource orig = super.getResourceByPath(path);
    	// Other paths return the parent's resource unchanged.
    	if(path.indexOf("integrator") > -1) {
    		if(log.isDebugEnabled()) log.debug("Transforming resource "+path);
	        // Created before the try so the finally block always has a stream to close, even when
	        // an exception comes before the reassignment below.
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        try {
	        	
	        	StreamSource ss = null;
	        	
                // An unset or unrecognised value selects convert3.xsl. Matching ignores case.
                String type = System.getProperty("transform.template.type");
                // Example: a property value of "sm" matches "SM" and selects convertSM.xsl, while
                // "JBI-SM" matches no branch and falls to convert3.xsl.
                if(type == null) {
	        		ss = new StreamSource(Thread.currentThread()
	                		.getContextClassLoader().getResourceAsStream("com/telnolia/integrator/resources/converter/convert3.xsl"));
                } else if(type.equalsIgnoreCase("EIP")) {
	        		ss = new StreamSource(Thread.currentThread()
	                		.getContextClassLoader().getResourceAsStream("com/telnolia/integrator/resources/converter/convert50.xsl"));
                	
                } else if(type.equalsIgnoreCase("SM")) {
	        		ss = new StreamSource(Thread.currentThread()
	                		.getContextClassLoader().getResourceAsStream("com/telnolia/integrator/resources/converter/convertSM.xsl"));
                	
                } else if(type.equalsIgnoreCase("JBI")) {
	        		ss = new StreamSource(Thread.currentThread()
	                		.getContextClassLoader().getResourceAsStream("com/telnolia/integrator/resources/converter/convertJBI.xsl"));
                	
                } else if(type.equalsIgnoreCase("TEST-JBI")) {
	        		ss = new StreamSource(Thread.currentThread()
	                		.getContextClassLoader().getResourceAsStream("com/telnolia/integrator/resources/converter/convertTestJBI.xsl"));
                	
                } else if(type.equalsIgnoreCase("SM2")) {
	        		ss = new StreamSource(Thread.currentThread()
	                		.getContextClassLoader().getResourceAsStream("com/telnolia/integrator/resources/converter/convertSM2.xsl"));
                	
                } else {
	        		ss = new StreamSource(Thread.currentThread()
	                		.getContextClassLoader().getResourceAsStream("com/telnolia/integrator/resources/converter/convert3.xsl"));
                }
                
	        	
	            // If the parent resource cannot be opened, getInputStream throws and the catch
	            // below turns this into a null result.
	            StreamSource source = new StreamSource(orig.getInputStream());
	            baos = new ByteArrayOutputStream();
                // The stylesheet is compiled once from the first choice and reused afterwards, so
                // later property changes have no effect here.
                if(trans == null) {
		            TransformerFactory tf = TransformerFactory.newInstance();
		            tf.setURIResolver(this);
		            // The factory's resolver serves xsl:import and xsl:include while compiling.
		            // The transformer's resolver, set just below, serves lookups made while
		            // transforming.
		            trans = tf.newTransformer(ss);
                }
                // Imports and includes resolve against the classpath converter folder through
                // resolve().
                trans.setURIResolver(this);
                trans.transform(source, new StreamResult(baos));
                if(log.isDebugEnabled()) log.debug("Resulting XML: "+baos);
                // The whole transformed document is held in memory, and the original resource is
                // replaced by it.
                orig = new ByteArrayResource(baos.toByteArray());
	        } catch (Exception e) {
	        	if (log.isErrorEnabled()) {
					// Logged at fatal level, though the guard checks whether error level is
					// enabled.
					log.fatal("Error while transforming resource " + path, e);
				}
	        	// On any failure, null is returned instead of the original resource.
	        	return null;
	        } finally {
		        try {
					// ByteArrayOutputStream.close has no effect, so the bytes already copied into
					// the resource stay valid.
					baos.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
	        }
    	}
		return orig;
    }	

	/**
	 * href is resolved under com/telnolia/integrator/resources/converter on the context classpath,
	 * and base is ignored.
	 */
	public Source resolve(String href, String base) throws TransformerException {
	   	// getResourceAsStream returns null when no such entry exists, which leads to the exception
	   	// below.
	   	InputStream inputStream = 
	   		Thread.currentThread().getContextClassLoader().getResourceAsStream("com/telnolia/integrator/resources/converter/"+href);
		try {

			if (inputStream != null) 
			{
				SAXSource saxSource = new SAXSource(new InputSource(inputStream));
				// Clearing the local hands ownership of the stream to the SAXSource, so the
				// finally block does not close it before the transformer reads it.
				inputStream = null;
				return saxSource;
			}
			else 
			{
				// A missing stylesheet raises TransformerException, which aborts the
				// transformation.
				throw new TransformerException("File not found: " + href);
			}

		}
		finally 
		{
			try {
				// The stream is still non-null here only if building the SAXSource threw before it
				// was handed off.
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
		}
	}
}
