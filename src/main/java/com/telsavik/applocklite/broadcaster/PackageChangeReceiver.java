package com.telsavik.applocklite.broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.telsavik.applocklite.database.Storage;
import com.telsavik.applocklite.service.LockScreenNotification;

/**
 * Receives package install and removal broadcasts.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    /**
     * Kept in fields, so a value from an earlier broadcast can survive into a later onReceive on
     * the same receiver instance.
     */
    private String packageName=null;
    private String appName=null;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            try {
                packageName = intent.getData().getSchemeSpecificPart();
                /*  This is to fetch name of applications*/
                Context ctx = context.getApplicationContext();
                PackageManager packageManager = ctx.getPackageManager();
                // Label lookup runs after any package change, and it fails for a package that is
                // already removed. The Throwable catch swallows that failure so the action checks
                // below still run.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                appName = packageManager.getApplicationLabel(applicationInfo).toString();
            } catch (Throwable e) {
            }
            String action = intent.getAction();

            /*       NEW APPLICATION INSTALL CASE       */
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // Record the added application in the user records.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                // The user table gets a row, unless the app has one in either table, when the
                // package is being replaced or when "lock_new_app" is off. A fresh install with
                // that setting on gets the lock prompt.
                if (replacing||!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lock_new_app",false)) {
                    // appName can still hold the label from an earlier broadcast if the lookup
                    // above failed. Only a null or empty label skips the insert.
                    if (appName != null && !appName.equals("")) {
                        try {
                            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
                            Storage storage = new Storage(context);
                            if (!storage.checkAppExistance(packageName) && !storage.checkValueExistance(packageName)) {
                                storage.insertUserRecord(appName, packageName, "true",icon);
                            }
                            storage.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Intent prompt = new Intent(context, LockScreenNotification.class);
                    prompt.putExtra("appName", appName);
                    prompt.putExtra("packageName", packageName);
                    context.startService(prompt);
                }
            /*       APPLICATION REMOVE CASE       */
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // During an update, a removal broadcast comes with EXTRA_REPLACING set. Skipping
                // it keeps the app's rows across the upgrade.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    packageName = intent.getData().getSchemeSpecificPart();
                    // An empty package name would delete no rows, so both deletes are skipped.
                    if (!packageName.equals("")) {
                        Storage storage = new Storage(context);
                        storage.deleteRecord(packageName);
                        // Delete the records from user database as well.
                        storage.deleteUserRecord(packageName);
                        storage.close();
                    }
                }
            }
        }
    }
}
