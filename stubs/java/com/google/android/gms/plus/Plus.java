package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

/** Stand-in for Play services' Plus: the API and account API the app signs in with. */
public final class Plus {
    public static final Api API = new Api();
    public static final Account AccountApi = new Account();
}
