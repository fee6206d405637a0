/*
 * Holds the current user account and an authorization flag in static fields. Each accessor
 * synchronizes on the class, so a single read or write is atomic, but a read followed by a write
 * is not.
 */
package com.midavel.android;

import com.midavel.android.accounts.UserAccount;

public class GlobalState
{
	private static UserAccount currentAccount = null;
	private static boolean loggedInUserIsAuthorized = false;

	public synchronized static UserAccount getCurrentAccount()
	{
		return currentAccount;
	}

	public synchronized static void setCurrentAccount(UserAccount currentAccount)
	{
		GlobalState.currentAccount = currentAccount;
	}

	public synchronized static boolean isLoggedInUserIsAuthorized()
	{
		return loggedInUserIsAuthorized;
	}

	public synchronized static void setLoggedInUserIsAuthorized(boolean loggedInUserIsAuthorized)
	{
		GlobalState.loggedInUserIsAuthorized = loggedInUserIsAuthorized;
	}
}
