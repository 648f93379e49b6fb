package com.telnolia.integrator.components.mapping;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.transformer.TransformerEndpointType;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessagingException;

/**
 * This component proceed the message transformation, using
 * a com.telnolia.components.mapping xslt file or a implemented Java
 * logic as filter for filling the message content.
 * <p>
 * This message filter uses three properties:
 * <ul>
 * <li><b>mapFile</b>: XSLT file used in com.telnolia.components.mapping
 * <li><b>mapClassStr</b>: Specified class used as filter
 * <li><b>revLookup</b>: Indicate when using reverse lookup
 * </ul>
 * <p>
 * The property <b>mapFile</b> is mandatory, but you can use the value
 * "useclass" in order to invoke the class logic specified by <b>mapClassStr</b>
 * property.
 * <p>
 * If you choose to use a class implementation as filter, you must define a new
 * class that extends <tt>AbstractMapping</tt> abstract class. This class needs
 * to override one or both methods of com.telnolia.components.mapping: <tt>convert</tt>
 * to number types and/or <tt>tranlate</tt> to Strings. Both of them receive two parameters:
 * an TagMetaData that has a representation of the node tag and the value found in it.
 * 
 * @see com.telnolia.integrator.components.mapping.AbstractMapping
 * @see com.telnolia.integrator.components.mapping.TagMetaData
 */
public class MappingEndpoint extends IntegratorProviderComponent implements TransformerEndpointType {
	/**
	 * Holds either the ng_map descriptor for map.xsl, or the literal "useclass" (any case) to
	 * select mapClassStr.
	 */
	private String mapFile;		// XML com as definicoes
	private boolean revLookup;	// flag de reverselookup
	private String mapClassStr;	// definicao de classe para traducao


	/* (non-Javadoc)
	 * @see com.telnolia.integrator.core.IntegratorProviderComponent#validate()
	 */
	@Override
	public void validate() throws DeploymentException {
		super.validate();
		// Only mapFile is required. mapClassStr is read only when mapFile is "useclass".
		if(mapFile == null) {
			throw new DeploymentException("Property "+"mapFile"+" not informed.");
		}
	}


	/**
	 * Executes the logic of filter defined by the properties <b>mapFile</b> and
	 * <b>mapClassStr</b>, setting the message content as the
	 * result of transformation.
	 */
	protected IntegratorMessage processMessage(IntegratorMessage imsg) throws Exception {
		// A new processor is created per message, so messages share no factory, reader or handler
		// state.
		MAPProcessor proc = new MAPProcessor();
		byte[] response;
		AbstractMapping mapClass = null;
		try {
			if("useclass".equalsIgnoreCase(mapFile)) {
				Class cls = Class.forName(mapClassStr);
				// The type is checked before instantiating, so a wrong class fails with a named
				// message instead of a bare cast error.
				if(AbstractMapping.class.isAssignableFrom(cls) == false) {
					throw new ClassCastException(mapClassStr + " does not extend " + AbstractMapping.class.getName());
				}
				// newInstance needs an accessible no-argument constructor.
				mapClass = (AbstractMapping)cls.newInstance();
				response = proc.mapAsByte(imsg.getMessageAsInputStream(), mapClass, revLookup);
			}
			else {
				String name = mapFile;
				// Every literal "identifier()" in the descriptor is replaced by the IDENTIFIER_KEY
				// property. For example, "map_identifier()" with "ABC" becomes "map_ABC". In a
				// replaceAll replacement, '$' and '\' have special meaning.
				String identifier = imsg.getProperty( "IDENTIFIER_KEY" );
				if(identifier!=null){
					if(identifier.indexOf('/')>=0 || identifier.indexOf('\\')>=0 || identifier.indexOf("..")>=0) {
						throw new IllegalArgumentException("Invalid IDENTIFIER_KEY value: " + identifier);
					}
					name = mapFile.replaceAll( "identifier[(][)]", identifier);
				}
				response = proc.mapAsByte(imsg.getMessageAsInputStream(), name, revLookup);
			}
			imsg.setMessage( response );
			return imsg;
		}
		catch(Exception e) {
			// Every failure, including the ClassCastException above, is logged and rethrown as a
			// MessagingException.
			log.error( e.getMessage(), e, imsg);
			throw new MessagingException("Erro durante a tradução", e);
		}
	}


	/**
	 * Get the reference to the class used for transformation in the com.telnolia.components.mapping
	 * 
	 * @return the class name
	 * @see com.telnolia.integrator.components.mapping.AbstractMapping
	 */
	public String getMapClassStr() {
		return mapClassStr;
	}


	/**
	 * Get the file location of com.telnolia.components.mapping transformation
	 * 
	 * @return the file location
	 */
	public String getMapFile() {
		return mapFile;
	}


	/**
	 * The reverse lookup flag
	 * 
	 * @return true if reverse lookup is active
	 */
	public boolean isRevLookup() {
		return revLookup;
	}


	/**
	 * Set the class name to use in the com.telnolia.components.mapping  
	 * 
	 * @param string the class name
	 */
	public void setMapClassStr(String string) {
		mapClassStr = string;
	}


	/**
	 * Set the file location of com.telnolia.components.mapping transformation
	 * 
	 * @param string the file location
	 */
	public void setMapFile(String string) {
		mapFile = string;
	}


	/**
	 * Set the reverse lookup of the com.telnolia.components.mapping transformation
	 * 
	 * @param revLookup when the reverse lookup should be active
	 */
	public void setRevLookup(boolean revLookup) {
		this.revLookup = revLookup;
	}

}
