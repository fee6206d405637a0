/*
 * Callers derive a key from a password, build a cipher for one direction with it, then pass whole
 * byte arrays through crypt. Decrypting needs the same password used to encrypt.
 */
package com.midavel.android.crypto;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 with a key derived from a password (SHA-256 of its UTF-8 bytes).
 */
public class CryptoUtils {

    public enum CipherMode {
        ENCRYPT(Cipher.ENCRYPT_MODE), DECRYPT(Cipher.DECRYPT_MODE);

        final int mode;

        CipherMode(int mode) {
            this.mode = mode;
        }
    }

    /**
     * PKCS5 padding always adds 1 to 16 bytes, so 20 bytes encrypt to 32 and 16 bytes also to 32.
     * No IV is used, so init takes only the key.
     */
    private static final String AES256_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static SecretKeySpec createSecretKeySpecAES256(String password) {
        try {
            // The 32-byte digest gives a 256-bit key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(Charset.forName("UTF-8")));
            return new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides SHA-256
            throw new IllegalStateException(e);
        }
    }

    public static Cipher createCipherAES256(CipherMode mode, SecretKeySpec key)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(AES256_TRANSFORMATION);
        cipher.init(mode.mode, key);
        return cipher;
    }

    /**
     * doFinal processes the whole array and resets the cipher, which can then be reused with the
     * same mode and key.
     */
    public static byte[] crypt(Cipher cipher, byte[] data) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.doFinal(data);
    }
}
