/*
 * Converts a message whose payload is an Excel workbook into an XML payload. transform hands the
 * bytes to toXML, which reads them through ExcelUtil.toXMLDoc, then replaces the payload and
 * renames the RECEIVED_FILENAME property to end in .xml. Any failure is logged and rethrown as a
 * MessagingException.
 */
package com.telnolia.integrator.components.transformer.excel;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.transformer.TransformerEndpoint;
import com.telnolia.integrator.components.transformer.TransformerEndpointType;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.jbi.messaging.MessagingException;

/**
 * Transformer to handle excel files
 * 
 */
public class ExcelEndpoint extends TransformerEndpoint implements
		TransformerEndpointType {
	
	@Override
	protected void transform(IntegratorMessage imsg) throws Exception {
		try {
			// serialize a byte array from the msg object
			byte[] msgOutByte = toXML(imsg.getMessage());
			String filename = imsg.getProperty("RECEIVED_FILENAME")
					.toString();
			// The extension is cut at the last dot, so "report.xls" gives idx 6 and "report.xml".
			// A name with no dot, such as "data", keeps its whole length and becomes "data.xml".
			int idx = filename.lastIndexOf('.');
			if (idx < 0) {
				idx = filename.length();
			}
			if (log.isDebugEnabled()) {
				log.debug("Transformed Excel to XML: "+ filename, imsg);				
			}
			imsg.setProperty("RECEIVED_FILENAME", filename.substring(0, idx) + ".xml");
			imsg.setMessage(msgOutByte);
			log.info("Message transformed", imsg);
		} catch (Exception e) {
			log.error(e.getMessage(), e, imsg);
			throw new MessagingException("Error Transformer Excel To XML", e);
		}
	}
	
	public byte[] toXML(byte[] msg) throws IOException{
		ByteArrayInputStream bais = new ByteArrayInputStream(msg);
		byte[] contents;
		try{
			contents = ExcelUtil.toXMLDoc(bais).toByteArray();
		}finally{
			bais.close();
		}
		return contents;
	}
}
