/*
 * Checks at startup that an XML configuration fits the license. The constructor parses the file
 * and probes the service port. It then runs the certificate check and compares the integrations
 * counted from enabled receivers and their senders with the allowed number. It rejects any
 * Transformer element when the license flags it, and finally publishes the organization and
 * certificate to CompanyInfo. Each failed check throws IntegratorException.
 */
package com.telnolia.integrator;

import com.telnolia.commons.xml.utils.XMLUtil;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IntegratorVerifyCertificate {
	/**
	 * Read once at class load from the integrator.serviceport system property, with 31999 as the
	 * default.
	 */
	public final static int PORT = 
		Integer.getInteger("integrator.serviceport", 31999 );
	
	private static IntegratorLog log = new IntegratorLog( IntegratorVerifyCertificate.class ); 
	public IntegratorVerifyCertificate(String conf)
	throws FileNotFoundException, SAXException, IOException,
		IntegratorException 
	{
		DOMParser parser = new DOMParser();
		parser.parse( new InputSource( new FileInputStream( conf ) ) );

		Document xmlConfig = parser.getDocument();
		
		try{
			//checks if port is in use
			ServerSocket ss = new ServerSocket(PORT); 
			// Binding and closing at once only probes whether the port is free. Any exception,
			// including a bind failure, becomes an IntegratorException.
			ss.close();
		}catch(Exception e){
			throw new IntegratorException(
					"It was not possible to close the port " + PORT + ". " +
					"Please verify if another process is using this port " +
					"with netstat or alter the configuration of the java variable " +
					"integrator.serviceport from file conf/Service-Integrator.conf.", e );
		}
		
		//test if number of integrations exceed limit
		IntegratorCheckCertificate certCheck = new IntegratorCheckCertificate();
		certCheck.check();
		
		Vector<Node> recvs = getEnabledReceivers(xmlConfig);
		
		int totalReceivers = recvs.size();
		int totalSenders = 0;
		
		for(int i=0 ; i < totalReceivers; i++){
			Node rec = recvs.get(i);
			// Senders are counted at any depth under each enabled receiver, so nested elements
			// whose names end in "Sender" also count.
			totalSenders += getTotal(rec, "Sender");  
		}
		
		// Receivers and senders each count as half an integration. For example, 3 receivers and 4
		// senders give 3.5, which fails against an allowance of 3 and is reported as ceil(3.5) =
		// 4.
		double foundIntegrations =  
			((double) totalReceivers + totalSenders ) / 2;

		if (foundIntegrations > (double) certCheck.getIntegrations() ){
			throw new IntegratorException("Number of Integrations " +
					"exceeded limit. " + 
					"Allowed: "+ certCheck.getIntegrations() +
					" - Found: " + (int)Math.ceil( foundIntegrations ));
		}			
		
		//test if document transformations are allowed
		if ( certCheck.checkTransformer() ){
			// Counts elements ending in "Transformer" anywhere in the document, including under
			// disabled receivers.
			int totalTransformers = getTotal(xmlConfig, "Transformer");
			
			if (totalTransformers > 0){ 
				throw new IntegratorException("Document transformation" +
						" is not allowed with this license.");
			} 
		}
		
		log.info( "License file OK !" );
		log.info( "This copy is licensed to "+
				certCheck.getOrganization() );
		
		CompanyInfo.setCompanyName( certCheck.getOrganization() );
		CompanyInfo.setCert( certCheck.getExecCert() );
		CompanyInfo.setCertValidityNotAfter( certCheck.getExecCert().getNotAfter() );
		
	}

	private static Vector<Node> getEnabledReceivers(Document doc) {
		Vector<Node> enabledRecvs = new Vector<Node>();
		Node nAux = null;
		String enableFlag = null;
		// Relies on the document's first child being the configuration root element, whose
		// children are scanned for receivers.
		Node configuration = doc.getFirstChild();
		
		//for each element under the root element
		NodeList	receivers = configuration.getChildNodes();
		for( int i = 0; i < receivers.getLength(); i++ ) {
			nAux = receivers.item( i );
			//if its a receiver (ends with: Receiver) 
			if ( nAux.getNodeName().endsWith( "Receiver" ) ) {
				//check if receiver is enabled
				enableFlag = XMLUtil.getAttribute( nAux, "enabled" );
				// A null attribute counts as enabled; any value other than "true", ignoring case,
				// leaves the receiver out of all counts.
				if ( enableFlag == null || "true".equalsIgnoreCase( enableFlag ) ) {
					enabledRecvs.add( nAux  );
				}
			}
		}
		return enabledRecvs;
	}

	/**
	 * Counts descendants at every depth whose node name ends with stringEnd. A matching node with
	 * matching children adds one for itself and one for each of them.
	 */
	private static final int getTotal(Node node, String stringEnd){
        int ret = 0;
        NodeList nodeList = node.getChildNodes();

        //for each element
        for ( int i = 0; i < nodeList.getLength(); i++ ) {

            Node nAux = nodeList.item( i ); 
            //if is a node we want to count  (Names ends with stringEnd)
            if ( nAux.getNodeName().endsWith( stringEnd ) ){
                ret += 1;
            }
            //if its has child nodes check those...
            if ( nAux.hasChildNodes() ){
                    ret += getTotal(nAux, stringEnd);
            }
        }
        //return sum
        return ret;
    }
}
