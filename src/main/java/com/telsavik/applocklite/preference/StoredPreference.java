/*
 * Caches the service-enabled flag and the password from the default SharedPreferences, and reloads
 * both whenever any key changes through the registered listener. savePassword updates the cache at
 * once and writes synchronously with commit; getPassword returns Constants.DEFAULT_PASSWORD until
 * a password is stored.
 */
package com.telsavik.applocklite.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telsavik.applocklite.utils.Constants;

/**
 *  This class is responsible for storing the preference such as password etc.
 */
public class StoredPreference implements SharedPreferences.OnSharedPreferenceChangeListener{
    private static final String PREF_SERVICE_ENABLED = "service_enabled";
    private static final String PREF_PASSWORD = "password";
    private boolean mServiceEnabled;
    private String mPassword;
    private SharedPreferences mPref;

    public StoredPreference(Context context){
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences keeps listeners only weakly, so this object must stay referenced for
        // the reloads to keep happening.
        mPref.registerOnSharedPreferenceChangeListener(this);
        reloadPreferences();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key){
        reloadPreferences();
    }

    private void reloadPreferences(){
        mServiceEnabled = mPref.getBoolean(PREF_SERVICE_ENABLED, false);
        mPassword = mPref.getString(PREF_PASSWORD, Constants.DEFAULT_PASSWORD);
    }

    public void savePassword(String password){
        // Setting the field first means getPassword returns the new value before the change
        // callback runs.
        mPassword = password;
        mPref.edit().putString(PREF_PASSWORD,password).commit();
    }

    public String getPassword(){
        return mPassword;
    }
}
