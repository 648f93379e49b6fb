/*
 * Sets identification properties on an integration message by running a MessageIdentifier over the
 * message body, with one .std definition file per property. Each configured field holds a base
 * name that mountFileName resolves to a file; validate checks these names at deployment, and
 * processMessage resolves them again for each message. Results are set on the incoming message and
 * on its source message, which is then saved through dbPers.
 */
package com.telnolia.integrator.components.docidentifier;

import com.telnolia.integrator.MessageIdentifier;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jbi.management.DeploymentException;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

/**
 * Doc Identifier Endpoint
 * 
 * 
 */
public class IdentifierDocEndpoint extends IntegratorProviderComponent implements IdentifierDocEndpointType {
	private String fromDoc;
	private String toDoc;
	private String nrDoc;
	private String typeDoc;
	private String groupType;
	private Boolean billing;
	private final transient MessageIdentifier msgId = new MessageIdentifier();

	@Override
	public void validate() throws DeploymentException {
		super.validate();
		// Null or empty names are skipped, so a property without a definition file is never
		// identified.
		assertFileExists(fromDoc);
		assertFileExists(toDoc);
		assertFileExists(nrDoc);
		assertFileExists(typeDoc);
		assertFileExists(groupType);
	}

	private static void assertFileExists(final String fileName)
			throws DeploymentException {
		// mountFileName already throws when no file is found, so the exists check below only runs
		// on a resolved path.
		final String fixedFileName = fileName == null ? null : fileName.replace('\\', '/');
		if (fixedFileName != null && !fixedFileName.equals("")) {
			final String name = mountFileName(fixedFileName);
			final FileSystemResource fileSysRes = new FileSystemResource(name);
			if (!fileSysRes.exists()) {
				throw new DeploymentException("Arquivo '" + name
						+ "' não encontrado!");
			}
		}
	}

	private static String mountFileName(final String name)
			throws DeploymentException {
		// Tries <integrator.conf.dir>/name.std, then name.std relative to the working directory,
		// then name.std on the classpath. If the system property is unset, File ignores the null
		// parent, so the first try equals the second. A classpath entry that is not a plain file
		// makes getFile throw, and that error is rethrown as a DeploymentException.
		File file = new File(System.getProperty("integrator.conf.dir"), name
				+ ".std");
		if (!file.exists()) {
			file = new File(name + ".std");
			final FileSystemResource fileResource = new FileSystemResource(file);
			if (!fileResource.exists()) {
				final ClassPathResource classPathResource = new ClassPathResource(
						name + ".std");
				if (!classPathResource.exists()) {
					throw new DeploymentException("File " + name
							+ ".std not found !");
				}
				try {
					file = classPathResource.getFile();
				} catch (final IOException e) {
					throw new DeploymentException(e);
				}
			}
		}
		return file.getAbsolutePath();
	}

	@Override
	protected IntegratorMessage processMessage(final IntegratorMessage imsg)
			throws Exception {
		log.info("", imsg);
		log.info("DOC IDT processMessage", imsg);
		log.info("", imsg);
		// recovery is the message that gets updated and saved; imsg itself is returned.
		final IntegratorMessage recovery = IntegratorMessage
				.getSourceMessage(imsg);

		logMessageProperties(imsg);

		final String fromPartner = identify(fromDoc, "FROM_PARTNER", imsg);
		final String toPartner = identify(toDoc, "TO_PARTNER", imsg);
		final String nrDoc = identify(this.nrDoc, "NR_DOC", imsg);
		final String typeDoc = identify(this.typeDoc, "TYPE_DOC", imsg);
		final String propGroup = identify(groupType, "GROUP", imsg);

		recovery.setFromPartner(fromPartner);
		recovery.setToPartner(toPartner);
		recovery.setNrDoc(nrDoc);
		recovery.setType(typeDoc);
		recovery.setGroupType(propGroup);

		setPropertySafe(imsg, "FROM_PARTNER", fromPartner);
		setPropertySafe(imsg, "TO_PARTNER", toPartner);
		setPropertySafe(imsg, "NR_DOC", nrDoc);
		setPropertySafe(imsg, "TYPE_DOC", typeDoc);
		setPropertySafe(imsg, "GROUP", propGroup);
		// billing must be set before processing; if it is null, billing.toString() throws
		// NullPointerException.
		setPropertySafe(imsg, "BILLING", billing.toString());

		if (log.isDebugEnabled()) {
			log.debug("IDENTIFICATION BILLING: " + billing, imsg);
		}

		if (billing) {
			recovery.setBillingTo(new Date());
		}

		dbPers.updateMessage(recovery);

		return imsg;
	}

	private void setPropertySafe(final IntegratorMessage imsg,
			final String propName, final String propValue) {
		// A null value means the field was not configured, so no property is written. If setting
		// the value fails, <IDENTIFICATION ERROR> is stored instead.
		if (propValue != null) {
			try {
				imsg.setProperty(propName, propValue);
			} catch (final Exception e) {
				imsg.setProperty(propName, "<IDENTIFICATION ERROR>");
			}
		}
	}

	private String identify(final String fieldValue,
			final String msgProperty, final IntegratorMessage imsg)
			throws Exception {
		if (fieldValue != null && !fieldValue.equals("")) {
			final String fieldName = IntegratorMessage
					.getFieldName(msgProperty);
			// This call sits outside the try, so a missing file raises DeploymentException out of
			// processMessage rather than setting the error marker.
			final String name = mountFileName(fieldValue.replace('\\', '/'));
			final FileSystemResource std = new FileSystemResource(name);
			String mId = "";
			try {
				mId = msgId.getIdentification(std.getInputStream(), imsg
						.getMessage());
				// A null result is stored as an empty string, and any failure stores
				// <IDENTIFICATION ERROR>. Either value is set as the property and returned.
				if (mId == null) {
					log.warn("AVISO: Não foi possível identificar " + fieldName
							+ "!");
					mId = "";
				}
			} catch (final Exception e) {
				mId = "<IDENTIFICATION ERROR>";
				log.warn("Erro ao identificar mensagem: " + e.getMessage());
				log.trace(e.getMessage(), e);
			}
			imsg.setProperty(msgProperty, mId);
			if (log.isDebugEnabled()) {
				log.debug("Identificação " + fieldName + ": " + mId, imsg);
			}
			return mId;
		}
		return null;
	}

	private void logMessageProperties(final IntegratorMessage imsg) {
		// Each key is cast to String, so a key of another type fails here when debug logging is
		// on.
		if (log.isDebugEnabled()) {
			log.debug("Propriedades da mensagem:");
			final Map props = imsg.getProperties();
			final Set keyset = props.keySet();
			final Iterator iter = keyset.iterator();
			while (iter.hasNext()) {
				final String key = (String) iter.next();
				log.debug(key + " = " + props.get(key));
			}
		}
	}

	/**
	 * @return Returns the typeDoc.
	 */
	public String getTypeDoc() {
		return typeDoc;
	}

	/**
	 * @param typeDoc
	 *            The typeDoc to set.
	 */
	public void setTypeDoc(final String typeDoc) {
		this.typeDoc = typeDoc;
	}

	/**
	 * @return Returns the fromDoc.
	 */
	public String getFromDoc() {
		return fromDoc;
	}

	/**
	 * @param fromDoc
	 *            The fromDoc to set.
	 */
	public void setFromDoc(final String fromDoc) {
		this.fromDoc = fromDoc;
	}

	/**
	 * @return Returns the nrDoc.
	 */
	public String getNrDoc() {
		return nrDoc;
	}

	/**
	 * @param nrDoc
	 *            The nrDoc to set.
	 */
	public void setNrDoc(final String nrDoc) {
		this.nrDoc = nrDoc;
	}

	/**
	 * @return Returns the toDoc.
	 */
	public String getToDoc() {
		return toDoc;
	}

	/**
	 * @param toDoc
	 *            The toDoc to set.
	 */
	public void setToDoc(final String toDoc) {
		this.toDoc = toDoc;
	}

	/**
	 * @return the groupType
	 */
	public String getGroupType() {
		return groupType;
	}

	/**
	 * @param groupType
	 *            the groupType to set
	 */
	public void setGroupType(final String groupType) {
		this.groupType = groupType;
	}

	/**
	 * @return the billing
	 */
	public Boolean getBilling() {
		return billing;
	}

	/**
	 * @param billing
	 *            the billing to set
	 */
	public void setBilling(final Boolean billing) {
		// processMessage writes this as the BILLING property; when it is true, it also sets the
		// billing date on the source message.
		this.billing = billing;
	}

}
