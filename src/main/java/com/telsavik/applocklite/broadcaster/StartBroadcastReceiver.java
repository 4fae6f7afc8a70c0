/*
 * Turns boot and screen on/off broadcasts into start commands for LockerService: boot starts it
 * with no extra, screen on sends start_thread "true" and screen off sends "false".
 */
package com.telsavik.applocklite.broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telsavik.applocklite.service.LockerService;

public class StartBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Starting the service on device startup
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
            context.startService(new Intent(context, LockerService.class));
        }
        // Notify the service when the screen turns on or off
        else if(action.equals(Intent.ACTION_SCREEN_ON)){
            // If the service is already running, each start only reaches its onStartCommand;
            // otherwise the service is created first.
            Intent intent2 = new Intent(context, LockerService.class);
            intent2.putExtra("start_thread","true");
            context.startService(intent2);
        } else if(action.equals(Intent.ACTION_SCREEN_OFF)){
            Intent intent2 = new Intent(context, LockerService.class);
            intent2.putExtra("start_thread","false");
            context.startService(intent2);

        }

    }
}
