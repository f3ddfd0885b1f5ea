/*
 * Turns the notification's stop and play broadcasts into start requests for PodcastService, but
 * only while the application has a selected podcast. Each request logs two analytics records: a
 * general podcast event ("pause" or "play") and a player event (AUDIO_PAUSE or AUDIO_PLAYBACK)
 * tagged "lock screen". Both records carry the selected podcast, read again from
 * BrandedApplication for each call.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null && intent != null) {
            if(intent.getAction().equals("com.quarotor.thelake929.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast the broadcast is dropped: no service is started and
                // nothing is logged.
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playerIntent = new Intent(context, PodcastService.class);
                    playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, playerIntent);
                    // Firebase Analytics - Pause button press on podcasts
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // Both records follow the start request, so the service request goes out first
                    // even if logging fails.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
            else if(intent.getAction().equals("com.quarotor.thelake929.BROADCAST_PLAYER_PLAY")) {
                // The same podcast check as the stop branch applies, so a play tap with no
                // selected podcast does nothing.
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playerIntent = new Intent(context, PodcastService.class);
                    playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, playerIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
