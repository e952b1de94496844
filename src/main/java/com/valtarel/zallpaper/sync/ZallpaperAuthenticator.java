/*
 * Stub authenticator for the app's sync account type. initializeSyncAdapter adds its account
 * directly with AccountManager.addAccountExplicitly, which needs none of these callbacks, so each
 * one throws UnsupportedOperationException instead of returning an error bundle.
 */
package com.valtarel.zallpaper.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator of the app's own sync account. The app has no sign-in: it keeps no password or
 * token, so every request is answered as unsupported.
 */
public class ZallpaperAuthenticator extends AbstractAccountAuthenticator {

    public ZallpaperAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Any caller, including the system account settings, gets an exception here, not an empty
        // bundle.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Adding the account from outside the app is refused; initializeSyncAdapter adds the only
        // account without coming through here.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // No token is ever issued, because the wallpaper requests carry no credentials.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
