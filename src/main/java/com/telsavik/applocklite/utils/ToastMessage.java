/*
 * Shows a message as a short Android toast in the given context.
 */
package com.telsavik.applocklite.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastMessage {


    public static void show(Context context,String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

    }


}
