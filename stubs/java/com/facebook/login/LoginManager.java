package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager: no Facebook service here; a sign-in answers the
 * registered callback at once with the outcome a run or test sets in {@link #outcome}, on success
 * with a token made from the application id and the permissions asked for.
 */
public class LoginManager {
    public enum Outcome { SUCCESS, CANCEL, ERROR }

    public static Outcome outcome = Outcome.SUCCESS;

    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * callbackManager is ignored here, unlike the SDK.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (outcome == Outcome.CANCEL) {
            callback.onCancel();
        } else if (outcome == Outcome.ERROR) {
            callback.onError(new FacebookException("sign-in failed for " + FacebookSdk.getApplicationId()));
        } else {
            String token = (FacebookSdk.getApplicationId() + "-" + String.join("-", permissions)).replaceAll("[^\\w.-]", "_");
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        }
    }

    /**
     * Empty here; the SDK clears the current token.
     */
    public void logOut() {
    }
}
