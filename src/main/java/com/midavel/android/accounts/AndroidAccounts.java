/*
 * Registers a server login as an Android account. The account name is built from the server host
 * and the login, and the access token is stored as the account password. Contacts and calendar
 * sync are then switched on, with periodic intervals read from the default preferences. Finally it
 * clears two per-account preference files. addSyncFrequency is the one place that schedules a
 * periodic sync.
 */
package com.midavel.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Creates Android accounts
 *
 */
public class AndroidAccounts {

    public static void add(Context context, String accountType, String url, String login, String accessToken) {

        try {

            URL serverUrl = new URL(url);
            // For a URL with host h and login u the name is "h/u"; the same name also keys the
            // preference files cleared below.
            String accountName = serverUrl.getHost() + '/' + login;
            Account androidAccount = new Account(accountName, accountType);
            Bundle userData = new Bundle();
            userData.putString("server", url);
            userData.putString("username", login);
            userData.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            userData.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            AccountManager manager = AccountManager.get(context);
            manager.addAccountExplicitly(androidAccount, accessToken, userData);
            ContentResolver.setIsSyncable(androidAccount, "com.android.contacts", 1);
            ContentResolver.setIsSyncable(androidAccount, "com.android.calendar", 1);
            ContentResolver.setSyncAutomatically(androidAccount, "com.android.contacts", true);
            ContentResolver.setSyncAutomatically(androidAccount, "com.android.calendar", true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Intervals are stored as strings in seconds, defaulting to 1800 for calendar and 3600
            // for contacts. A non-numeric value makes Long.valueOf throw NumberFormatException,
            // which this method does not catch.
            final String calendarSyncPeriod = prefs.getString("key_calendar_sync_period", "1800");
            final String contactSyncPeriod = prefs.getString("key_contact_sync_period", "3600");
            addSyncFrequency(androidAccount, "com.android.contacts", Long.valueOf(contactSyncPeriod));
            addSyncFrequency(androidAccount, "com.android.calendar", Long.valueOf(calendarSyncPeriod));

            String syncCalId = "BXCardDav/" + (accountName);
            // Slashes are replaced so the name suits a preferences file; for example
            // "BXCardDav/h/u" becomes "BXCardDav_h_u".
            String prefName = syncCalId.replaceAll("/", "_");
            SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            // commit writes synchronously, so the cleared state is stored before the method goes
            // on.
            settings.edit().clear().commit();

            syncCalId = "BXCalDav/" + (accountName);
            prefName = syncCalId.replaceAll("/", "_");
            settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            settings.edit().clear().commit();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


    }

    public static void addSyncFrequency(Account account, String authority, long seconds) {
        // Passes empty extras; the interval is given in seconds.
        ContentResolver.addPeriodicSync(account, authority, new Bundle(), seconds);
    }
}
