/*
 * Starts NotificationService for every broadcast it receives, whatever the intent's action or
 * extras.
 */
package com.obreno.socketio.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts NotificationService again when it broadcasts "YouWillNeverKillMe" on its way out. */
public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, NotificationService.class));
    }
}
