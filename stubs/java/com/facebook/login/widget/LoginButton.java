/*
 * Stand-in for the Facebook SDK's sign-in and share service (not served here). It signs nobody
 * in by itself: only LoginButton.setNextAccount, called by a test or a run, gives the account that
 * the next click on a LoginButton signs in.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

/**
 * A click while signed in signs out. Otherwise it signs in the account given by setNextAccount,
 * once, and the registered callback gets onSuccess; with none given it gets onCancel.
 */
public class LoginButton extends Button {

    private static String[] nextAccount;

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                click();
            }
        });
    }

    /** The account (user id, token, name) that the next click signs in. */
    public static void setNextAccount(String userId, String token, String name) {
        nextAccount = new String[]{userId, token, name};
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void click() {
        if (AccessToken.getCurrentAccessToken() != null) {
            Profile.setCurrentProfile(null);
            AccessToken.setCurrentAccessToken(null);
        } else if (nextAccount != null) {
            AccessToken token = new AccessToken(nextAccount[1], nextAccount[0]);
            Profile profile = new Profile(nextAccount[0], nextAccount[2]);
            nextAccount = null;
            Profile.setCurrentProfile(profile);
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        } else if (callback != null) {
            callback.onCancel();
        }
    }
}
