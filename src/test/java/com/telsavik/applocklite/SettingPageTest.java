/*
 * Taps rows of the settings list by position and checks what each one stores or starts. Positions
 * 0 and 1 are the two switches, 2 is share, 3 more apps and 4 rate. Each tap builds a fresh
 * SettingPage and returns the next activity the app started.
 */
package com.telsavik.applocklite;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.telsavik.applocklite.setting.SettingPage;
import com.telsavik.applocklite.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10 of JOBS.md: the settings page. */
@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // Taps the row of the settings list at this position.
    private Intent tap(int position) {
        ListView list = Robolectric.buildActivity(SettingPage.class).setup().get().getListView();
        // performItemClick needs a row view, so one is built from the adapter; the preference at
        // that position handles the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void switchesSetWhatTheReceiverAndPasswordScreenRead() {
        // Each switch starts off, so a single tap turns it on, and both keys then read true.
        tap(0);
        tap(1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lock_new_app", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.SHREAD_PREF_VIBRATE, false));
    }

    @Test
    public void shareMoreAppsAndRateOpenTheirLinks() {
        Intent share = tap(2);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the send intent, so the shared text is read from its EXTRA_INTENT.
        assertEquals(Constants.SHARE_APP, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // With no app for the store link, the web page is opened.
        assertEquals(Constants.MORE_APP_SECOND, tap(3).getDataString());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        // Once an activity resolves the store link, the first link is opened instead of the web
        // page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MORE_APP_FIST)), store);
        assertEquals(Constants.MORE_APP_FIST, tap(3).getDataString());

        // The rate link is the FIVE_STAR prefix followed by this app's package name.
        assertEquals(Constants.FIVE_STAR + app.getPackageName(), tap(4).getDataString());
    }
}
