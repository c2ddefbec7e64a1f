/*
 * Keeps AppService running only while a network is available: each broadcast starts it when
 * connected and stops it when offline.
 */
package com.norbelix.thepollapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import utility.Network;

public class AppBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context con, Intent intent) {
        Intent appService;
        // A shutdown broadcast takes the stop branch even when a network is available.
        if (Network.isNetworkAvailable(con) && !intent.getAction().equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
            appService = new Intent(con, AppService.class);
            con.startService(appService);
        } else {
            appService = new Intent(con, AppService.class);
            con.stopService(appService);
        }
    }
}
