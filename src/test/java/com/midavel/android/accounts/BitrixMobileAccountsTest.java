/*
 * Checks the saved portal list kept through the application context. The list starts empty, a
 * repeated address is stored once in its first-saved position, and writing back an edited list
 * replaces what was stored.
 */
package com.midavel.android.accounts;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitrixMobileAccountsTest {

    @Test
    public void savedPortalsAreKeptOnceAndCanBeRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        BitrixMobileAccounts.initialize(context);
        // The read comes straight after initialize, so a fresh sandbox must give an empty list
        // here.
        assertEquals(Arrays.asList(), BitrixMobileAccounts.getArrayAccounts(context));
        BitrixMobileAccounts.saveAccount(context, "https://a.example");
        BitrixMobileAccounts.saveAccount(context, "https://b.example");
        // Saving the first address again must neither add a second entry nor move it behind the
        // second one.
        BitrixMobileAccounts.saveAccount(context, "https://a.example");
        ArrayList<String> accounts = BitrixMobileAccounts.getArrayAccounts(context);
        assertEquals(Arrays.asList("https://a.example", "https://b.example"), accounts);

        accounts.remove("https://a.example");
        // update takes the whole edited list, so the next read shows only what remained.
        BitrixMobileAccounts.update(context, accounts);
        assertEquals(Arrays.asList("https://b.example"), BitrixMobileAccounts.getArrayAccounts(context));
    }
}
