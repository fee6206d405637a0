package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Play services' Plus Account API: the signed-in account is {@link #name}, which a run or test may set. */
public class Account {
    public static String name = "user@example.com";

    Account() {
    }

    public String getAccountName(GoogleApiClient client) {
        return name;
    }

    /**
     * Does nothing in this stub.
     */
    public void clearDefaultAccount(GoogleApiClient client) {
    }

    public void revokeAccessAndDisconnect(GoogleApiClient client) {
        client.disconnect();
    }
}
