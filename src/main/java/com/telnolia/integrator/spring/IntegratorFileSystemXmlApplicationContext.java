/*
 * Loads Spring configuration from the file system through xbean and transforms each resource whose
 * path contains "integrator" with an XSLT stylesheet before Spring reads it. The input is the
 * stream of the resource that super resolved. The stylesheet is picked by the system property
 * transform.template.type, and the output bytes become a ByteArrayResource. The first Transformer
 * is cached in trans and reused afterwards. Stylesheet includes go through resolve, which loads
 * them from the converter folder on the context classpath.
 */
package com.telnolia.integrator.spring;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xbean.spring.context.FileSystemXmlApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.xml.sax.InputSource;

/**
 * IntegratorFileSystemXmlApplicationContext.
 */
public class IntegratorFileSystemXmlApplicationContext extends
	FileSystemXmlApplicationContext implements URIResolver {

	/** Log. */
	private static final IntegratorLog LOG = new IntegratorLog(
		IntegratorFileSystemXmlApplicationContext.class);

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 *            - Configuration
	 */
	public IntegratorFileSystemXmlApplicationContext(final String configuration) {
		super(configuration);
	}

	/**
	 * Constructor.
	 * 
	 * @param configurations
	 *            - Configurations
	 */
	public IntegratorFileSystemXmlApplicationContext(
		final String[] configurations) {
		super(configurations);
	}

	/**
	 * Constructor.
	 * 
	 * @param configurations
	 *            - Configurations
	 * @param applicationContext
	 *            - AppCtx
	 */
	public IntegratorFileSystemXmlApplicationContext(
		final String[] configurations, final ApplicationContext applicationContext) {
		super(configurations, applicationContext);
	}

	/** Transform. */
	private transient Transformer trans;

	/**
	 * Get Resource by path.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected Resource getResourceByPath(final String path) {

		// The resource super resolves is both the default return value and, when transformed, the
		// source of the XML input.
		Resource orig = super.getResourceByPath(path);

		if (path.indexOf("integrator") > -1) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Transforming resource " + path);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {

				StreamSource ss = null;

				// There is no default here. An unset property and any unlisted name both select
				// convert3.xsl. Names match case-insensitively, so "sm2" picks convertSM2.xsl.
				String type = System.getProperty("transform.template.type");
				if (type == null) {
					ss = new StreamSource(Thread.currentThread()
						.getContextClassLoader().getResourceAsStream(
							"com/telnolia/integrator/resources/converter/convert3.xsl"));
				} else if (type.equalsIgnoreCase("EIP")) {
					ss = new StreamSource(Thread.currentThread()
						.getContextClassLoader().getResourceAsStream(
							"com/telnolia/integrator/resources/converter/convert50.xsl"));

				} else if (type.equalsIgnoreCase("SM")) {
					ss = new StreamSource(Thread.currentThread()
						.getContextClassLoader().getResourceAsStream(
							"com/telnolia/integrator/resources/converter/convertSM.xsl"));

				} else if (type.equalsIgnoreCase("JBI")) {
					ss = new StreamSource(Thread.currentThread()
						.getContextClassLoader().getResourceAsStream(
							"com/telnolia/integrator/resources/converter/convertJBI.xsl"));

				} else if (type.equalsIgnoreCase("TEST-JBI")) {
					ss = new StreamSource(
						Thread
							.currentThread()
							.getContextClassLoader()
							.getResourceAsStream(
								"com/telnolia/integrator/resources/converter/convertTestJBI.xsl"));

				} else if (type.equalsIgnoreCase("SM2")) {
					ss = new StreamSource(Thread.currentThread()
						.getContextClassLoader().getResourceAsStream(
							"com/telnolia/integrator/resources/converter/convertSM2.xsl"));

				} else {
					ss = new StreamSource(Thread.currentThread()
						.getContextClassLoader().getResourceAsStream(
							"com/telnolia/integrator/resources/converter/convert3.xsl"));
				}

				StreamSource source = new StreamSource(orig
					.getInputStream());
				baos = new ByteArrayOutputStream();
				// Built from ss only once. Later resources reuse the first stylesheet even if ss
				// now points to another one.
				if (trans == null) {
					TransformerFactory tf = TransformerFactory.newInstance();
					tf.setURIResolver(this);
					trans = tf.newTransformer(ss);
				}
				// Setting the resolver on the transformer lets document() calls made during
				// transformation load through resolve as well.
				trans.setURIResolver(this);
				trans.transform(source, new StreamResult(baos));
				if (LOG.isDebugEnabled()) {
					LOG.debug("Resulting XML: " + baos);
				}
				orig = new ByteArrayResource(baos.toByteArray());

			} catch (Exception e) {
				if (LOG.isErrorEnabled()) {
					LOG.fatal("Error while transforming resource " + path, e);
				}
				// Any failure in opening, compiling or transforming is logged at fatal level and
				// gives null instead of a resource.
				return null;
			} finally {
				try {
					baos.close();
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
				}
			}
		}
		return orig;
	}

	/**
	 * Resolve.
	 * 
	 * {@inheritDoc}
	 */
	public Source resolve(final String href, final String base)
		throws TransformerException {

		// base is ignored. For example, href "common.xsl" loads
		// com/telnolia/integrator/resources/converter/common.xsl from the context class loader.
		InputStream inputStream = Thread.currentThread()
			.getContextClassLoader().getResourceAsStream(
				"com/telnolia/integrator/resources/converter/" + href);
		SAXSource saxSource = null;
		try {

			if (inputStream != null) {
				saxSource = new SAXSource(new InputSource(
					inputStream));
				return saxSource;
			} else {
				// Unlike the classpath variant, a missing file is reported here as a
				// TransformerException carrying the href.
				throw new TransformerException("File not found: " + href);
			}

		} finally {
			try {
				// When a SAXSource is returned, its stream is left open for the transformer to
				// read.
				if (inputStream != null && saxSource == null) {
					inputStream.close();
				}
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		
	}
}
