/*
 * Saves, reads and removes string values in the app's default SharedPreferences. Each value is
 * keyed by the name() of a UserPreferences constant, so all callers using one constant share one
 * entry.
 */
package org.symetor.radioapp.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.symetor.radioapp.enums.UserPreferences;

public class PrefUtil {
    private SharedPreferences sp;

    public PrefUtil(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void savePreference(UserPreferences pref, String token) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(pref.name(), token);
        editor.apply();
    }

    public String getPreference(UserPreferences pref) {
        // Returns null when the key was never saved or has been cleared.
        return sp.getString(pref.name(), null);
    }

    public void clearPreference(UserPreferences pref) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(pref.name());
        editor.apply();
    }
}
