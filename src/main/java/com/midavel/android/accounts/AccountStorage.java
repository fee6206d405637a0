/*
 * Keeps the saved accounts in a static in-memory list backed by an encrypted file named
 * accounts.dat in the app's files directory. init must run first: it sets the file path, builds a
 * key spec with CryptoUtils from a string resource, and loads the list. Loading tries the
 * versioned JSON format, then a legacy Java-serialized format, and falls back to an empty list.
 * Each add or remove rewrites the whole file in the versioned format and then calls the single
 * optional DataSetObserver. fromPreferences rebuilds the current account from stored preferences
 * for comparison.
 */
package com.midavel.android.accounts;

import android.content.Context;
import android.database.DataSetObserver;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.auth.Authorization;
import com.midavel.android.crypto.CryptoUtils;
import com.midavel.android.io.IoUtils;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.ObjectBinder;
import flexjson.ObjectFactory;
import flexjson.transformer.StringTransformer;
import flexjson.transformer.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class AccountStorage {

    /**
     * Thrown when the header does not match. The generic catch in readAccountsV2 turns it into a
     * null result.
     */
    private static class AccountFormatException extends Exception {

        public AccountFormatException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * A null result means the format was not recognized or could not be read, and readAccounts
     * then tries the next reader.
     */
    private interface AccountReader {
        public List<UserAccount> read(InputStream in);
    }

    private static class OldFormatAccountReader implements AccountReader {
        @Override
        public List<UserAccount> read(InputStream in) {
            List<UserAccount> result = null;
            try {
                ObjectInputStream ois = new ObjectInputStream(in);
                AccountsArray accounts = (AccountsArray) ois.readObject();
                result = new LinkedList<UserAccount>();
                for (Account account : accounts) {
                    result.add(new UserAccount(account));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    private static class AccountV2_Reader implements AccountReader {
        @Override
        public List<UserAccount> read(InputStream in) {
            // The given stream is ignored because readAccountsV2 opens the file itself.
            // readAccounts still opens and closes a cipher stream around this call.
            return readAccountsV2();
        }
    }

    /**
     * The header bytes use the platform default charset.
     */
    private final static byte[] VERSION_ID_V2 = "ACCLSTv2.0".getBytes();
    /**
     * Held while the list is replaced, changed or written to the file. The read-only lookups below
     * do not take it.
     */
    private final static Object ACCOUNT_LIST_LOCK = new Object();
    private static File accountStoragePath = null;
    private static SecretKeySpec storageSecretKeySpec = null;
    private static List<UserAccount> accounts = null;
    /**
     * Set when the removed account equals the one from preferences. It stays true until
     * resetCurrentAccountDeletionStatus is called.
     */
    private static boolean currentAccountWasDeleted = false;

    private static DataSetObserver dataSetObserver = null;

    private static final JSONSerializer jsonSerializer = new JSONSerializer();
    private static final JSONDeserializer<UserAccount> accountJsonDeserializer = new JSONDeserializer<UserAccount>();
    /**
     * Each URL is written to JSON as its string form.
     */
    private static final Transformer URL_TRANSFORMER = new StringTransformer() {
        public void transform(Object object) {
            super.transform(object.toString());
        }
    };

    /**
     * Turns a JSON string back into a URL, and null stays null. A malformed URL is wrapped in a
     * RuntimeException, and the catch in readAccountsV2 turns that into a failed read.
     */
    private static final ObjectFactory URL_OBJECT_FACTORY = new ObjectFactory() {
        @Override
        public Object instantiate(ObjectBinder objectBinder, Object value, Type type, Class aClass) {
            try {
                return value != null ? new URL(value.toString()) : null;
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
    };

    static {
        // Excluding "*.class" drops the class-name property that flexjson adds by default.
        jsonSerializer.transform(URL_TRANSFORMER, URL.class).exclude("*.class");
        accountJsonDeserializer.use(URL.class, URL_OBJECT_FACTORY);
    }

    /**
     * Must run before any other method. Until it does, the path, the key and the accounts list are
     * all null.
     */
    public static void init(Context context) {
        accountStoragePath = new File(context.getFilesDir(), "accounts.dat");
        String password = context.getResources().getString(R.string.accountStoragePassword);
        storageSecretKeySpec = CryptoUtils.createSecretKeySpecAES256(password);
        readAccounts();
    }

    public static void setDataSetObserver(DataSetObserver observer) {
        dataSetObserver = observer;
    }

    public static boolean isEmpty() {
        return accounts.isEmpty();
    }

    public static List<UserAccount> getAccounts() {
        // Returns the same list object that this class changes, so callers see later updates.
        return accounts;
    }

    public static void addOrUpdate(UserAccount account) {
        // A stored account equal to this one (same server URL and login) is removed, and the new
        // object goes to the front. The file is rewritten under the lock, and the observer is
        // called after the lock is released.
        Utils.assertNotNull(account, "account");
        synchronized (ACCOUNT_LIST_LOCK) {
            accounts.remove(account);
            accounts.add(0, account);
            writeAccounts();
        }
        notifyAboutChanges();
    }

    public static boolean exists(UserAccount account) {
        return find(account) != null;
    }

    public static UserAccount findByPushNotificationId(String pushNotificationId) {
        // A linear scan that skips accounts without a push ID.
        Utils.assertNotNull(pushNotificationId, "pushNotificationId");
        for (UserAccount account : accounts)
            if (account.pushNotificationId != null && account.pushNotificationId.equals(pushNotificationId))
                return account;
        return null;
    }

    public static UserAccount find(UserAccount accountToFind) {
        // indexOf uses equals, so the stored instance comes back, and it may have a different
        // password or avatar than the argument.
        int index = accounts.indexOf(accountToFind);
        return index >= 0 ? accounts.get(index) : null;
    }

    /**
     * Matches on the hash of server URL and login. If two accounts share a hash, the first one in
     * list order is returned.
     */
    public static UserAccount find(int accountHashCode) {
        for (UserAccount account : accounts) {
            if (account.hashCode() == accountHashCode)
                return account;
        }
        return null;
    }

    public static void remove(UserAccount accountToBeRemoved) {
        remove(accountToBeRemoved, true);
    }

    public static void removeWithoutClearingPrefs(UserAccount accountToBeRemoved) {
        remove(accountToBeRemoved, false);
    }

    private static void remove(UserAccount accountToBeRemoved, boolean clearPrefs) {
        // The current account is read before the lock and compared after the file is written. With
        // clearPrefs false, the deletion flag is still set, but the authorization data is kept.
        UserAccount currentAccount = fromPreferences();
        synchronized (ACCOUNT_LIST_LOCK) {
            accounts.remove(accountToBeRemoved);
            writeAccounts();
        }
        if (currentAccount != null && accountToBeRemoved.equals(currentAccount)) {
            currentAccountWasDeleted = true;
            if (clearPrefs) {
                Authorization.clearData();
            }
        }
        notifyAboutChanges();
    }

    public static boolean currentAccountWasDeleted() {
        return currentAccountWasDeleted;
    }

    public static void resetCurrentAccountDeletionStatus() {
        currentAccountWasDeleted = false;
    }

    public static UserAccount fromPreferences() {
        Pref mPref = AppActivity.instance.mPref;
        UserAccount currentAccount = mPref.getAccount();
        if (currentAccount == null) {
            String serverName = mPref.getServerString();
            String serverProtocol = mPref.getServerProtocol();
            String userName = mPref.getUserName();
            String password = mPref.getPassword();
            try {
                if (serverName != null && serverProtocol != null && userName != null && password != null) {
                    String port = mPref.getServerPort();
                    URL serverUrl = null;
                    try {
                        serverUrl = new URL(serverName);
                    } catch(MalformedURLException e) {
                        e.printStackTrace();
                    }

                    if (serverUrl == null)
                        serverUrl = new URL(String.format("%s://%s%s", serverProtocol, serverName, port.isEmpty() ? "" : String.format(":%s", port)));
                    currentAccount = new UserAccount(serverUrl, userName, password);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return currentAccount;
    }

    private static void readAccounts() {
        // The versioned format is tried first, then the legacy one, then an empty list. Only the
        // final assignment is done under the lock.
        List<UserAccount> list = readAccounts(new AccountV2_Reader());
        if (list == null) {
            list = readAccounts(new OldFormatAccountReader());
        }
        if (list == null) {
            list = new LinkedList<UserAccount>();
        }
        synchronized (ACCOUNT_LIST_LOCK) {
            accounts = list;
        }
    }

    private static List<UserAccount> readAccounts(AccountReader accountReader) {
        List<UserAccount> result = null;
        // Returns null without calling the reader when the stream cannot be created, for example
        // when the file does not exist.
        InputStream in = createInputStream();
        if (in != null) {
            result = accountReader.read(in);
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void writeAccounts() {
        // Always writes the versioned format, so a file read through the legacy reader is
        // converted on the next write.
        writeAccountsV2();
    }

    /**
     * Returns null when there is a key, algorithm or padding error, or when the file is missing.
     */
    private static InputStream createInputStream() {
        InputStream in = null;
        try {
            Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
            in = new CipherInputStream(new FileInputStream(accountStoragePath), cipher);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return in;
    }

    private static void notifyAboutChanges() {
        if (dataSetObserver != null) {
            dataSetObserver.onChanged();
        }
    }

    /**
     * The file holds the header bytes, then one byte array written by IoUtils, which is decrypted
     * as a whole. The JSON is first parsed into generic objects. Each one is then serialized again
     * and deserialized as a UserAccount so that the URL factory applies. Any failure gives null.
     */
    private static List<UserAccount> readAccountsV2() {
        List<UserAccount> result = null;
        FileChannel in = null;
        try {
            in = new FileInputStream(accountStoragePath).getChannel();
            byte[] buffer = new byte[VERSION_ID_V2.length];
            // One channel read may return fewer bytes than asked for. A short header is treated as
            // a failure.
            int bytesRead = in.read(ByteBuffer.wrap(buffer));
            if (bytesRead != buffer.length)
                throw new IOException(String.format("Expected %s bytes for version ID, got %s", buffer.length, bytesRead));
            if (!Arrays.equals(buffer, VERSION_ID_V2))
                throw new AccountFormatException(String.format(
                        "Version ID doesn't match: expected '%s' (%s), got '%s' (%s)",
                        new String(Hex.encodeHex(VERSION_ID_V2)), new String(VERSION_ID_V2),
                        new String(Hex.encodeHex(buffer)), new String(buffer)));
            buffer = IoUtils.deserializeByteArray(in);
            Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
            byte[] decryptedData = CryptoUtils.crypt(cipher, buffer);
            JSONDeserializer<List<Object>> deserializer = new JSONDeserializer<List<Object>>();
            // Decoded with the default charset, the same one writeAccountsV2 uses in getBytes.
            List<Object> parsedAccounts = deserializer.deserialize(new String(decryptedData));
            result = new LinkedList<UserAccount>();
            for (Object parsedAccount : parsedAccounts) {
                result.add(accountJsonDeserializer.deserialize(jsonSerializer.deepSerialize(parsedAccount), UserAccount.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static void writeAccountsV2() {
        FileChannel out = null;
        try {
            // FileOutputStream truncates the existing file before anything is written.
            out = new FileOutputStream(accountStoragePath).getChannel();
            long versionIdPosition = out.position();
            // zeroed placeholder; the real version ID is written only after the data
            out.write(ByteBuffer.wrap(new byte[VERSION_ID_V2.length]));
            out.force(false);
            // Serializes the whole in-memory list, so callers must change the list before calling
            // this.
            byte[] plainData = jsonSerializer.deepSerialize(accounts).getBytes();
            Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.ENCRYPT, storageSecretKeySpec);
            IoUtils.serializeByteArray(out, CryptoUtils.crypt(cipher, plainData));
            out.force(false);
            out.position(versionIdPosition);
            out.write(ByteBuffer.wrap(VERSION_ID_V2));
            out.force(false);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
