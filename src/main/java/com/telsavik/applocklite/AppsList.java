/*
 * Lists the user's apps in two views, not-yet-locked and locked, and routes the user to the
 * password and usage-access screens on each resume. On first launch the installed non-system
 * packages are copied into Storage's user-record table, and later loads read that table back.
 * LoadApplicationTask does the loading off the main thread, sorts the result and installs
 * AppListAdapter or SecureAppListAdapter depending on listSecure. The static flags in Constants
 * are shared state: onResume, the menu, the dialog and onStop read and set them to decide which
 * screen comes next. The LockerService is started once from onCreate.
 */
package com.telsavik.applocklite;

import android.app.ProgressDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telsavik.applocklite.adapters.AppListAdapter;
import com.telsavik.applocklite.adapters.SecureAppListAdapter;
import com.telsavik.applocklite.database.Storage;
import com.telsavik.applocklite.model.AppListModel;
import com.telsavik.applocklite.password.PasswordChange;
import com.telsavik.applocklite.preference.StoredPreference;
import com.telsavik.applocklite.service.LockScreenNotification;
import com.telsavik.applocklite.service.LockerService;
import com.telsavik.applocklite.setting.SettingPage;
import com.telsavik.applocklite.utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsList extends AppCompatActivity {

    /**
     * Replaced by each doInBackground run, then sorted in place and handed to the adapter, so the
     * activity and the adapter on screen share the same list object.
     */
    private List<AppListModel> installedApps;
    private AppListAdapter installedAppAdapter;
    private SecureAppListAdapter secureAppListAdapter;
    private ListView userInstalledApps;
    private Storage db;
    private ProgressDialog loading;
    LoadApplicationTask loadApplicationTask = null;
    /**
     * Set in onResume when the home page was already opened past the password; onStop then clears
     * DEFAULT_OPEN_HOME_PAGE so the next resume runs the other branches again.
     */
    private boolean closePassword = false;
    Button btn_protectedList;
    private TextView textView;
    /**
     * Chooses which list LoadApplicationTask loads and which adapter shows it; appsList and
     * appsListSecure set it before each run, and onPostExecute inverts it afterwards.
     */
    private boolean listSecure = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_list);

        textView = (TextView) findViewById(R.id.textView);
        btn_protectedList = (Button) findViewById(R.id.btn_protectedList);
        userInstalledApps = (ListView) findViewById(R.id.installed_app_list);

        // The first load runs with listSecure false, so the unlocked user-app list is shown first.
        loadApplicationTask = new LoadApplicationTask();
        loadApplicationTask.execute();

        startService();

    }


    /**
     * Inside run, the one-argument startService resolves to Context.startService(Intent), not to
     * this no-argument method, so nothing recurses.
     */
    private void startService(){
        new Thread(){

            @Override
            public void run() {
                Intent lockerService = new Intent(AppsList.this, LockerService.class);
                startService(lockerService);
            }



        }.start();
    }



    /**
     * First-run path: each non-system package is written to the user-record table with flag
     * "true", its label and its icon, then the table is read back so the result has the same form
     * as later loads; label and icon loading per package is why this runs only from
     * doInBackground.
     */
    private List<AppListModel> getInstalledApps() {
        db = new Storage(this);

        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if (!isSystemPackage(p)) {
                String appName = p.applicationInfo.loadLabel(getPackageManager()).toString();
                Drawable icon = p.applicationInfo.loadIcon(getPackageManager());
                String packName = p.applicationInfo.packageName;

                db.insertUserRecord(appName, packName, "true", icon);
            }
        }
        return getUserAppsList();
    }

    /**
     * Reads the rows that AppListAdapter inserts when an app is locked; each AppListModel is built
     * from cursor columns 3, 2 (a blob) and 0 in that order, and a null or empty cursor yields an
     * empty list.
     */
    public List<AppListModel> getAppsListSecure() {
        List<AppListModel> res = new ArrayList<AppListModel>();
        db = new Storage(this);
        Cursor cursor = db.getRecord();
        if (cursor !=null) {
            if (cursor.moveToFirst()) {
                do {
                    res.add(new AppListModel(cursor.getString(3), cursor.getBlob(2), cursor.getString(0)));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return res;
    }


    /**
     * Same reading as getAppsListSecure but over the user-record table, so both tables must keep
     * the same column positions for AppListModel.
     */
    public List<AppListModel> getUserAppsList() {
        List<AppListModel> res = new ArrayList<AppListModel>();
        db = new Storage(this);
        Cursor cursor = db.getUserRecord();

        if (cursor !=null) {
            if (cursor.moveToFirst()) {
                do {
                    res.add(new AppListModel(cursor.getString(3), cursor.getBlob(2), cursor.getString(0)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return res;
    }

    // System apps that have been updated by the user are not treated as system packages
    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // Example: a preinstalled app that has been updated carries both flags and is listed,
        // while an untouched preinstalled app has only FLAG_SYSTEM and is skipped.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                && (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * The branches are checked in order and only the first match acts: the default password sends
     * the user to set one, an already-opened home page only marks closePassword, SETTING_PAGE
     * triggers the usage-access check, and otherwise SETTING_PAGE is only armed for the next
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        StoredPreference appLockerPreference =
                new StoredPreference(this);
        if (appLockerPreference.getPassword().equals(Constants.DEFAULT_PASSWORD)) {
            Intent intent = new Intent(this, PasswordChange.class);
            intent.putExtra("LockerService", false);
            startActivity(intent);
        } else if (Constants.DEFAULT_OPEN_HOME_PAGE) {
            closePassword =true;
        } else if (Constants.SETTING_PAGE) {
            if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.LOLLIPOP){
                checkPermission();
            } else {
                // Below Lollipop there is no usage access to check, so the flag is set as if it
                // were granted.
                Constants.DEFAULT_OPEN_HOME_PAGE = true;
                Intent intent = new Intent(this, PasswordChange.class);
                intent.putExtra("LockerService", false);
                startActivity(intent);
            }
        }
        else {
            Constants.SETTING_PAGE = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.setting) {
            Intent intent = new Intent(this, SettingPage.class);
            startActivity(intent);
        }

        if (id == R.id.password) {
            // With SETTING_PAGE cleared, the next onResume cannot take the permission-check
            // branch; unless an earlier branch matches, it only sets SETTING_PAGE back to true.
            Constants.DEFAULT_CHANGE_PASSWORD = true;
            Constants.SETTING_PAGE = false;

            Intent intent = new Intent(this, PasswordChange.class);
            intent.putExtra("LockerService", false);
            startActivity(intent);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Not cancelable, so the user must choose: yes opens usage-access settings, clears
     * SETTING_WARNING and starts LockScreenNotification, while no finishes this activity.
     */
    private void showAlertDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Information")
                .setMessage(getString(R.string.info_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivity(intent);
                        Constants.SETTING_WARNING = false;
                        startService(new Intent(AppsList.this, LockScreenNotification.class));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(getResources().getDrawable(R.drawable.logo))
                .setCancelable(false)
                .show();
    }

    private void checkPermission() {
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // The window is the last 2000 ms, e.g. [T-2000, T] for time T; a non-empty result is
            // taken as usage access being granted, while a null or empty one leads to the dialog.
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 2, time);
            if(stats != null && !stats.isEmpty()) {
                Constants.DEFAULT_OPEN_HOME_PAGE = true;
                Intent intent = new Intent(this, PasswordChange.class);
                intent.putExtra("LockerService", false);
                startActivity(intent);
            }else{
                showAlertDialog();
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (closePassword) {
            Constants.DEFAULT_OPEN_HOME_PAGE = false;
        }

        // The task may still be showing its dialog when the activity stops, so it is dismissed
        // here rather than left attached to a hidden window.
        if (loading != null) {
            loading.dismiss();
        }
    }


    /**
     * Each click makes a new task, since an AsyncTask instance can be executed only once.
     */
    public void appsList(View view){
        listSecure = false;
        loadApplicationTask = new LoadApplicationTask();
        loadApplicationTask.execute();
    }

    public void appsListSecure(View view){
        listSecure = true;
        loadApplicationTask = new LoadApplicationTask();
        loadApplicationTask.execute();
    }

    /**
     * onPreExecute shows the progress dialog on the main thread, doInBackground loads on a worker
     * thread, and onPostExecute installs the adapter back on the main thread.
     */
    public class LoadApplicationTask extends AsyncTask<List<AppListModel>, Void, List<AppListModel>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = new ProgressDialog(AppsList.this);
            loading.setTitle("Please wait");
            loading.setMessage("Gathering application... ");
            loading.show();
        }

        @Override
        protected List<AppListModel> doInBackground(List<AppListModel>... params) {
            // The old list is replaced, not cleared: the adapter on screen still holds it until
            // onPostExecute sets a new adapter on the main thread.
            if (listSecure){
                installedApps = getAppsListSecure();
            }
            else {
                db = new Storage(AppsList.this);

                // When user records already exist, the stored table is read; only when none exist
                // is the device scanned and the table filled.
                if (db.checkUserValueExistance()) {
                    installedApps = getUserAppsList();
                } else {
                    installedApps = getInstalledApps();
                }
            }

            return installedApps;
        }

        @Override
        protected void onPostExecute(List<AppListModel> result) {
            super.onPostExecute(result);
            if (loading.isShowing()) {
                loading.dismiss();
            }
            // The sort is case-insensitive and in place, e.g. "camera", "Maps", "notes" in that
            // order.
            Collections.sort(installedApps, new Comparator<AppListModel>() {
                public int compare(AppListModel  emp1, AppListModel  emp2){
                    return emp1.getName().compareToIgnoreCase(emp2.getName());
                }
            });

            // An empty result hides the list and shows textView in its place.
            if (installedApps.size()==0){
                userInstalledApps.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }
            else {
                textView.setVisibility(View.GONE);
                userInstalledApps.setVisibility(View.VISIBLE);
                // The adapter is chosen by the current listSecure value, and the flag is inverted
                // only after that choice.
                if (listSecure) {
                    listSecure = false;
                    secureAppListAdapter = new SecureAppListAdapter(AppsList.this, installedApps);
                    userInstalledApps.setAdapter(secureAppListAdapter);
                } else {
                    listSecure = true;
                    installedAppAdapter = new AppListAdapter(AppsList.this, installedApps);
                    userInstalledApps.setAdapter(installedAppAdapter);
                }
            }
        }
    }
}
