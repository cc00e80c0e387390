package epic.mychart.android.library.utilities;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * RSA key pairs kept in the Android key store: the server encrypts with a key's public half, the device
 * decrypts with its private half, which never leaves the key store.
 */
public final class SecureKeyHelper {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String BIOMETRIC_KEY_ALIAS = "MyChart_BiometricKey";

    /** The key store cannot be read or changed. */
    public static class KeyAccessException extends Exception {
        KeyAccessException(String message) {
            super(message);
        }
    }

    /** No key under the alias. */
    public static class KeyNotFoundException extends Exception {
        KeyNotFoundException(String alias) {
            super(alias);
        }
    }

    /** The data could not be decrypted with the key. */
    public static class DecryptionException extends Exception {
        public DecryptionException() {
            super();
        }
    }

    private SecureKeyHelper() {
    }

    private static KeyStore loadKeyStore() throws KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        try {
            keyStore.load(null);
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
        return keyStore;
    }

    /**
     * Makes a new key pair under {@code alias}, replacing any old one.
     */
    public static void createKey(String alias) throws KeyStoreException {
        createKey(alias, false);
    }

    private static void createKey(String alias, boolean requiresBiometric) throws KeyStoreException {
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
        if (requiresBiometric) {
            spec.setUserAuthenticationRequired(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spec.setInvalidatedByBiometricEnrollment(true);
            }
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            generator.initialize(spec.build());
            generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * @return the UTF-8 text that {@code data} decrypts to with the private key under {@code alias}
     */
    public static String decryptWithKey(String alias, byte[] data) throws KeyStoreException, KeyNotFoundException, DecryptionException {
        PrivateKey key = getPrivateKey(loadKeyStore(), alias);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new DecryptionException();
        }
    }

    /**
     * Deletes the key under {@code alias}.
     *
     * @param mustExist when true, a missing key is reported as a {@link KeyAccessException}
     */
    public static void deleteKey(String alias, boolean mustExist) throws KeyAccessException, KeyStoreException {
        KeyStore keyStore = loadKeyStore();
        if (!keyStore.containsAlias(alias)) {
            if (mustExist) {
                throw new KeyAccessException("No key " + alias);
            }
            return;
        }
        keyStore.deleteEntry(alias);
    }

    /**
     * @return a cipher that decrypts with the biometric key once the user has authenticated with a biometric;
     * the key is made the first time
     * @throws KeyPermanentlyInvalidatedException when the enrolled biometrics changed since the key was made
     */
    public static Cipher getBiometricCipher() throws KeyPermanentlyInvalidatedException, KeyStoreException {
        KeyStore keyStore = loadKeyStore();
        if (!keyStore.containsAlias(BIOMETRIC_KEY_ALIAS)) {
            createKey(BIOMETRIC_KEY_ALIAS, true);
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(keyStore, BIOMETRIC_KEY_ALIAS));
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            throw e;
        } catch (GeneralSecurityException | KeyNotFoundException e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * @return {@code text} encrypted with the biometric key's public half (which needs no biometric), in Base64;
     * the cipher of {@link #getBiometricCipher()} decrypts it once the user has authenticated
     */
    public static String encryptWithBiometricKey(String text) throws KeyStoreException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, loadKeyStore().getCertificate(BIOMETRIC_KEY_ALIAS).getPublicKey());
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
    }

    private static PrivateKey getPrivateKey(KeyStore keyStore, String alias) throws KeyStoreException, KeyNotFoundException {
        try {
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
            if (key == null) {
                throw new KeyNotFoundException(alias);
            }
            return key;
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
    }
}
