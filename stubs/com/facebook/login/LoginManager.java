// Stand-in for the Facebook SDK's class of the same name: sign-in is not rebuilt here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Starts the login screen (ACTION_LOGIN) for a result under REQUEST_CODE. Its answer is
 * RESULT_OK with EXTRA_USER_ID, EXTRA_ACCESS_TOKEN and EXTRA_EXPIRES_IN (seconds), a cancel, or
 * CallbackManager.EXTRA_ERROR for a refused login.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_EXPIRES_IN = "expires_in";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler<LoginResult>(callback) {
            @Override
            protected LoginResult result(Intent data) {
                long expiresAt = System.currentTimeMillis() + data.getLongExtra(EXTRA_EXPIRES_IN, 0) * 1000;
                AccessToken token = new AccessToken(data.getStringExtra(EXTRA_USER_ID),
                        data.getStringExtra(EXTRA_ACCESS_TOKEN), new Date(expiresAt));
                AccessToken.setCurrentAccessToken(token);
                return new LoginResult(token);
            }

            @Override
            protected FacebookException error(String message) {
                return new FacebookAuthorizationException(message);
            }
        });
    }

    /**
     * Clears only the current token, while the SDK's logOut also clears the current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Sends a plain ACTION_LOGIN intent, whereas the SDK opens its own login activity or the
     * Facebook app.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
