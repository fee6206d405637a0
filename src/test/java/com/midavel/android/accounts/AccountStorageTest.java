/*
 * A Robolectric test of AccountStorage's file in the app's files directory. Two accounts are
 * added, then init reloads them, which must give newest-first order and the stored password back.
 * The file is then rewritten with the same header but content encrypted under a key from a
 * different password. Another init must treat it as holding no accounts.
 */
package com.midavel.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.midavel.android.R;
import com.midavel.android.crypto.CryptoUtils;
import com.midavel.android.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStorageTest {

    @Test
    public void accountsSurviveARestartAndAFileUnderAnotherKeyReadsAsNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountStorage.init(context);
        UserAccount first = new UserAccount(new URL("https://a.example"), "anna", "pw1");
        UserAccount second = new UserAccount(new URL("https://b.example:8443"), "boris", "pw2");
        AccountStorage.addOrUpdate(first);
        AccountStorage.addOrUpdate(second);

        // Calling init again rereads accounts.dat, so the checks below test what was persisted
        // rather than the list built in memory.
        AccountStorage.init(context);
        // boris was added last, so he comes first.
        assertEquals(Arrays.asList(second, first), AccountStorage.getAccounts());
        // find locates the stored entry for an equal account and returns it with its password.
        assertEquals("pw1", AccountStorage.find(first).password);

        // the same layout written under a key from another password
        File file = new File(context.getFilesDir(), "accounts.dat");
        try (FileChannel out = new FileOutputStream(file).getChannel()) {
            out.write(ByteBuffer.wrap("ACCLSTv2.0".getBytes()));
            IoUtils.serializeByteArray(out, CryptoUtils.crypt(CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.ENCRYPT,
                    CryptoUtils.createSecretKeySpecAES256("another password")), "[{\"login\":\"eve\"}]".getBytes()));
        }
        AccountStorage.init(context);
        // Content that fails to decrypt under the app's key is read as an empty list instead of
        // raising an error.
        assertTrue(AccountStorage.isEmpty());
    }
}
