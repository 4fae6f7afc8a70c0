/*
 * Runs in the background and asks once a second which app is in the foreground, opening the
 * PasswordChange screen when that package is in the locked table (other_user_record). A shared
 * static Timer posts to one of two main-thread Handlers, chosen by API level: below Lollipop the
 * lookup uses the top task from ActivityManager, and from Lollipop on it uses the most recently
 * used package from UsageStatsManager. storedPackageName remembers the last package handled, so
 * one visit to a locked app prompts once, and checkLockScreen works with the Constants flags.
 * onCreate registers screen and package receivers, which onDestroy unregisters before cancelling
 * the timer task.
 */
package com.telsavik.applocklite.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.telsavik.applocklite.broadcaster.PackageChangeReceiver;
import com.telsavik.applocklite.broadcaster.StartBroadcastReceiver;
import com.telsavik.applocklite.database.Storage;
import com.telsavik.applocklite.password.PasswordChange;
import com.telsavik.applocklite.utils.Constants;

import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Background service that watches the foreground app and shows the lock screen for locked apps.
 */

public class LockerService extends Service {
    private Storage storage = null;
    private String packageName;
    /**
     * Set when a prompt opens for a locked app, and cleared when that same app or an unlocked app
     * is seen again. While it is set, a different locked app prompts only if
     * Constants.APP_IS_LOCKED is true.
     */
    public static boolean checkLockScreen=false;
    private Context ctx;
    private boolean startServiceTimer=false;
    private StartBroadcastReceiver receiver;
    private IntentFilter intentFilter;
    private  PackageChangeReceiver changeReceiver;
    private IntentFilter intentFilterPackage;
    private BroadcastReceiver mReceiver;
    /**
     * Static, so it outlives a single service instance in the same process; it starts empty, and
     * empty poll results are skipped, so the first locked app seen always differs from it.
     */
    private static String storedPackageName="";
    /**
     * A single static Timer. Each onCreate schedules one more task on it, and onDestroy cancels
     * that instance's task.
     */
    private static Timer timer = new Timer();
    /**
     * The task this instance scheduled; it is assigned on the scheduling thread started in
     * onCreate.
     */
    private TimerTask mainTask;
    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
        storage = new Storage(ctx);
        // Screen on/off broadcasts are only delivered to receivers registered at runtime, which is
        // why this registration happens here rather than in the manifest.
        if (receiver == null) {
            receiver = new StartBroadcastReceiver();
            intentFilter=new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            ctx.registerReceiver(receiver, intentFilter);
        }
        // Package broadcasts are received only while this service is alive and registered.
        changeReceiver=new PackageChangeReceiver();
        intentFilterPackage=new IntentFilter();
        intentFilterPackage.addAction(Intent.ACTION_PACKAGE_INSTALL);
        intentFilterPackage.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilterPackage.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry "package:NAME" data, which only a filter with this scheme matches.
        intentFilterPackage.addDataScheme("package");
        this.registerReceiver(changeReceiver,intentFilterPackage);
        new Thread() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    // Fires at once and then every 1000 ms. The task only posts a message, so the
                    // foreground lookup and the database checks run on the main thread, where the
                    // Handler fields were created.
                    timer.scheduleAtFixedRate(mainTask = new mainTaskAbove21(), 0, 1000);
                }else{
                    timer.scheduleAtFixedRate(mainTask = new mainTaskBelow21(), 0, 1000);
                }
                startServiceTimer=true;
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed; the
        // start_thread extra is not read here.
        return START_STICKY;
    }

    // Timer task that polls the foreground app every second.
    private class mainTaskBelow21 extends TimerTask {
        public void run() {
            toastHandlerBelow21.sendEmptyMessage(0);
        }
    }

    // Timer task that polls the foreground app every second.
    private class mainTaskAbove21 extends TimerTask {
        public void run() {
            toastHandlerAbove21.sendEmptyMessage(0);
        }
    }

    // Handles each poll: shows the lock screen when a locked app comes to the foreground.
    private final Handler toastHandlerBelow21 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            packageName = runningAppName();
            if(!(packageName == null || packageName.equals(""))) {
                // The app's own screens are skipped without touching storedPackageName, so coming
                // back from the password screen to the same locked app does not prompt again.
                if (!packageName.equals(Constants.DEFAULT_APPLICATION_PAGE)&&!packageName.equals(Constants.DEFAULT_APPLICATION_HOME_PAGE)&&!packageName.equals(Constants.DEFAULT_APPLICATION_PASSWORD_PAGE)) {
                    if (storage.checkValueExistance(packageName)) {
                        // Example: stored "A" and poll sees locked "B": the prompt opens and "B"
                        // is stored, and later polls that still see "B" do nothing until another
                        // app is seen.
                        if (!storedPackageName.equals(packageName)) {
                            openPage(packageName);
                            storedPackageName = packageName;
                            Constants.checkExistingPackageName = packageName;
                        }
                    } else {
                        storedPackageName = packageName;
                    }
                }
            }
        }
    };

    // Handles each poll: shows the lock screen when a locked app comes to the foreground.
    private final Handler toastHandlerAbove21 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            packageName = retriveNewApp();
            if(!(packageName == null || packageName.equals(""))) {
                if (!packageName.equals(Constants.DEFAULT_APPLICATION_PAGE)&&!packageName.equals(Constants.DEFAULT_APPLICATION_HOME_PAGE)&&!packageName.equals(Constants.DEFAULT_APPLICATION_PASSWORD_PAGE)) {
                    if (storage.checkValueExistance(packageName)) {
                        if (!storedPackageName.equals(packageName)) {
                            // Example: locked A is opened, so it prompts and checkLockScreen
                            // becomes true; the next poll sees A again and clears it, so switching
                            // to locked B prompts directly. If B shows up while the flag is still
                            // set, it prompts only when APP_IS_LOCKED is true.
                            if(!checkLockScreen){
                                openPage(packageName);
                                storedPackageName = packageName;
                                checkLockScreen=true;
                                Constants.APP_IS_LOCKED=true;
                            }
                            else if(Constants.APP_IS_LOCKED) {
                                openPage(packageName);
                                storedPackageName = packageName;
                                checkLockScreen=true;
                                Constants.APP_IS_LOCKED=true;
                            }
                        }else{
                            checkLockScreen=false;
                        }
                    } else {
                        // An unlocked app clears the flag and becomes the stored package, so
                        // reopening a locked app after it prompts again.
                        checkLockScreen=false;
                        storedPackageName = packageName;
                    }
                }
            }
        }
    };
    // Opens the password screen over the locked app.
    private void openPage(String packageName) {
        // Both this Constants flag and the "LockerService" extra mark the launch as coming from
        // the service.
        Constants.FROM_SERVICE_PAGE = true;
        Intent intent = new Intent(getApplicationContext(), PasswordChange.class);
        intent.putExtra("LockerService",true);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // get the running application name.
    private String runningAppName() {
        // Used below Lollipop: getRunningTasks(1) lists the most recent task first, and get(0)
        // expects at least one entry.
        final ActivityManager.RunningTaskInfo task = ((ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1).get(0);
        return task.topActivity.getPackageName();
    }

    /**
     * Returns the usage-stats package from Lollipop on, and below that the top activity's class
     * name rather than its package; any exception leaves the empty string.
     */
    public String getTopAppName(Context context){
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        String strName = "";
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                strName = getLollipopFGAppPackageName(context);
            }
            else
            {
                strName = mActivityManager.getRunningTasks(1).get(0).topActivity.getClassName();
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return strName;
    }

    public String getLollipopFGAppPackageName(Context ctx)
    {

        String topPackageName;
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            long milliSecs = 2000;
            Date date = new Date();
            // We get usage stats for the last 2 seconds
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, date.getTime() - milliSecs, date.getTime());
            // Pick the package with the most recent timestamp
            long lastTimeUsed = 0;
            topPackageName = "";
            for (int i = 0; i < stats.size(); i++) {
                UsageStats appUsageStats = stats.get(i);
                if (appUsageStats.getLastTimeStamp() > lastTimeUsed) {
                    lastTimeUsed = appUsageStats.getLastTimeStamp();
                    topPackageName = appUsageStats.getPackageName();
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            topPackageName = "";
        }

        return topPackageName;
    }
    private String retriveNewApp() {

        String currentApp = null;
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // Looks back 1000 * 1000 ms, which is about 16.7 minutes, and returns null when the query
        // gives no entries.
        List<UsageStats> applist = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);

        if (applist != null && applist.size() > 0) {
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : applist) {
                // Keyed by last-used time, so lastKey is the most recent app; entries with equal
                // times overwrite each other, and the later one in the list wins.
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }

            if (mySortedMap != null && !mySortedMap.isEmpty()) {
                currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
            }
        }
        Constants.checkPackageName=currentApp;
        return currentApp;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is swiped away, a one-shot alarm restarts this service 1000 ms later
        // on the elapsed-realtime clock, which does not wake the device.
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);
        startServiceTimer = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if(changeReceiver!=null){
            unregisterReceiver(changeReceiver);
        }
        if (mainTask != null) {
            // Only the task is cancelled, not the static Timer, so the Timer can still run the
            // task a later onCreate schedules.
            mainTask.cancel();
        }
    }
}
