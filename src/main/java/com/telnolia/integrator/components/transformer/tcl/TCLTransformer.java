/*
 * Converts message bodies between flat text and XML with a TCLProcessor driven by a TCL map file,
 * in the direction set by convertToXML. The map must be set through setTclMap or setSource before
 * init, which rejects a missing or non-existent map. doTransformation then rewrites the body and
 * the extension of the received file name.
 */
package com.telnolia.integrator.components.transformer.tcl;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.TCLProcessor;
import com.telnolia.integrator.components.transformer.Transformer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.jbi.JBIException;
import javax.jbi.messaging.MessagingException;

import org.apache.commons.lang.UnhandledException;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Realiza a transformação de XML para TXT ou o contrário utilizando 
 * um arquivo TCL
 * 
 */
public class TCLTransformer extends Transformer {
    private TCLProcessor processor;
    private Resource tclMap;
    /**
     * Set by setOutput: true only when output is "xml" in any letter case, so null or any other
     * value selects XML to text.
     */
    private boolean convertToXML; // true: txt to xml, false: xml to txt

    @Override
    protected void init() throws JBIException {
		super.init();
        // An injected processor is kept; a new one is created only when none was set.
        if (this.processor == null) { this.processor = new TCLProcessor(); }
		if (this.tclMap == null) {  throw new JBIException("No TCL Map configured for service " + getService()); }
		if (!this.tclMap.exists()) { throw new JBIException("TCL " + this.tclMap + " not found for service " + getService()); }
    }
    
    @Override
    public boolean doTransformation( IntegratorMessage imsg ) throws MessagingException {
		ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            boolean hasName = (imsg.getProperty("RECEIVED_FILENAME") != null && imsg.getProperty("RECEIVED_FILENAME").length() > 0);
            String filename = (hasName) ? imsg.getProperty("RECEIVED_FILENAME").toString() : null;
			String suffix = "";
            if (this.isConvertToXML()) {
                // getInputStream is called per message, so each conversion reads the map from its
                // start.
                processor.Txt2XML(imsg.getMessageAsInputStream(), tclMap.getInputStream(), baos);
                suffix = "xml";
                log.debug("Transformed TXT to XML: " + filename,imsg);
            } else {
                processor.XML2Txt(imsg.getMessageAsInputStream(), tclMap.getInputStream(), baos);
				suffix = "txt";
                log.debug("Transformed XML to TXT: " + filename,imsg);
            }
            if(hasName){
                int idx = filename.lastIndexOf('.');
                // nome sem extensão é mantido inteiro
			    filename = (idx >= 0 ? filename.substring(0, idx) : filename)+"." + suffix;
                imsg.setProperty("RECEIVED_FILENAME", filename);
            }
            imsg.setMessage(baos.toByteArray());
			// Closing a ByteArrayOutputStream has no effect, so the second close in finally is
			// harmless.
			baos.flush();
			baos.close();
            log.info("Message transformed", imsg);
            return true;
        } catch (Exception e) { 
            log.error(e.getMessage(), e, imsg);
            throw new MessagingException(e); 
        } finally{
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					log.debug(e.getMessage(), e);
				}
			}
		}
        
    }
    
    public TCLProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(TCLProcessor processor) {
        this.processor = processor;
    }
    
    public boolean isConvertToXML() { return convertToXML; }
    public void setConvertToXML(boolean convertToXML) { this.convertToXML = convertToXML; }
    public Resource getTclMap() { return tclMap; }
    public void setTclMap(Resource tclMap) { this.tclMap = tclMap; }
    /**
     * Possíveis valores: xml, txt
     * @param output
     */
	@Override
	public void setOutput(String output) {
		this.setConvertToXML("xml".equalsIgnoreCase(output));
	}
	
	/**
	 * Caminho do arquivo TCL. O arquivo é procurado primeiramente no
	 * diretório de trabalho (user.dir), depois no caminho informado e
	 * por fim no classpath.
	 * 
	 * @param source
	 */
	@Override
	public void setSource(String source) {
		// Joining source to user.dir also covers relative paths; the second try matters for
		// absolute paths, which the join would have nested under user.dir.
		File file = new File(System.getProperty("user.dir"), source);
		if (!file.exists()) {
			file = new File(source);
		}
		
		if (!file.exists()) {
			URL url = ClassLoader.getSystemResource(source);
			// A missing file throws the unchecked UnhandledException from this setter, so a bad
			// path fails while the property is being set.
			if (url == null) { throw new UnhandledException(new FileNotFoundException("File " + source + " does not exist!")); }
			// For a resource packed in a jar, url.getFile() names no file on disk, so the exists
			// check in init then refuses the map.
			file = new File(url.getFile());
		}
		setTclMap(new FileSystemResource(file));
	}	
    
}
