/*
 * A stored podcast episode; queries find it by the field names "podcastURL" and "playlistId", so
 * renaming those fields breaks the lookups.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {

    private String podcastId;
    private String podcastURL;
    private String title;
    /**
     * Has no getter; it is only matched by queries that list a playlist's podcasts.
     */
    private String playlistId;

    public Podcast(String podcastId, String podcastURL, String title, String playlistId) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
