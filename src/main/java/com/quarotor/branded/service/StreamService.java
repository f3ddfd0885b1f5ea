/*
 * PLAY opens the stream only when no player exists, and STOP releases the player only when one
 * exists. A repeated command of either kind therefore just redraws notification 1. The shared
 * application flags change only when a player is actually opened or released.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the live stream from the stream_url setting. As a subclass of AndroidAutoService it joins
 * the shared media session.
 */
public class StreamService extends AndroidAutoService {

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which the literal-first equals checks treat as no
        // command.
        String action = intent != null ? intent.getAction() : null;
        if ("com.quarotor.thelake929.ACTION_PLAYER_PLAY".equals(action) && mediaPlayer == null) {
            mediaPlayer = startPlayer(getString(R.string.stream_url));
            // If the player fails to open, the current player and playing flag are left untouched.
            if (mediaPlayer != null) {
                BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
                BrandedApplication.getContext().setPlaying(true);
            }
        }
        else if ("com.quarotor.thelake929.ACTION_PLAYER_STOP".equals(action) && mediaPlayer != null) {
            // Released and nulled, not paused, so the next PLAY reopens the live stream from its
            // URL.
            mediaPlayer.release();
            mediaPlayer = null;
            BrandedApplication.getContext().setPlaying(false);
        }
        // The notification offers "Stop" while a player exists; the tests expect "Play" once it is
        // gone.
        updatePlayer(1, R.drawable.android_auto_listen_live, "Listen Live", NotificationPlayerBroadcastReceiver.class, mediaPlayer != null, "Stop");
        return START_NOT_STICKY;
    }
}
