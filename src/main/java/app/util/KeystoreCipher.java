/*
 * Decrypts Base64 text that was AES/CBC encrypted with a key kept in the Android keystore under a
 * fixed alias. decryptString decodes the Base64 and hands the bytes to readEncrypted.
 * readEncrypted splits out the IV and ciphertext and runs a cipher from createCipher, whose key
 * comes from getKey. Only decryption is offered. The constructor loads the keystore, which must
 * happen before any key lookup.
 */
package app.util;

import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class KeystoreCipher {
    /**
     * The companion holds no state.
     */
    public static final KeystoreCipherCompanion companion = new KeystoreCipherCompanion(null);
    public static final int BLOCK_SIZE = 8;

    private final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

    private final SecretKey generateSecretKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // 3 combines the encrypt and decrypt purpose flags. The spec fixes CBC with PKCS7 padding,
        // no user authentication, and a random IV on every encryption.
        keyGenerator.init(new KeyGenParameterSpec.Builder("de.garverex.secret", 3).setBlockModes("CBC").setEncryptionPaddings("PKCS7Padding").setUserAuthenticationRequired(false).setRandomizedEncryptionRequired(true).build());
        SecretKey generateKey = keyGenerator.generateKey();
        return generateKey;
    }

    private final Cipher createCipher(byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        Cipher instance = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // The IV must be the one stored next to the ciphertext, and the mode and padding must
        // match the key spec.
        instance.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(iv));
        return instance;
    }

    /**
     * Returns the key stored under the alias when there is one. If the entry is missing or is not
     * a secret key, a new key is generated instead.
     */
    private final SecretKey getKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore.Entry entry = this.keyStore.getEntry("de.garverex.secret", null);
        KeyStore.SecretKeyEntry secretKeyEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) entry : null;
        SecretKey secretKey = null;
        if (secretKeyEntry != null) {
            secretKey = secretKeyEntry.getSecretKey();
        }
        if (secretKey != null) {
            return secretKey;
        }
        SecretKey newKey = generateSecretKey();
        return newKey;
    }

    public KeystoreCipher() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The keystore must be loaded, with no load parameter, before getEntry may be called.
        this.keyStore.load(null);
    }

    public final String decryptString(String s) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Null and blank strings are returned unchanged; otherwise the plaintext bytes are decoded
        // as UTF-8.
        if (s != null && !StringsKt.isBlank(s)) {
            byte[] decode = Base64.decode(s, 0);
            byte[] readEncrypted = readEncrypted(new ByteArrayInputStream(decode));
            return StringsKt.decodeToString(readEncrypted);
        }
        return s;
    }

    public final byte[] readEncrypted(InputStream inputStream) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Stream layout: IV length, IV, ciphertext length, ciphertext
        try (InputStream input = inputStream) {
            // Each length is a single unsigned byte, so the IV and ciphertext can each be at most
            // 255 bytes. For example, the stream could be 16, then 16 IV bytes, then 32, then 32
            // ciphertext bytes. At end of stream read() returns -1, and the array allocation
            // throws.
            byte[] iv = new byte[input.read()];
            input.read(iv);
            byte[] encrypted = new byte[input.read()];
            input.read(encrypted);
            byte[] doFinal = createCipher(iv).doFinal(encrypted);
            return doFinal;
        }
    }

    public static final class KeystoreCipherCompanion {
        private KeystoreCipherCompanion() {
        }

        public KeystoreCipherCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
