package com.midavel.android.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.midavel.android.io.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;

import javax.crypto.BadPaddingException;

import org.junit.Test;

/**
 * The encrypted, length-prefixed block that AccountStorage writes after its header.
 */
public class AccountFileBlockTest {

    private static final byte[] ACCOUNTS = "[{\"login\":\"admin\",\"serverUrl\":\"https://portal.example\"}]"
            .getBytes(StandardCharsets.UTF_8);

    private static byte[] write(String password) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        IoUtils.serializeByteArray(Channels.newChannel(file), CryptoUtils.crypt(CryptoUtils.createCipherAES256(
                CryptoUtils.CipherMode.ENCRYPT, CryptoUtils.createSecretKeySpecAES256(password)), ACCOUNTS));
        return file.toByteArray();
    }

    private static byte[] read(byte[] file, String password) throws Exception {
        ReadableByteChannel in = Channels.newChannel(new ByteArrayInputStream(file));
        return CryptoUtils.crypt(CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT,
                CryptoUtils.createSecretKeySpecAES256(password)), IoUtils.deserializeByteArray(in));
    }

    @Test
    public void blockReadsBackWithTheSameKeyOnly() throws Exception {
        byte[] file = write("storage password");
        assertArrayEquals(ACCOUNTS, read(file, "storage password"));
        try {
            read(file, "another password");
            fail("decrypted with a wrong key");
        } catch (BadPaddingException expected) {
        }
    }

    @Test(expected = java.io.EOFException.class)
    public void truncatedBlockFails() throws Exception {
        byte[] file = write("storage password");
        read(java.util.Arrays.copyOf(file, file.length - 1), "storage password");
    }
}
