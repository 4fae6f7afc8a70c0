/*
 * Shows one of two overlay windows from a started service: a prompt whose Later and Lock Now
 * buttons file a newly installed app into the unlocked (user_record) or locked (other_user_record)
 * table, or a full-screen access notice that a tap dismisses. Constants.SETTING_WARNING picks
 * between them in onStartCommand. Each button writes its row through Storage and then stops the
 * service. onDestroy removes the overlay and, once one was shown, sets SETTING_WARNING to true, so
 * later starts show the lock prompt.
 */
package com.telsavik.applocklite.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telsavik.applocklite.R;
import com.telsavik.applocklite.database.Storage;
import com.telsavik.applocklite.utils.Constants;

/**
 * Overlay service that asks whether to lock an app, or prompts to enable access.
 */
public class LockScreenNotification extends Service {
    private WindowManager mWindowManager;
    /**
     * The overlay currently attached to the window manager; onStartCommand removes it before
     * showing a new one, and onDestroy removes it.
     */
    private View mChatHead;
    private Button later,lockNow;
    private String appName;
    private LinearLayout mLayout;
    private String packageName;
    private RelativeLayout mRelativeLayout;

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Shows the lock prompt, or the access prompt when the setting warning is off.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Constants.SETTING_WARNING picks which overlay to show. The lock prompt needs the
        // "appName" and "packageName" extras; the access prompt needs none. A new start replaces
        // the overlay that is still shown.
        if (mChatHead != null) {
            mWindowManager.removeView(mChatHead);
        }
        if(Constants.SETTING_WARNING){
            appName=intent.getStringExtra("appName");
            packageName=intent.getStringExtra("packageName");
            showDialog();
        }
        else{
            showDialogForEnableAccess();
        }
        // Not restarted after the process is killed: that restart brings no intent and no extras.
        return START_NOT_STICKY;
    }

    private void showDialog() {
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mChatHead = LayoutInflater.from(this).inflate(R.layout.add_app, null);
        later=(Button)mChatHead.findViewById(R.id.later);
        lockNow=(Button)mChatHead.findViewById(R.id.lockNow);
        mLayout=(LinearLayout)mChatHead.findViewById(R.id.chathead_linearlayout);

        // A TYPE_TOAST window sized to its content and centred; FLAG_NOT_FOCUSABLE keeps key focus
        // with the app below, while touches on the buttons still reach this window.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST
                , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The icon is looked up again because Storage saves it as PNG bytes along with
                    // the row.
                    Drawable icon=LockScreenNotification.this.getPackageManager().getApplicationIcon(packageName);
                    Storage storage=new Storage(LockScreenNotification.this);
                    // Later stores the app with status "true" in the user table, the one
                    // LockerService does not check.
                    storage.insertUserRecord(appName,packageName,"true",icon);
                }catch(Exception e){
                    e.printStackTrace();
                }
                stopSelf();
            }
        });
        lockNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Drawable icon=LockScreenNotification.this.getPackageManager().getApplicationIcon(packageName);
                    Storage storage=new Storage(LockScreenNotification.this);
                    // Lock Now stores the app with status "false" in the locked table, which
                    // LockerService's checkValueExistance queries on every poll.
                    storage.insertRecord(appName,packageName,"false",icon);
                }catch(Exception e){
                    e.printStackTrace();
                }
                // stopSelf leads to onDestroy, which takes the overlay off the screen.
                stopSelf();
            }
        });
        mWindowManager.addView(mChatHead, params);
    }
    private void showDialogForEnableAccess() {
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mChatHead = LayoutInflater.from(this).inflate(R.layout.activity_setting_notification, null);
        mRelativeLayout=(RelativeLayout)mChatHead.findViewById(R.id.activity_setting_notification);

        // MATCH_PARENT makes the notice cover the whole screen, so a tap anywhere lands on the
        // root layout's listener.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_TOAST
                , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;
        mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockScreenNotification.this.stopSelf();
            }
        });
        mWindowManager.addView(mChatHead, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mChatHead!=null){
            // Only after an overlay was actually shown do later starts switch to the lock prompt.
            Constants.SETTING_WARNING=true;
        }
        mWindowManager.removeView(mChatHead);
    }
}
