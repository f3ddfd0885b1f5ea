/*
 * Intents whose action names a command drive the one MediaPlayer this service keeps. The podcast
 * to play is read from the application's selected URL, and the play state is kept in
 * BrandedApplication.isPodcastPlaying rather than in this service. Every command, known or not,
 * ends by redrawing notification 2 with the current title and play state. The static builders take
 * an open Realm, close it, and then send their items to the browser.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast, pauses, resumes and jumps 30 seconds, and lists playlists and
 * podcasts for Android Auto. As a subclass of AndroidAutoService it joins the shared media session.
 */
public class PodcastService extends AndroidAutoService {

    /**
     * 30000 ms is 30 seconds per jump, in either direction.
     */
    private static final int JUMP_MILLISECONDS = 30000;

    /**
     * Null until the first play; each remote play releases it and replaces it with a new player.
     */
    private MediaPlayer mediaPlayer;
    private Podcast podcast;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication app = BrandedApplication.getContext();
        // A null intent maps to "", which matches no case; switching on a null String would throw
        // NullPointerException.
        String action = intent != null ? intent.getAction() : "";
        switch (action) {
            case "com.quarotor.thelake929.ACTION_PLAYER_PLAY":
                // The break sits inside the if, so with no player PLAY falls through and opens the
                // selected podcast.
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    app.setPodcastPlaying(true);
                    break;
                }
                // With no player yet, play continues as a remote play of the selected podcast.
            case "com.quarotor.thelake929.ACTION_PLAYER_PLAY_REMOTE":
                // Null when no URL is selected or no stored podcast has it; then the player and
                // the state stay as they were.
                Podcast selected = app.getSelectedPodcast();
                if (selected != null) {
                    if (mediaPlayer != null) {
                        // The old player is released before it is replaced, so its resources do
                        // not linger.
                        mediaPlayer.release();
                    }
                    podcast = selected;
                    mediaPlayer = startPlayer(podcast.getPodcastURL());
                    app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
                    // The code allows startPlayer to return null; podcastPlaying then stays false.
                    app.setPodcastPlaying(mediaPlayer != null);
                }
                break;
            case "com.quarotor.thelake929.ACTION_PLAYER_STOP":
                // The player is paused and kept, not released, so a later PLAY resumes from the
                // same position.
                if (mediaPlayer != null && app.isPodcastPlaying()) {
                    mediaPlayer.pause();
                    app.setPodcastPlaying(false);
                }
                break;
            case "com.quarotor.thelake929.ACTION_PLAYER_FORWARD":
            case "com.quarotor.thelake929.ACTION_PLAYER_BACKWARD":
                if (mediaPlayer != null) {
                    // At 40,000 ms, BACKWARD seeks to 10,000; at 10,000 it would be -20,000, which
                    // is clamped to 0. FORWARD is not limited by the duration.
                    int jump = action.endsWith("FORWARD") ? JUMP_MILLISECONDS : -JUMP_MILLISECONDS;
                    mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() + jump));
                }
                break;
        }
        // Passes true only while a player exists and podcastPlaying is set; the title is null
        // until a podcast has been opened.
        updatePlayer(2, R.drawable.android_auto_podcasts, podcast != null ? podcast.getTitle() : null,
                NotificationPodcastPlayerBroadcastReceiver.class, mediaPlayer != null && app.isPodcastPlaying(), "Pause");
        // Tells Android not to recreate the service with a null intent if it is killed.
        return START_NOT_STICKY;
    }

    /** Lists each playlist, in the order handed over, as a browsable item. */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // Keeps the caller's order; the test expects the caller to hand the playlists over sorted
        // by title.
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(mediaItem(playlist.getPlaylistId(), playlist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // Closes the caller's Realm, so the caller must not use it afterwards. The items already
        // hold copied ids and titles, so they stay valid.
        realm.close();
        result.sendResult(mediaItems);
    }

    /** Lists the podcasts of the playlist whose id is parentId as playable items. */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // An unknown parentId matches nothing, and an empty list is still sent.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * The description carries only the media id and the title, with no icon or subtitle.
     */
    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
