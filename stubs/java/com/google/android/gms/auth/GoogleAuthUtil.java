package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Play services' GoogleAuthUtil: no Google service here. A token is made from the
 * account and the scope; an invalidated token is not handed out again. Fails with
 * GoogleAuthException when a run or test sets GoogleApiClient.outcome to ERROR.
 */
public final class GoogleAuthUtil {
    private static final Set<String> invalidated = new HashSet<>();

    /**
     * No main-thread check here, though Play services' getToken throws there.
     */
    public static synchronized String getToken(Context context, String account, String scope) throws IOException, GoogleAuthException {
        if (GoogleApiClient.outcome == GoogleApiClient.Outcome.ERROR)
            throw new GoogleAuthException("no token for " + account);
        String base = (account + "-" + scope).replaceAll("[^\\w.-]", "_");
        String token = base;
        for (int i = 1; invalidated.contains(token); i++) token = base + "-" + i;
        return token;
    }

    public static synchronized void invalidateToken(Context context, String token) {
        invalidated.add(token);
    }
}
