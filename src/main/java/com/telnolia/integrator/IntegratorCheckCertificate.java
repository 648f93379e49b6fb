/*
 * Validates a license keystore and records what it grants. check() opens integrator.certs in the
 * directory named by the integrator.conf.dir system property, and check(InputStream) loads it as a
 * JKS keystore. The certificate under alias "telnolia" must be currently valid and have its serial
 * listed in validNGCerts. validateIPs then picks the execution certificate for this host, and
 * calculateIntegrations counts the integration certificates of the same organization. The getters
 * read the fields these steps fill, so check must succeed first.
 */
package com.telnolia.integrator;

import com.telnolia.integrator.util.IntegratorLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.security.x509.X500Name;

/**
 * IntegratorCheckCertificate
 */
public class IntegratorCheckCertificate {
	
	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0004$";
	
	private transient String type;
	private transient String organization;
	/**
	 * Counts the execution certificate plus each distinct integration certificate accepted by
	 * calculateIntegrations.
	 */
	private transient int integrations;
	/**
	 * Serials already counted, so an integration certificate stored under two aliases is counted
	 * only once.
	 */
	private final transient Vector<BigInteger> serials = new Vector<BigInteger>();
	private transient X509Certificate execCert;
	
	private final transient IntegratorLog log = new IntegratorLog(IntegratorCheckCertificate.class);
	
    /** Serial numbers of the accepted integrator CA certificates. */
	private static String[] validNGCerts = {"1346260585", "114499598754186249387112887732154494227","47145257015228839628988712357386128363"};
	static {
		// binarySearch in check needs a sorted array; it is sorted as strings, matching the
		// decimal string of the serial used in the lookup.
		Arrays.sort(validNGCerts);
	}
	
	/**
	 * Verifica se no arquivo integrator.certs há certificados validos.
	 * 
	 * @throws FileNotFoundException, IOException
	 */
    public void check() throws FileNotFoundException, IOException {
		checkCertFile("integrator.certs");
    }
    
    /**
     * 
     * @param certFile
     * @throws FileNotFoundException, IOException
     */
    private void checkCertFile(String certFile) throws FileNotFoundException, IOException {
    	//Formado o nome do arquivo de certificado.
    	File file = new File(System.getProperty("integrator.conf.dir"), certFile);
     	
    	//Verifica se o arquivo de certificado existe.
    	if(!file.exists())
			throw new FileNotFoundException("'" + file.getAbsolutePath() + "' not found");

		InputStream inputStream = new FileInputStream(file);
		
		try {
			check(inputStream);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
    }
    
	/**
     * 
     * @param input
     * @throws IOException
     */
    public void check(InputStream input) throws IOException {
		KeyStore kks;
		serials.clear();
		
		try {
			char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();
			
			kks = KeyStore.getInstance("JKS");
			kks.load(input, passphrase);
			Enumeration<?> aliases = null;
			
			// The alias "telnolia" must hold the CA certificate, which must be valid now and have
			// its serial listed in validNGCerts.
			X509Certificate certCA =(X509Certificate)kks.getCertificate("telnolia");
			if (certCA == null)
				throw new IntegratorException("Integrator Certificate Not Found");
			certCA.checkValidity();
			if (Arrays.binarySearch(validNGCerts, certCA.getSerialNumber().toString()) < 0)
				throw new IntegratorException("Invalid Integrator Certification");
				
			aliases = kks.aliases();
			
			// Validadao do IP
			validateIPs(kks, certCA, aliases);
			
			// validateIPs sets execCert only when it finds a certificate with a recognized type,
			// so its absence is reported here.
			if (this.execCert == null)
				throw new IntegratorException("Execution Certificate Not Found");
			
			// Calcula o maximo de integracoes
			calculateIntegrations(kks, certCA);
			
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			input.close();
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			// Every non-IO failure, including IntegratorException and certificate errors, is
			// rethrown as an IOException with the same message after the stream is closed.
			throw new IOException(e.getMessage(), e);
		}
	}

	private void calculateIntegrations(KeyStore kks, X509Certificate certCA)
			throws KeyStoreException, CertificateExpiredException,
			CertificateNotYetValidException, CertificateException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException, IOException {
		Enumeration<?> aliases;
		// A fresh enumeration is taken because validateIPs advanced the earlier one, and every
		// alias must be visited here.
		aliases = kks.aliases();
		while (aliases.hasMoreElements()) {
			X509Certificate aux;
			String alias;
			BigInteger serialNumber;
			alias = (String) aliases.nextElement();
			aux = (X509Certificate) kks.getCertificate(alias);
			serialNumber = aux.getSerialNumber();
			// Every stored certificate, not only integration ones, must be currently valid and
			// signed by the CA key, or the whole check fails.
			aux.checkValidity();
			aux.verify(certCA.getPublicKey());
			
			X500Name name = (X500Name)aux.getSubjectDN();
			String commonName = name.getCommonName();
			String org, orgUnit;
			// Only the common names NII and NBII count, and only when the organization or the
			// organizational unit equals the one taken from the execution certificate.
			if ("NII".equals(commonName) || "NBII".equals(commonName)) {
				org = name.getOrganization();
				orgUnit = name.getOrganizationalUnit();
				if (org.equals(this.organization) || orgUnit.equals(this.organization)) {
					if (!this.serials.contains(serialNumber)) {
						this.integrations++;
						this.serials.add(serialNumber);
					}
				}
					
			}
		}
	}

	private void validateIPs(KeyStore kks, X509Certificate certCA,
			Enumeration<?> aliases) throws KeyStoreException,
			CertificateExpiredException, CertificateNotYetValidException,
			CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException,
			SignatureException, IOException, UnknownHostException,
			IntegratorException {
		
		while (aliases.hasMoreElements()) {
			String alias;
			X509Certificate aux;
			boolean ipValid;
			alias = (String) aliases.nextElement();
			aux = (X509Certificate) kks.getCertificate(alias);
			aux.checkValidity();
			aux.verify(certCA.getPublicKey());
			
			X500Name name = (X500Name)aux.getSubjectDN();
			String commonName = name.getCommonName();
			
			// An execution certificate has a common name of the form type|addresses; names with
			// any other token count are skipped.
			StringTokenizer tokenizer = new StringTokenizer(commonName, "|");
			if (tokenizer.countTokens() != 2)
				continue;
			String type = tokenizer.nextToken();
			if ("NIE|NIP|NIS|NID|NBIE|NBIP|NBIS|NBID".indexOf(type) <= -1)
				continue;
			String ipAddr = tokenizer.nextToken();
			
			ipValid = validateIP(ipAddr);
			
			// The first certificate with a recognized type decides the result: an address mismatch
			// fails the check rather than moving on to the next alias.
			if (!ipValid)
				throw new IntegratorException("Execution Certificate's IPAddress doesn't match IP "+InetAddress.getLocalHost().getHostAddress()+".");

			this.execCert = aux;
			this.type = type;
			this.organization = name.getOrganization();
			this.integrations++;
			break;
		}
	}
	
	/**
	 * Each semicolon-separated pattern is compared with the local host address by prefix.
	 * "*.*.*.*" matches any host. A pattern such as a.b.*.* yields "a.b" with idx 2, so only the
	 * first two octets of the local address are compared. The first pattern that matches returns
	 * true.
	 */
	private boolean validateIP(String ipAddr) throws UnknownHostException {
		boolean ipValid = false;

		StringTokenizer stIPs = new StringTokenizer(ipAddr, ";");
		while (stIPs.hasMoreTokens()) {
			String ipCerts;
			String token;
			token = stIPs.nextToken();
			token = token.trim();
			if ("*.*.*.*".equals(token)) {
				ipValid = true;
				break;
			}
			StringTokenizer stCerts = new StringTokenizer(token, ".");
			ipCerts = "";
			int idx = 0;
			while (stCerts.hasMoreTokens()) {
				String token2;
				token2 = stCerts.nextToken();
				// Octets after the first wildcard are ignored, so a.*.c.d behaves like a.*.*.*.
				if ("*".equals(token2))
					break;
				
				idx++;
				
				if ("".equals(ipCerts)) {
					ipCerts = token2;
				} else {
					ipCerts += "." + token2;
				}
			}

			ipCerts = ipCerts.trim();
			log.debug("IP CERTS: " + ipCerts + "|");

			String ipLocal;
			StringTokenizer stLocal = new StringTokenizer(InetAddress.getLocalHost().getHostAddress(), ".");
			ipLocal = "";
			while (idx > 0) {
				ipLocal = nextIPLocalToken(stLocal, ipLocal);
				idx--;
			}
			
			log.debug("IP LOCAL: " + ipLocal + "|");
			
			ipLocal = ipLocal.trim();
			if (ipLocal.equals(ipCerts)) {
				ipValid = true;
				break;
			}
		}
		return ipValid;
	}

	private String nextIPLocalToken(StringTokenizer stLocal, String ipLocal) {
		String ipAddr;
		ipAddr = ipLocal;
		if ("".equals(ipAddr)) {
			ipAddr = stLocal.nextToken();
		} else {
			ipAddr += "." + stLocal.nextToken();
		}
		return ipAddr;
	}
	
	/**
	 * True only for a type not found by indexOf in the listed string: NIS, NID, NBIS and NBID give
	 * true, while NIE, NIP, NBIE and NBIP give false.
	 */
	public boolean checkTransformer() {
		return "NBIE|NBIP|NIE|NIP".indexOf(this.type) == -1;
	}

	public String getType() {
		return this.type;
	}

	public String getOrganization() {
		return this.organization;
	}

	public int getIntegrations() {
		return this.integrations;
	}
	
	public X509Certificate getExecCert() {
		return this.execCert;
	}
}
