/*
 * Decrypts and encrypts stored strings such as passwords. decrypt tries three ways in turn: the
 * keystore cipher, then DES with the key from buildKey, and finally plain Base64. encrypt uses the
 * DES path and falls back to plain Base64 of the text. Both pass null or blank input through
 * unchanged.
 */
package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import logging.Logger;
import org.tinylog.Level;

@Deprecated
public class LegacyDesCipher {

    private final String charset = "UTF-8";
    private final String algorithm = "DES";

    private SecretKey buildKey() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // DESKeySpec takes only the first 8 bytes of the given material as the key.
        DESKeySpec keySpec = new DESKeySpec("<des-key-placeholder>".getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
        SecretKey key = keyFactory.generateSecret(keySpec);
        return key;
    }

    public String decrypt(final String s) {
        if (s == null || s.trim().length() == 0) {
            return s;
        }
        try {
            // Values encrypted under the keystore key decrypt here. Anything else makes this call
            // throw and falls through to DES.
            return new KeystoreCipher().decryptString(s);
        } catch (Exception ignore) {
            Logger.log(Level.DEBUG, "The decoding was still done with the old and deprecated encoder: " + ignore);
        }
        try {
            SecretKey key = buildKey();

            byte[] encoded = Base64.decode(s, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] original = cipher.doFinal(encoded);

            return new String(original);
        } catch (Exception ex) {
            // When DES fails, the input is read as plain Base64, matching encrypt's fallback.
            // Input that is not valid Base64 makes this call throw out of decrypt.
            return new String(Base64.decode(s, Base64.DEFAULT));
        }
    }

    public String encrypt(final String s) {
        if (s == null || s.trim().length() == 0) {
            return s;
        }
        try {
            SecretKey key = buildKey();

            byte[] cleartext = s.getBytes(charset);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] encrypted = cipher.doFinal(cleartext);

            // Base64.DEFAULT inserts line breaks into long output, and decrypt's Base64.decode
            // accepts them.
            String strDecrypted = Base64.encodeToString(encrypted, Base64.DEFAULT);

            return strDecrypted;
        } catch (Exception ex) {
            // This output is only Base64, and decrypt's last branch reads it back.
            String strDecrypted = Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
            return strDecrypted;
        }
    }
}
