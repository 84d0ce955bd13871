/*
 * Stand-in for the Facebook SDK's sign-in and share service (not served here). It signs nobody
 * in by itself: only LoginButton.setNextAccount, called by a test or a run, gives the account that
 * the next click on a LoginButton signs in.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
