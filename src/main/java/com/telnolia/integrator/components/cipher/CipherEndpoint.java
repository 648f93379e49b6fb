/*
 * Encrypts or decrypts each message body in place, either with a symmetric key built from a
 * configured password or, in asymmetric mode, with a key taken from a JKS keystore. The setters
 * configure the endpoint. Then validate creates the Cipher and the key, and processMessage relies
 * on both. One cipher and one key serve every message, so doCrypt is synchronized and initialises
 * the cipher again on each call. In asymmetric mode the body is split into chunks and the
 * encrypted or decrypted chunks are concatenated.
 */
package com.telnolia.integrator.components.cipher;

import com.telnolia.integrator.IntegratorException;
import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.core.IntegratorProviderComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.MessagingException;

import org.apache.xerces.impl.dv.util.Base64;

/**
 * Endpoint de Cipher de 2 modos:
 * 1. Simétrico(chave única para Encrypt e Decrypt).
 * 2. Assimétrico.
 */
public class CipherEndpoint extends IntegratorProviderComponent implements CipherEndpointType {

    /**
     * Both values are read once, at class load, from system properties; in asymmetric mode this
     * algorithm is used in place of the configured one.
     */
    private static final String ASYMMETRIC_ALGORITHM = System.getProperty("integrator.asym_alg", "RSA");
    /**
     * The same password both opens the keystore and recovers the private key, so the two must
     * match inside the keystore.
     */
    private static final String KEYSTORE_PASSWORD = System.getProperty("integrator.keystore_password", "KEYSTORE_PASSWORD");
    private static final int SYMMETRIC_TYPE = 1;
    private static final int ASYMMETRIC_TYPE = 2;
    private static final String PUBLIC_KEY_TYPE = "public";
    private String algorithm;
    private String password;
    /**
     * Passed straight to Cipher.init, so it must be one of the Cipher mode constants, such as
     * ENCRYPT_MODE or DECRYPT_MODE.
     */
    private int action = Cipher.ENCRYPT_MODE;
    private transient int type = SYMMETRIC_TYPE;
    private String keystore;
    private String keyAlias;
    /**
     * Only "public", in any case, selects the certificate's public key; any other value, null
     * included, selects the private key.
     */
    private String keyType;
    private transient Cipher cipher;
    private transient Key key;

    /**
     * Only SKIPJACK and AES are checked here; other algorithms are left to the provider. For AES
     * the character count is checked first, then the byte count in the default charset: a
     * 16-character ASCII password gives 16 bytes and passes, while 20 characters give 20 bytes and
     * fail.
     */
    private void validateAlg() throws IntegratorException {
        if (algorithm.equalsIgnoreCase("SKIPJACK")) {
            if (password.length() < 10) {
                throw new IntegratorException(algorithm + " Key must have 10 characters minimum.");
            }
        } else {
            if (algorithm.equalsIgnoreCase("AES")) {
                if (password.length() < 16) {
                    throw new IntegratorException(algorithm + " Key must have 16 characters minimum.");
                }
                int keyLength = password.getBytes().length;
                if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
                    throw new IntegratorException(algorithm + " Key must have 16, 24 or 32 bytes.");
                }
            }
        }
    }

    @Override
    public void validate() throws DeploymentException {
        try {
            cipher = Cipher.getInstance(type == ASYMMETRIC_TYPE ? ASYMMETRIC_ALGORITHM : algorithm);
            if (type != ASYMMETRIC_TYPE) {
                validateAlg();
            }
            initKey();

        } catch (Exception e) {
            throw new DeploymentException("Error on cipher init", e);
        }

    }

    @Override
    protected IntegratorMessage processMessage(IntegratorMessage msg) throws MessagingException {
        log.info("start cipher", msg);
        try {
            // The whole body is replaced by the transformed bytes; if an exception is thrown, the
            // body is left unchanged and the error is logged and rethrown.
            byte[] msgTrans = doCrypt(msg.getMessage());
            msg.setMessage(msgTrans);
        } catch (Exception e) {
            log.error(e.getMessage(), e, msg);
            throw new MessagingException(e);
        }

        log.info("cipher finish", msg);
        return msg;

    }

    /**
     * Calling init again for each message resets any state left by the previous call before this
     * message is processed.
     */
    private synchronized byte[] doCrypt(byte[] msg) throws GeneralSecurityException, IOException {
        cipher.init(action, key);
        return (type == ASYMMETRIC_TYPE) ? doAssym(msg) : cipher.doFinal(msg);
    }

    /**
     * The symmetric key uses the raw password bytes in the same default charset that validateAlg
     * measured. The keystore is looked up by resource name on the system classpath, and its stream
     * is closed even when load fails.
     */
    private void initKey() throws IntegratorException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        if (type == SYMMETRIC_TYPE) {
            key = new SecretKeySpec(password.getBytes(), algorithm);
        } else if (type == ASYMMETRIC_TYPE) {
            InputStream inputStream = ClassLoader.getSystemResourceAsStream(keystore);
            if (inputStream == null) {
                throw new IntegratorException("Keystore '" + keystore + "' not found in integrator classpath.");
            }
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try {
                keyStore.load(inputStream, KEYSTORE_PASSWORD.toCharArray());
            } finally {
                inputStream.close();
            }
            // A missing alias is reported before the key type is looked at.
            if (!keyStore.containsAlias(keyAlias)) {
                throw new IntegratorException("Alias '" + keyAlias + "' not found in keystore " + keystore);
            } else {
                if (PUBLIC_KEY_TYPE.equalsIgnoreCase(keyType)) {
                    Certificate cert = keyStore.getCertificate(keyAlias);
                    if (cert == null) {
                        throw new IntegratorException("Public key not found for alias '" + keyAlias + "' in keystore " + keystore);
                    }
                    key = cert.getPublicKey();
                } else { //Private key
                    key = keyStore.getKey(keyAlias, KEYSTORE_PASSWORD.toCharArray());
                    if (key == null) {
                        throw new IntegratorException("Private key not found for alias '" + keyAlias + "' in keystore " + keystore);
                    }
                }
            }
        }
    }

    /**
     * Esse metodo quebra o text em partes do tamanho do bloco do cipher.
     */
    private byte[] doAssym(byte[] text) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream out = null;
        try {
            // SunJCE's RSA gives block size 0: a block is then the key's size, less the PKCS#1
            // padding (11 bytes) when encrypting.
            int bsize = cipher.getBlockSize() > 0 ? cipher.getBlockSize()
                    : cipher.getOutputSize(0) - (action == Cipher.ENCRYPT_MODE ? 11 : 0);
            out = new ByteArrayOutputStream();
            int textSize = text.length;
            // An empty text skips the loop and yields an empty array.
            for (int t = 0; t < textSize; t += bsize) {
                // final block pode ser menor que #bytes
                out.write(cipher.doFinal(text, t, Math.min(textSize - t, bsize)));
            }
            out.flush();
        } finally {
            out.close();
        }
        return out.toByteArray();
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getKeystore() {
        return keystore;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    /**
     * "Mode" is exposed as a property but stored in type: 1 is symmetric, 2 is asymmetric.
     */
    public int getMode() {
        return type;
    }

    public void setMode(int type) {
        this.type = type;
    }

    /**
     * The password is held decoded; this property gives it Base64-encoded, and the DecodedPassword
     * pair gives the raw text.
     */
    public String getPassword() {
        return Base64.encode(password.getBytes());
    }

    public void setPassword(String password) {
        this.password = new String(Base64.decode(password));
    }

    public String getDecodedPassword() {
        return this.password;
    }

    public void setDecodedPassword(String password) {
        this.password = password;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

}
