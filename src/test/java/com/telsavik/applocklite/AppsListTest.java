/*
 * Drives the launcher activity AppsList under Robolectric: first-run password setup, the
 * usage-access dialog, the password prompt on opening, the filtered and sorted app list, locking
 * and unlocking rows, and the menu. The static helpers are shared with the service tests: they
 * reset the Constants flags, install fake packages, fake usage stats and type into the password
 * screen. Each test launches the activity, waits for its background load to finish, then checks
 * started activities, toasts, dialogs and Storage.
 */
package com.telsavik.applocklite;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsavik.applocklite.database.Storage;
import com.telsavik.applocklite.password.PasswordChange;
import com.telsavik.applocklite.preference.StoredPreference;
import com.telsavik.applocklite.service.LockScreenNotification;
import com.telsavik.applocklite.setting.SettingPage;
import com.telsavik.applocklite.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-9 of JOBS.md, from the launcher activity AppsList as the app joins its screens. */
@RunWith(RobolectricTestRunner.class)
public class AppsListTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Run before any screen is built, since PasswordChange decides between setting and
        // checking a password partly from DEFAULT_CHANGE_PASSWORD.
        resetConstants();
    }

    // Constants is process-wide state that outlives each test here.
    static void resetConstants() {
        Constants.SETTING_WARNING = true;
        Constants.SETTING_PAGE = true;
        Constants.APP_IS_LOCKED = false;
        Constants.FROM_SERVICE_PAGE = false;
        Constants.DEFAULT_CHANGE_PASSWORD = false;
        Constants.DEFAULT_OPEN_HOME_PAGE = false;
    }

    /**
     * Registers a package with the shadow package manager; the label comes from nonLocalizedLabel,
     * and flags such as FLAG_SYSTEM let a test check which apps the list keeps.
     */
    static void install(Context context, String name, String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    // Usage stats that show this package in use now, as a device with usage access reports them.
    static void grantUsageAccess(Context context, String packageName) {
        // The stats window runs from 500 ms before now to a minute after it, with last use at now,
        // so a query made within that minute still sees this package as just used.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 500).setLastTimeStamp(now + 60000).setLastTimeUsed(now).build());
    }

    private AppsList launch() throws InterruptedException {
        // setup() runs create, start and resume; the wait that follows makes assertions see the
        // loaded rows.
        AppsList activity = Robolectric.buildActivity(AppsList.class).setup().get();
        waitForList(activity);
        return activity;
    }

    private static void waitForList(AppsList activity) throws InterruptedException {
        // An AsyncTask turns FINISHED only after its result is handled on the main looper, which
        // Robolectric does not run by itself, so each pass idles it; the 10 ms sleep gives the
        // background thread time to work.
        while (activity.loadApplicationTask.getStatus() != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs whatever the finished task queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the password screen that the last screen started, as the system would.
    private PasswordChange nextPasswordScreen(boolean fromService) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordChange.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of passing by default.
        assertEquals(fromService, intent.getBooleanExtra("LockerService", !fromService));
        return Robolectric.buildActivity(PasswordChange.class, intent).setup().get();
    }

    static void type(Activity screen, String password) {
        ((EditText) screen.findViewById(R.id.passwordField)).setText(password);
        // This is the OK button that the layout binds to PasswordChange.submit.
        click(screen.findViewById(R.id.passwordOk));
    }

    // A tap, and the frame that follows it.
    static void click(View view) {
        view.performClick();
        // Idling runs the toasts, dialogs and starts the click posted, before any assertion reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list(AppsList activity) {
        ListView list = (ListView) activity.findViewById(R.id.installed_app_list);
        // A ListView creates child rows only during layout, so it is measured and laid out at 480
        // by 800 before getChildAt is used.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowName(ListView list, int position) {
        // The position is a child index, so it is valid only for rows that layout has created.
        return ((TextView) list.getChildAt(position).findViewById(R.id.list_app_name)).getText().toString();
    }

    @Test
    public void firstRunSetsThePasswordAndRefusesAnEmptyOne() throws Exception {
        // With no saved password the stored value is the default, so the screen opens in set mode:
        // the empty entry is refused and leaves the default, then 1234 is saved and the screen
        // closes.
        launch();
        PasswordChange screen = nextPasswordScreen(false);
        type(screen, "");
        assertEquals("Please type a password", ShadowToast.getTextOfLatestToast());
        assertEquals(Constants.DEFAULT_PASSWORD, new StoredPreference(app).getPassword());
        type(screen, "1234");
        assertEquals("1234", new StoredPreference(app).getPassword());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutUsageAccessTheInformationDialogAsksForIt() throws Exception {
        // A saved password keeps the first-run screen away, and with no usage stats faked the
        // launch shows the information dialog.
        new StoredPreference(app).savePassword("1234");
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.info_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        // The positive button starts other services too, so the queue is drained until the overlay
        // service shows up.
        Intent overlay = shadowOf(app).getNextStartedService();
        while (!LockScreenNotification.class.getName().equals(overlay.getComponent().getClassName())) {
            overlay = shadowOf(app).getNextStartedService();
        }
        assertFalse(Constants.SETTING_WARNING);

        // A second launch shows the dialog again; declining it closes the activity.
        AppsList declined = launch();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(declined.isFinishing());
    }

    @Test
    public void openingTheAppAsksForThePassword() throws Exception {
        new StoredPreference(app).savePassword("1234");
        // Vibration is switched on so that a wrong password can be checked for a vibration of
        // VIBRATE_TIME.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.SHREAD_PREF_VIBRATE, true).commit();
        grantUsageAccess(app, "com.example.maps");
        ActivityController<AppsList> controller = Robolectric.buildActivity(AppsList.class).setup();
        waitForList(controller.get());
        PasswordChange screen = nextPasswordScreen(false);

        type(screen, "9999");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) screen.findViewById(R.id.passwordField)).getText().toString());
        assertEquals(Constants.VIBRATE_TIME, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(screen.isFinishing());

        // Back goes home, and opening the app again asks again.
        screen.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Stopping and restarting stands for leaving and reopening the app, which must start the
        // password screen again.
        controller.pause().stop().restart().start().resume();
        screen = nextPasswordScreen(false);

        type(screen, "1234");
        assertTrue(screen.isFinishing());
        // After the right password, a pause and resume starts nothing more and the list is shown.
        controller.pause().resume();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, list(controller.get()).getVisibility());
    }

    @Test
    public void listsNonSystemAppsOnceSortedByName() throws Exception {
        install(app, "maps", "com.example.maps", 0);
        install(app, "Settings", "com.example.settings", ApplicationInfo.FLAG_SYSTEM);
        install(app, "Browser", "com.example.browser", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        install(app, "Camera", "com.example.camera", 0);
        // Two launches make the second load run over a table the first one already filled. Five
        // packages exist counting the app itself; only Settings, a system app without the updated
        // flag, is dropped, so four rows in both list and table show no app was stored twice.
        launch();
        AppsList activity = launch();
        ListView list = list(activity);
        // The app itself is listed too; an updated system app counts as the user's.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("App Locker", rowName(list, 0));
        assertEquals("Browser", rowName(list, 1));
        assertEquals("Camera", rowName(list, 2));
        assertEquals("maps", rowName(list, 3));
        assertEquals(4, new Storage(app).getUserRecord().getCount());
    }

    @Test
    public void alreadyLockedAppsLeaveTheListAsItIsShown() throws Exception {
        install(app, "Camera", "com.example.camera", 0);
        install(app, "Maps", "com.example.maps", 0);
        install(app, "Notes", "com.example.notes", 0);
        Storage storage = new Storage(app);
        // With Camera and Notes already locked, only the app itself and Maps remain, Maps at child
        // index 1.
        storage.insertRecord("Camera", "com.example.camera", "false", app.getDrawable(R.drawable.lock));
        storage.insertRecord("Notes", "com.example.notes", "false", app.getDrawable(R.drawable.lock));
        ListView list = (ListView) launch().findViewById(R.id.installed_app_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Maps", rowName(list, 1));
        click(list.getChildAt(1).findViewById(R.id.checkBox));
        assertEquals("Maps locked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockAndUnlockMoveAnAppBetweenTheLists() throws Exception {
        install(app, "Maps", "com.example.maps", 0);
        AppsList activity = launch();
        Storage storage = new Storage(app);
        ListView list = list(activity);
        // Counted before locking: the list has one row fewer after the lock and the same count
        // again after the unlock and reload.
        int rows = list.getAdapter().getCount();
        click(list.getChildAt(1).findViewById(R.id.checkBox));
        assertEquals("Maps locked", ShadowToast.getTextOfLatestToast());
        // checkValueExistance finds the locked record and checkAppExistance the user record, so
        // locking moved Maps from one table to the other.
        assertTrue(storage.checkValueExistance("com.example.maps"));
        assertFalse(storage.checkAppExistance("com.example.maps"));
        assertEquals(rows - 1, list.getAdapter().getCount());

        // The list on screen keeps its rows until the locked list takes its place.
        ListAdapter shown = list.getAdapter();
        click(activity.findViewById(R.id.btn_protectedList));
        // get() returns once the background work is done but before its result is handled on the
        // main thread, so the adapter still on screen can be checked first.
        activity.loadApplicationTask.get();
        assertEquals(rows - 1, shown.getCount());
        waitForList(activity);
        list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Maps", rowName(list, 0));
        // This row comes from SecureAppListAdapter: the unlock writes Maps back as a user record
        // and empties the locked list.
        click(list.getChildAt(0).findViewById(R.id.checkBox));
        assertEquals("Maps unlocked", ShadowToast.getTextOfLatestToast());
        assertFalse(storage.checkValueExistance("com.example.maps"));
        assertTrue(storage.checkAppExistance("com.example.maps"));
        assertEquals(0, list.getAdapter().getCount());

        click(activity.findViewById(R.id.btn_allApps));
        waitForList(activity);
        // Back on all apps, the count matches the one from before the lock.
        assertEquals(rows, list(activity).getAdapter().getCount());
        // No locked app left: the locked list shows the message instead.
        click(activity.findViewById(R.id.btn_protectedList));
        waitForList(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void menuOpensSettingsAndChangesThePassword() throws Exception {
        new StoredPreference(app).savePassword("1234");
        grantUsageAccess(app, "com.example.maps");
        ActivityController<AppsList> controller = Robolectric.buildActivity(AppsList.class).setup();
        waitForList(controller.get());
        // The activity is stopped as it would be under the password screen, then restarted after
        // the right password.
        controller.pause().stop();
        type(nextPasswordScreen(false), "1234");
        controller.restart().start().resume();

        shadowOf(controller.get()).clickMenuItem(R.id.setting);
        assertEquals(SettingPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The password item opens a screen in set mode, so 5678 replaces 1234 without the old one
        // being asked for.
        shadowOf(controller.get()).clickMenuItem(R.id.password);
        controller.pause().stop();
        type(nextPasswordScreen(false), "5678");
        assertEquals("5678", new StoredPreference(app).getPassword());
        controller.restart().start().resume();
        // Returning after the change starts no further screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The app is left and opened again: the old password no longer opens it.
        controller.pause().stop().restart().start().resume();
        PasswordChange screen = nextPasswordScreen(false);
        type(screen, "1234");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        type(screen, "5678");
        assertTrue(screen.isFinishing());
    }
}
