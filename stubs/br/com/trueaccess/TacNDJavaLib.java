/*
 * Keeps sessions, keys and hashes in a static map keyed by a counter. newHandle writes each new id
 * as 8 big-endian bytes into the caller's array, and later calls read the id back from that array.
 * A session is the JKS file named by trueaccess.keystore, loaded with the user's password, while
 * port, ip and flags are ignored. J_DCreateHash ignores its algorithm and always records SHA-1.
 * J_DSignXml builds an enveloped RSA-SHA1 signature with inclusive canonicalization and the
 * certificate in KeyInfo, placed as the filter "namespace|tag|id" directs. Failures return -1 or
 * set ret[0] to -1.
 */
package br.com.trueaccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN, not the True Access HSM binding (the device and its native library can't be had
 * here). Only the calls that TrueAccessHSM makes. The "HSM" is a JKS key store file named by the
 * system property trueaccess.keystore: a session opens it with the user's password, a key is its
 * private key entry of that alias (same password), a certificate file is the certificate of that
 * alias. J_DSignXml signs enveloped (RSA-SHA1, SHA-1, inclusive C14N, the certificate in
 * KeyInfo). Filter "namespace|tag|id": the Signature goes into the parent of the first element
 * named tag (in namespace, if given), else into the root; the reference is "#id" (the element
 * with an Id/id/ID attribute of that value), else the whole document. Handles are 8-byte numbers.
 * Every failure returns -1.
 */
public class TacNDJavaLib {

	private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong NEXT = new AtomicLong();
	private static final int ERROR = -1;

	public static int J_DInitialize(int flags) {
		return 0;
	}

	public static void J_DFinalize() {
		HANDLES.clear();
	}

	public int J_DOpenSession(byte[] session, int port, String user, String password, String ip, int flags) {
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			InputStream in = new FileInputStream(System.getProperty("trueaccess.keystore"));
			try {
				keyStore.load(in, password.toCharArray());
			} finally {
				in.close();
			}
			newHandle(session, new Object[] {keyStore, password});
			return 0;
		} catch (Exception e) {
			return ERROR;
		}
	}

	public int J_DGetUserKey(byte[] session, String alias, int flags, byte[] key) {
		try {
			Object[] s = (Object[]) HANDLES.get(handle(session));
			KeyStore keyStore = (KeyStore) s[0];
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, ((String) s[1]).toCharArray());
			if (privateKey == null) {
				return ERROR;
			}
			newHandle(key, new Object[] {privateKey, keyStore});
			return 0;
		} catch (Exception e) {
			return ERROR;
		}
	}

	public byte[] J_DReadFile(byte[] session, String name, int[] ret) {
		try {
			Certificate cert = ((KeyStore) ((Object[]) HANDLES.get(handle(session)))[0]).getCertificate(name);
			ret[0] = 0;
			return cert.getEncoded();
		} catch (Exception e) {
			ret[0] = ERROR;
			return null;
		}
	}

	public int J_DCreateHash(byte[] session, int algorithm, byte[] key, int flags, byte[] hash) {
		newHandle(hash, DigestMethod.SHA1);
		return 0;
	}

	public byte[] J_DSignXml(byte[] key, byte[] hash, String certID, int xmlSize, byte[] xml, int[] signedSize,
			int filterSize, byte[] filter, int[] ret) {
		try {
			Object[] k = (Object[]) HANDLES.get(handle(key));
			Certificate cert = ((KeyStore) k[1]).getCertificate(certID);
			String[] parts = (new String(filter, 0, filterSize) + "||").split("\\|", -1);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml, 0, xmlSize));
			Node parent = doc.getDocumentElement();
			if (parts[1].length() > 0) {
				NodeList tags = doc.getElementsByTagNameNS(parts[0].length() > 0 ? parts[0] : "*", parts[1]);
				if (tags.getLength() > 0 && tags.item(0) != parent) {
					parent = tags.item(0).getParentNode();
				}
			}
			String uri = "";
			if (parts[2].length() > 0) {
				uri = "#" + parts[2];
				NodeList all = doc.getElementsByTagName("*");
				for (int i = 0; i < all.getLength(); i++) {
					Element e = (Element) all.item(i);
					for (String name : new String[] {"Id", "id", "ID"}) {
						if (parts[2].equals(e.getAttribute(name))) {
							e.setIdAttribute(name, true);
						}
					}
				}
			}
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			List<Transform> transforms = new ArrayList<Transform>();
			transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
			transforms.add(fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
			Reference ref = fac.newReference(uri, fac.newDigestMethod((String) HANDLES.get(handle(hash)), null),
					transforms, null, null);
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			fac.newXMLSignature(
					fac.newSignedInfo(
							fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
							fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref)),
					kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert)))))
					.sign(new DOMSignContext((PrivateKey) k[0], parent));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			signedSize[0] = out.size();
			ret[0] = 0;
			return out.toByteArray();
		} catch (Exception e) {
			ret[0] = ERROR;
			return null;
		}
	}

	public void J_DDestroyHash(byte[] hash) {
		HANDLES.remove(handle(hash));
	}

	public void J_DDestroyKey(byte[] key, int flags) {
		HANDLES.remove(handle(key));
	}

	public void J_DCloseSession(byte[] session, int flags) {
		HANDLES.remove(handle(session));
	}

	private static void newHandle(byte[] handle, Object value) {
		long id = NEXT.incrementAndGet();
		ByteBuffer.wrap(handle).putLong(id);
		HANDLES.put(id, value);
	}

	private static long handle(byte[] handle) {
		return ByteBuffer.wrap(handle).getLong();
	}
}
