/*
 * Turns the stop and play broadcasts sent from the player notification into start requests for
 * StreamService with the matching player action. It also records each one as a streaming player
 * event with "lock screen" as its source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null && intent != null) {
            if(intent.getAction().equals("com.quarotor.thelake929.BROADCAST_PLAYER_STOP")) {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_STOP");
                // startForegroundService is used so the request works while the app is in the
                // background; on newer platform versions StreamService must then call
                // startForeground soon after it starts.
                ContextCompat.startForegroundService(context, playerIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            }
            else if(intent.getAction().equals("com.quarotor.thelake929.BROADCAST_PLAYER_PLAY")) {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playerIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
