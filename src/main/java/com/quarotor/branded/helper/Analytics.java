/*
 * Each track method fills a Bundle of string parameters and logs it under a fixed event name:
 * "streaming_player", "podcast", or the lower-cased enum name. Both podcast methods start from
 * podcastParams, so their events always carry podcast_id and podcast. All calls share one
 * FirebaseAnalytics handle through the lazily created instance.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

/**
 * Logs the players' events to Firebase Analytics, each with its values as parameters.
 */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;
    private final FirebaseAnalytics firebaseAnalytics;

    /**
     * Uses the application context, so the kept instance holds no shorter-lived context passed in
     * by a caller.
     */
    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    /**
     * Synchronized so two first calls cannot build two instances; once one exists, the context
     * argument is ignored.
     */
    public static synchronized Analytics getInstance(Context context) {
        if(instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, PodcastPlaylist playlist, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        // With a null playlist the event simply lacks the "playlist" parameter.
        if(playlist != null) {
            params.putString("playlist", playlist.getTitle());
        }
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("source", source);
        // The event name comes from the constant: AUDIO_PLAYBACK is logged as "audio_playback".
        firebaseAnalytics.logEvent(event.name().toLowerCase(), params);
    }

    /**
     * The podcast must not be null, since its getters are called directly and a null throws
     * NullPointerException.
     */
    private static Bundle podcastParams(Podcast podcast) {
        Bundle params = new Bundle();
        params.putString("podcast_id", podcast.getPodcastId());
        params.putString("podcast", podcast.getTitle());
        return params;
    }
}
