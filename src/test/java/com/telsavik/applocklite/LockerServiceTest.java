/*
 * Tests LockerService, the broadcast receivers and LockScreenNotification under Robolectric.
 * LockerService is driven by faking usage stats for a package and waiting past its poll, then
 * reading which activity it started. Receivers are driven by boot, screen and package broadcasts,
 * and the overlay service by clicking the views it added to the shadow window manager. Results are
 * read from Storage, started intents and the Constants flags, which are reset before each test;
 * the service's static Timer is replaced after each test.
 */
package com.telsavik.applocklite;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.telsavik.applocklite.database.Storage;
import com.telsavik.applocklite.password.PasswordChange;
import com.telsavik.applocklite.preference.StoredPreference;
import com.telsavik.applocklite.service.LockScreenNotification;
import com.telsavik.applocklite.service.LockerService;
import com.telsavik.applocklite.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-15 of JOBS.md: the background service, the receivers and the overlay prompts. */
@RunWith(RobolectricTestRunner.class)
public class LockerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context that the code under test uses.
     */
    private final Storage storage = new Storage(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        AppsListTest.resetConstants();
    }

    // LockerService polls on one static Timer for the whole process: give each test a fresh one.
    @After
    public void tearDown() throws Exception {
        Field timer = LockerService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((Timer) timer.get(null)).cancel();
        timer.set(null, new Timer());
    }

    private void install(String name, String packageName) {
        AppsListTest.install(app, name, packageName, 0);
        // Sets a blank 8 by 8 bitmap as the icon, so getApplicationIcon has a drawable to return
        // for this package.
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    private void bringToFront(String packageName) throws InterruptedException {
        AppsListTest.grantUsageAccess(app, packageName);
        // The service polls every second.
        Thread.sleep(1500);
        // Runs work the poll posted to the main thread, such as starting an activity, before the
        // test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, String packageName) {
        // The data is a package: URI, the form the system uses for package broadcasts.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> overlays() {
        // Views added through WindowManager are read from the shadow; this is how the overlays
        // shown by LockScreenNotification are found.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void aLockedAppInFrontOpensThePasswordScreen() throws Exception {
        new StoredPreference(app).savePassword("1234");
        install("Maps", "com.example.maps");
        install("Camera", "com.example.camera");
        storage.insertRecord("Maps", "com.example.maps", "false", app.getPackageManager().getApplicationIcon("com.example.maps"));
        ServiceController<LockerService> service = Robolectric.buildService(LockerService.class).create();

        // Camera has no locked record, so its being in front starts nothing.
        bringToFront("com.example.camera");
        assertNull(shadowOf(app).getNextStartedActivity());

        // A destroyed service polls no more; the one started again does.
        service.destroy();
        bringToFront("com.example.maps");
        assertNull(shadowOf(app).getNextStartedActivity());
        Robolectric.buildService(LockerService.class).create();
        bringToFront("com.example.maps");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordChange.class.getName(), intent.getComponent().getClassName());
        // The extra puts PasswordChange in check mode over a locked app; NEW_TASK is needed to
        // start an activity from outside an activity.
        assertTrue(intent.getBooleanExtra("LockerService", false));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        PasswordChange screen = Robolectric.buildActivity(PasswordChange.class, intent).setup().get();
        // A wrong password clears the field, and back then goes to the home screen.
        AppsListTest.type(screen, "1111");
        assertEquals("", ((android.widget.EditText) screen.findViewById(R.id.passwordField)).getText().toString());
        screen.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // A fresh screen for the same intent accepts the right password, finishes, and clears
        // APP_IS_LOCKED, which PasswordChange does only when the service opened it.
        screen = Robolectric.buildActivity(PasswordChange.class, intent).setup().get();
        AppsListTest.type(screen, "1234");
        assertTrue(screen.isFinishing());
        assertFalse(Constants.APP_IS_LOCKED);
    }

    @Test
    public void bootAndScreenBroadcastsStartTheService() {
        // The boot broadcast starts LockerService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Robolectric.buildService(LockerService.class).create();
        // With a service already created, screen-on starts it again with a start_thread extra of
        // true.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", shadowOf(app).getNextStartedService().getStringExtra("start_thread"));
    }

    @Test
    public void installedAppsAreListedOrOfferedAndRemovedAppsDeleted() throws Exception {
        Robolectric.buildService(LockerService.class).create();
        install("Maps", "com.example.maps");
        // With lock_new_app unset, an added package goes straight into the user table.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps");
        assertTrue(storage.checkAppExistance("com.example.maps"));
        // An update keeps the one row.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")).putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, storage.getUserRecord().getCount());

        // With lock_new_app on, the new package is not listed; instead the lock prompt is started
        // with its name and package.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lock_new_app", true).commit();
        install("Camera", "com.example.camera");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.camera");
        assertFalse(storage.checkAppExistance("com.example.camera"));
        Intent prompt = shadowOf(app).getNextStartedService();
        assertEquals(LockScreenNotification.class.getName(), prompt.getComponent().getClassName());
        assertEquals("Camera", prompt.getStringExtra("appName"));
        assertEquals("com.example.camera", prompt.getStringExtra("packageName"));

        // A locked record is stored first so that the removal can be checked against both tables.
        storage.insertRecord("Maps", "com.example.maps", "false", app.getPackageManager().getApplicationIcon("com.example.maps"));
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps");
        assertFalse(storage.checkAppExistance("com.example.maps"));
        assertFalse(storage.checkValueExistance("com.example.maps"));
    }

    private ServiceController<LockScreenNotification> prompt(String button) {
        Intent intent = new Intent(app, LockScreenNotification.class).putExtra("appName", "Camera").putExtra("packageName", "com.example.camera");
        // Starting the command shows the prompt overlay; the tapped button must stop the service
        // before it is destroyed.
        ServiceController<LockScreenNotification> controller = Robolectric.buildService(LockScreenNotification.class, intent).create().startCommand(0, 1);
        overlays().get(0).findViewById(button.equals("later") ? R.id.later : R.id.lockNow).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        return controller.destroy();
    }

    @Test
    public void theLockPromptStoresTheNewAppLaterOrLocked() {
        install("Camera", "com.example.camera");
        // Later stores Camera as a user app and removes the overlay; lock now stores it as locked
        // instead.
        prompt("later");
        assertTrue(storage.checkAppExistance("com.example.camera"));
        assertFalse(storage.checkValueExistance("com.example.camera"));
        assertTrue(overlays().isEmpty());

        // The user record is removed so that the lock-now case starts with Camera in neither
        // table.
        storage.deleteUserRecord("com.example.camera");
        prompt("lockNow");
        assertTrue(storage.checkValueExistance("com.example.camera"));
        assertFalse(storage.checkAppExistance("com.example.camera"));
    }

    @Test
    public void theAccessOverlayCoversTheScreenAndATapClosesIt() {
        // With SETTING_WARNING false the service shows the full-screen access overlay; a tap stops
        // the service, and destroying it removes the view and sets the flag back to true.
        Constants.SETTING_WARNING = false;
        // Started again while shown, it shows one overlay.
        ServiceController<LockScreenNotification> controller = Robolectric.buildService(LockScreenNotification.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        overlay.performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(overlays().isEmpty());
        assertTrue(Constants.SETTING_WARNING);
    }
}
