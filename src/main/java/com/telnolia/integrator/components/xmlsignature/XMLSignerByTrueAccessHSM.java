package com.telnolia.integrator.components.xmlsignature;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.components.xmlsignature.cert.X509Extract;
import com.telnolia.integrator.components.xmlsignature.exception.HSMSignatureException;
import com.telnolia.integrator.util.IntegratorLog;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.perf4j.LoggingStopWatch;
import org.perf4j.StopWatch;

/**
 * Classe responsável pela assinatura de XML através do certificado
 * armazenado nos equipamentos da True Access.
 */
public class XMLSignerByTrueAccessHSM extends AbstractXMLSigner {

    /**
     * Signs through a remote True Access HSM. Each attempt runs on its own thread, bounded by a
     * timeout.
     */
    private static IntegratorLog log = new IntegratorLog( XMLSignerByTrueAccessHSM.class );
    private static final Logger PERF_LOGGER = Logger.getLogger( "com.telnolia.PERFORMANCE" );

    /**
     * Connection and key settings are passed unchanged to TrueAccessHSM on every call.
     */
    private final transient String ip;
    private final transient int port;
    private final transient String userID;
    private final transient String password;
    private final transient String keyID;
    private final transient String certID;
    private final transient String namespaceFilter;
    private final transient String tagFilter;
    private final transient String idFilter;

    /**
     * Inicializa o Objeto que assina o XML.
     *
     * @param ip IP do servidor da True Access
     * @param port Porta do servidor da True Access
     * @param userID Id do usuário do True Access
     * @param password Senha do usuário do True Access
     * @param keyID Id da Key do True Access
     * @param certID Id do Certificado do True Access
     * @param nsFilter Filtro de namespace padrão
     * @param tagFilter Filtro de tag padrão
     * @param idFilter Filtro de id padrão
     * @throws HSMSignatureException Possíveis erros encontrados inicializando
     * a classe.
     */
    public XMLSignerByTrueAccessHSM( String ip, int port, String userID, String password, String keyID, String certID, String nsFilter, String tagFilter, String idFilter ) throws HSMSignatureException {
    	this.ip = ip;
        this.port = port;
        this.userID = userID;
        this.password = password;
        this.keyID = keyID;
        this.certID = certID;

        // These filters are defaults, used only when a call passes null.
        this.namespaceFilter = nsFilter;
        this.tagFilter = tagFilter;
        this.idFilter = idFilter;
    }

    public byte[] sign( IntegratorMessage imsg ) throws Exception {
        return sign( imsg, null, null );
    }

    public byte[] sign( IntegratorMessage imsg, String id ) throws Exception {
        // The tag and namespace stay null, so the construction defaults apply; only the id is
        // given.
        return sign( imsg, null, id, null );
    }

    /**
     * The argument order differs from sign: the id comes first here, the tag filter second.
     */
    public byte[] signNS( IntegratorMessage imsg, String id, String tagFilter, String nsFilter ) throws Exception {
        return sign( imsg, tagFilter, id, nsFilter );
    }

    public byte[] sign( IntegratorMessage imsg, String tagFilter, String idFilter ) throws Exception {
        return sign( imsg, tagFilter, idFilter, null );
    }

    public byte[] sign( IntegratorMessage imsg, String tagFilter, String idFilter, String nsFilter ) throws Exception {
        log.debug( new String(imsg.getMessage()) );
        // Only null selects the default; an empty string is passed on as given.
        String tag = tagFilter == null ? this.tagFilter : tagFilter;
        String id = idFilter == null ? this.idFilter : idFilter;
        String ns = nsFilter == null ? namespaceFilter : nsFilter;
    	Command c = new Command( imsg, tag, id, ns );
    	byte[] result = null;
    	// count starts at 1 and the loop stops below 3, so there are at most two attempts, both
    	// running the same Command.
    	int count = 1;
    	//Tenta assinar até duas vezes enquanto não houver resultado.
    	while( count < 3 && result == null ) {
	        Thread t = new Thread( c );
	        // The caller's context class loader is copied, so class and resource lookups in the
	        // HSM code see what the caller sees.
	        t.setContextClassLoader( Thread.currentThread().getContextClassLoader() );
	        t.start();

	        try {
	            // Waits in milliseconds read from the signature.timeout property on every attempt.
	            // The default is 15000 (15 s), up to 30 s over two attempts, and a non-numeric
	            // value throws NumberFormatException. The worker thread is not stopped when the
	            // wait ends.
	            t.join( Integer.parseInt( System.getProperty( "signature.timeout", "15000" ) ) );
	        } catch ( InterruptedException e1 ) {
	            log.error( "Signature Error", e1 );
	        }

	        count++;
			result = c.getResult();
			if( result == null && c.getError() != null ){
				log.error( "Signature Error", c.getError() );
			}
    	}

        // A stored error is rethrown. With no result and no error, both waits ran out, which is
        // reported as TimeoutException.
        if ( result == null ) {
            if (c.getError() != null) {
                log.error(c.getError().getMessage(), c.getError());
                throw (Exception) c.getError();
            }
            throw new TimeoutException("Timeout.");
        }

        return result;
    }

    /**
     * Testa uma configuração de conexão com o HSM da True Access
     *
     * @throws HSMSignatureException
     */
    public void testConnection() throws HSMSignatureException{
        // Checks only the connection and keyID; certID is not used.
        TrueAccessHSM.getInstance().testConnection( ip, port, userID, password, keyID );
    }

    /**
     * Testa um certificado do HSM da True Access conforme o certID informado no
     * construtor da classe.
     *
     * @throws CertificateException Caso o certificado esteja corrompido ou o
     *         formato não reconhecido
     * @throws HSMSignatureException Caso o ID do certificado, o IP ou a Porta
     *         do HSM não estejam corretos
     */
    public void testCertificate() throws CertificateException, HSMSignatureException{
        log.info( "exportando certificado:" + certID);
        byte[] cert = TrueAccessHSM.getInstance().exportCert( ip, port, userID, password, keyID, certID );
        // A missing certificate is only logged; no exception is thrown.
        if(cert==null) {
            log.info( "Nao encontrou certificado" );
        } else {
            X509Certificate x509Cert = X509Extract.getDigitalCertificate( cert );
            log.info( "Data inicial:" + x509Cert.getNotBefore());
            log.info( "Data final:" + x509Cert.getNotAfter());
        }
    }
    
    /**
     * Classe responsavel por executar o metodo responsavel pela assinatura da mensagem. 
     *
     */
    private class Command implements Runnable {
    	/**
    	 * Holds the inputs for one signing call. run writes result or error, and the caller reads
    	 * them after join.
    	 */
    	private final transient IntegratorMessage imsg;
    	private final transient String tag;
    	private final transient String id;
    	private final transient String namespace;
    	private transient byte[] result;
    	private transient Throwable error;
        public Command( IntegratorMessage imsg, String tag, String id, String namespace ) {
        	this.imsg = imsg;
        	this.tag = tag;
        	this.id = id;
        	this.namespace = namespace;
        }
        
		public void run() {
			try {
				StopWatch stopWatch = new LoggingStopWatch( "Assinatura de nota por HSM" );
				log.debug( "Iniciando assinatura por True Access...", imsg );
				result = TrueAccessHSM.getInstance().signMessage( imsg, ip, port, userID, password, keyID, certID, namespace, tag, id );
				PERF_LOGGER.info( stopWatch.stop() );
				log.debug( "Fim da assinatura por True Access.", imsg );
			} catch (Exception e) {
				log.error( "Erro na assinatura por True Access: " + e.getMessage(), e, imsg);
				log.error( "Detalhes do erro: " );
				log.error( "Mensagem enviada para assinatura: ");
				log.error( new String(imsg.getMessage() ));
				log.error( "keyID: " + keyID);
				log.error( "certID: " + certID);
				log.error( "namespaceFilter: " + namespace);
				log.error( "tag: " + tag);
				log.error( "id: " + id);
				error = e;
			} catch ( Error e ) {
				error = e;	
			}
		}

		public byte[] getResult(){
			return result;
		}

		public Throwable getError(){
			return error;
		}
    }
}
