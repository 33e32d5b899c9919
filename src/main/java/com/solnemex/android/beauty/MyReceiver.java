/*
 * Reacts to screen-on, screen-off and user-present broadcasts by recording the action string on
 * the DriverApp application object through setScreeanStatus and showing a short toast for each.
 * Any other action is ignored.
 */
package com.solnemex.android.beauty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * 用于监听系统锁屏的广播
 * */
public class MyReceiver extends BroadcastReceiver {
    DriverApp myApp;
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // The application class must be DriverApp or this cast throws; the field is refreshed on
        // every broadcast.
        myApp = (DriverApp) context.getApplicationContext();
        System.out.println("Intent.ACTION_SCREEN=="+action);
        // Comparing with the constant first means a null action matches none of the branches.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {      
             // 开屏
            Toast.makeText(context, "\u5df2\u5f00\u5c4f", Toast.LENGTH_SHORT).show();
            myApp.setScreeanStatus(Intent.ACTION_SCREEN_ON);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // 锁屏
            myApp.setScreeanStatus(Intent.ACTION_SCREEN_OFF);
            Toast.makeText(context, "\u5df2\u9501\u5c4f", Toast.LENGTH_SHORT).show();
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) { 
            // 解锁
            myApp.setScreeanStatus(Intent.ACTION_USER_PRESENT);
            Toast.makeText(context, "\u5df2\u89e3\u9501", Toast.LENGTH_SHORT).show();
        }

    }

}
