package com.telsavik.applocklite.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.telsavik.applocklite.R;
import com.telsavik.applocklite.utils.Constants;

/**
 * Settings in the default shared preferences: "lock_new_app" (read by PackageChangeReceiver) and
 * "vibrate" (read by PasswordChange), plus share, more apps and rate.
 */
public class SettingPage extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys looked up below must exist in R.xml.setting. findPreference returns null for an
        // unknown key, and setting its listener would throw.
        addPreferencesFromResource(R.xml.setting);
        // Coming back from this page does not ask for the password again.
        Constants.SETTING_PAGE = false;

        findPreference("share").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, Constants.SHARE_APP);
                // The chooser asks for an app every time instead of using a default.
                startActivity(Intent.createChooser(share, "Share via"));
                // Returning true marks the click as handled.
                return true;
            }
        });
        findPreference("more_apps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent moreApps = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MORE_APP_FIST));
                // Without a store app to open the first link, the web page is opened instead.
                if (moreApps.resolveActivity(getPackageManager()) == null) {
                    moreApps.setData(Uri.parse(Constants.MORE_APP_SECOND));
                }
                startActivity(moreApps);
                return true;
            }
        });
        findPreference("rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // FIVE_STAR followed by this package name makes the rating link for this app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.FIVE_STAR + getPackageName())));
                return true;
            }
        });
    }
}
