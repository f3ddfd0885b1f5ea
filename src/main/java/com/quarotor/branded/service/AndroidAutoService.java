/*
 * Offers the live stream and the stored podcast playlists to media browser clients such as Android
 * Auto, and turns their transport commands into start requests for StreamService or
 * PodcastService. onCreate sets up a media session that BrandedApplication keeps, so later
 * instances of the service reuse it; its token goes to the browser framework and its callback
 * routes play, pause, stop, media-id, search and custom jump commands. onLoadChildren builds the
 * root level itself and hands deeper levels to PodcastService along with the open Realm. The
 * protected helpers start a MediaPlayer, set the session's playback state and keep a foreground
 * player notification in step with it.
 */
package com.quarotor.branded.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Custom action names, compared in onCustomAction; each maps to a PodcastService jump request.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    /**
     * Root id returned to every client; onLoadChildren answers it with the Listen Live and
     * Podcasts items.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    /**
     * Id of the playable root item; playAndroidAuto starts the stream for it and treats any other
     * id as a podcastId.
     */
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";

    private MediaSessionCompat.Token mSessionToken;
    /**
     * Set up in onCreate and used by toggleMediaPlaybackState, so it must exist before any
     * playback state is set.
     */
    protected MediaSessionCompat mSession;
    /**
     * Stays null if building it throws RemoteException.
     */
    protected MediaControllerCompat mController;

    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    private void setupMediaSession() {
        // The button receiver and pending intent are passed to the session constructor as its
        // media button target.
        ComponentName mbr = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);

        // The first service instance creates the session and stores it on the application; later
        // instances reuse it, so only one session is in play while the application keeps it.
        if(BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mbr, pi);
            BrandedApplication.getContext().setmSession(mSession);
        }
        else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // A RemoteException is only printed, leaving mController null while setup goes on.
        try {
            mController = new MediaControllerCompat(this, mSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // These flags let the session receive hardware media buttons and transport controls from
        // clients.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        // Browser clients find the session through this token, so it is set during onCreate before
        // any client connects.
        setSessionToken(mSessionToken);

        // setCallback replaces any callback already on a reused session, so this service's
        // handlers are the ones that run.
        mSession.setCallback(mMediaSessionCallback);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root whatever its package or uid, with no extras.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // The Realm is opened and all playlists are queried, sorted by title, for every parentId,
        // even though only the root and Podcasts levels use the results here.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> results = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        if(parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder listenLiveBuilder = new MediaDescriptionCompat.Builder();
            listenLiveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            listenLiveBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            listenLiveBuilder.setTitle("Listen Live");
            // Listen Live is playable, so selecting it arrives at onPlayFromMediaId with
            // LISTEN_LIVE_MEDIA_ID.
            mediaItems.add(new MediaBrowserCompat.MediaItem(listenLiveBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // The Podcasts folder appears only when at least one playlist is stored; with 0
            // playlists the root lists just Listen Live.
            if(results.size() > 0) {
                MediaDescriptionCompat.Builder podcastBuilder = new MediaDescriptionCompat.Builder();
                podcastBuilder.setMediaId(PODCASTS_MEDIA_ID);
                podcastBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastBuilder.setTitle("Podcasts");
                // Browsable, so opening it calls onLoadChildren again with PODCASTS_MEDIA_ID.
                mediaItems.add(new MediaBrowserCompat.MediaItem(podcastBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            // The root items hold only built descriptions, so the Realm can be closed before the
            // result is sent.
            realm.close();
            result.sendResult(mediaItems);
        }
        else if(parentId.equals(PODCASTS_MEDIA_ID)) {
            // This branch and the next do not close the Realm here; the open instance is passed to
            // PodcastService along with the result.
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, results, mediaItems, this);
        }
        else {
            // Any id other than the root and Podcasts ids is passed on as is.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }
    }

    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            // Play resumes whichever player is current, not a particular item.
            resumeAndroidAuto();

            // Events are logged only in car UI mode, so commands from other controllers go
            // unrecorded in this callback.
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            // Pause and stop take the same path and both log "pause".
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: "+mediaId);
            // The media id is either LISTEN_LIVE_MEDIA_ID or a podcastId from the browse tree.
            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The search query is not read; this resumes the current player just as onPlay does.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            // Both jumps go to PodcastService whatever the current player is.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
            }
            else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Returning false marks the event as not handled; the default handling in super is not
            // called on any path.
            if (mSession == null) {
                return false;
            }

            String intentAction = mediaButtonEvent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return false;
            }

            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return false;
            }

            int action = event.getAction();

            // Only key-down is handled; key-up events fall through to return false, so a press is
            // not acted on twice.
            if (action == KeyEvent.ACTION_DOWN) {
                int keycode = event.getKeyCode();

                switch (keycode) {

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The outer check already guarantees ACTION_DOWN, so this branch always
                        // runs for play/pause.
                        switch (action) {
                            case KeyEvent.ACTION_DOWN:
                                // The toggle is decided by the stream's isPlaying flag, and it is
                                // logged as a lock screen streaming event.
                                if(BrandedApplication.getContext().isPlaying()) {
                                    stopAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                                }
                                else {
                                    resumeAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                                }
                                break;
                        }
                        return true;
                    // Play, pause and stop keys act without logging; any other key code returns
                    // false.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        resumeAndroidAuto();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        stopAndroidAuto();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        stopAndroidAuto();
                        return true;
                }
            }

            return false;
        }
    };

    /**
     * Reads the key event from a media button broadcast and prints its action, then aborts the
     * broadcast. Aborting ends delivery of an ordered broadcast, so receivers of lower priority do
     * not get the press.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        /**
         * Holds the last key event received; it is overwritten on each broadcast.
         */
        private KeyEvent event;
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null) {
                return;
            }

            try {
                int action = event.getAction();
                System.out.println(action);
            }
            catch(Exception e) {
            }
            // Reached only for a media button intent that carries a key event.
            abortBroadcast();
        }
    }

    private void playAndroidAuto(String mediaId) {
        // For example "listenLiveMediaId" starts the stream, while "42" is looked up as podcastId
        // 42.
        if(mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent playerIntent = new Intent(this, StreamService.class);
            playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playerIntent);
        }
        else {
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if(podcast != null) {
                // The selected podcast is checked only after the URL is set, so the PLAY_REMOTE
                // request follows from this lookup.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent playerIntent = new Intent(this, PodcastService.class);
                    playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, playerIntent);
                }
            }
            // Closed whether or not a podcast matched; the podcast is only read before this point,
            // and an id with no match starts nothing.
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // Any player type other than PODCASTS, including LISTENLIVE, resumes the stream.
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent playerIntent = new Intent(this, PodcastService.class);
            playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playerIntent);
        }
        else {
            Intent playerIntent = new Intent(this, StreamService.class);
            playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playerIntent);
        }
    }

    private void stopAndroidAuto() {
        // A stop is sent only when the current player is actually playing; for example PODCASTS
        // with no podcast playing sends nothing, so no service is started.
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent playerIntent = new Intent(this, PodcastService.class);
            playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, playerIntent);
        }
        else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()){
            Intent playerIntent = new Intent(this, StreamService.class);
            playerIntent.setAction("com.quarotor.thelake929.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, playerIntent);
        }
    }

    /**
     * Playing offers only ACTION_STOP with STATE_PLAYING; otherwise only ACTION_PLAY with
     * STATE_STOPPED. Both use position 0 and speed 1.0, so clients show no progress.
     */
    protected void toggleMediaPlaybackState(boolean playbackState) {
        // Set current playback state on session so the system UI can correctly reflect playback state
        PlaybackStateCompat state;
        if(playbackState) {
            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();
        } else {
            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();
        }
        mSession.setPlaybackState(state);
    }

    /**
     * The players' start: a MediaPlayer that starts the address once prepared, or null when the
     * address cannot be set.
     */
    protected MediaPlayer startPlayer(String url) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The listener starts playback as soon as the async prepare finishes, so it is set before
        // prepareAsync.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        try {
            mediaPlayer.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            // The player is released on failure and null returned, so callers must check for null.
            mediaPlayer.release();
            return null;
        }
        // prepareAsync returns at once, so the returned player is not yet playing; the caller owns
        // it and must release it.
        mediaPlayer.prepareAsync();
        return mediaPlayer;
    }

    /**
     * Shows the player's state on the session and in its notification, whose one action is a
     * broadcast to the player's receiver: stop while playing, play while stopped. The service stays
     * in the foreground only while it plays; the notification stays after a stop.
     */
    protected void updatePlayer(int notificationId, int icon, String title, Class<? extends BroadcastReceiver> receiver, boolean playing, String stopLabel) {
        toggleMediaPlaybackState(playing);
        // Channels are required from API 26; creating the same "player" channel again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("player", "Player", NotificationManager.IMPORTANCE_LOW));
        }
        // The button sends the opposite of the current state: STOP while playing, PLAY while
        // stopped, matching the notification receivers' actions.
        Intent intent = new Intent(this, receiver).setAction(playing ? "com.quarotor.thelake929.BROADCAST_PLAYER_STOP" : "com.quarotor.thelake929.BROADCAST_PLAYER_PLAY");
        // Using the notification id as request code keeps the pending intents for different player
        // notifications apart.
        PendingIntent pi = PendingIntent.getBroadcast(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // startForeground runs in both states; it posts or updates the notification and meets the
        // startForegroundService requirement. For example, with playing false the notification
        // shows "Play" and is then detached.
        startForeground(notificationId, new NotificationCompat.Builder(this, "player")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .addAction(0, playing ? stopLabel : "Play", pi)
                .build());
        if (!playing) {
            // DETACH leaves the notification showing after the service leaves the foreground, so
            // its Play action stays usable.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
    }
}
