/*
 * Stand-in for the Facebook SDK's sign-in and share service (not served here). It signs nobody
 * in by itself: only LoginButton.setNextAccount, called by a test or a run, gives the account that
 * the next click on a LoginButton signs in.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Sign-in here answers at the click, so no activity result is ever ours. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
