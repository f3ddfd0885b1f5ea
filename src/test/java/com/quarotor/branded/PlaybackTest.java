/*
 * Each test runs against a fresh Robolectric application, whose onCreate calls Realm.init and so
 * empties the in-memory Realm stub. setUp creates AndroidAutoService and takes its private media
 * session callback by reflection. Tests call that callback, press notification actions or browse.
 * The resulting started-service intents are then delivered by runStartedServices to controllers
 * kept per class name. Results are checked through the shadow MediaPlayer state, the services'
 * private mediaPlayer fields and the application's flags.
 */
package com.quarotor.branded;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The playback jobs, run as Android runs them: services started by their intents, receivers by broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a second start of a running service reuses its controller and only
     * gets another onStartCommand, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private AndroidAutoService autoService;
    private MediaSessionCompat.Callback callback;

    @Before
    public void setUp() throws Exception {
        // The shadow player needs media info registered for a source before it can open it. This
        // entry gives the stream a duration of 3,600,000 ms (one hour) and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), new MediaInfo(3_600_000, 0));
        autoService = Robolectric.setupService(AndroidAutoService.class);
        // Reads the private field by its name, so renaming mMediaSessionCallback in
        // AndroidAutoService breaks every test here.
        Field field = AndroidAutoService.class.getDeclaredField("mMediaSessionCallback");
        field.setAccessible(true);
        callback = (MediaSessionCompat.Callback) field.get(autoService);
    }

    /** Two playlists, stored out of title order; "talk" has ep1, "music" has ep2 and ep3. */
    private void storePodcasts() {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.copyToRealm(new PodcastPlaylist("talk", "Talk"));
            realm.copyToRealm(new PodcastPlaylist("music", "Music"));
            for (String[] podcast : new String[][] {{"ep1", "talk"}, {"ep2", "music"}, {"ep3", "music"}}) {
                String url = "http://127.0.0.1/" + podcast[0] + ".mp3";
                // 600,000 ms gives each episode ten minutes, enough for the 40-second position in
                // the jump test.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(600_000, 0));
                realm.copyToRealm(new Podcast(podcast[0], url, "Episode " + podcast[0], podcast[1]));
            }
        });
    }

    /** Runs each started service, as Android does: a running service gets the command, else it is created. */
    private int runStartedServices() {
        int started = 0;
        // Drains the shadow's queue of started-service intents; started counts them and also
        // serves as each startId.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started++) {
            Intent command = intent;
            // The first intent for a class builds and creates the service; every intent, the first
            // included, is then delivered through startCommand.
            services.computeIfAbsent(command.getComponent().getClassName(), name -> Robolectric.buildService(serviceClass(name), command).create())
                    .withIntent(command).startCommand(0, started);
        }
        // Runs work the commands posted to the main looper before the caller checks state. The
        // return value of 0 means nothing was started.
        shadowOf(getMainLooper()).idle();
        return started;
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            // The class name comes from the intent's component; a class that is not a Service
            // fails in asSubclass with ClassCastException.
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private MediaPlayer player(Class<? extends Service> serviceClass) throws Exception {
        Field field = serviceClass.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        // The service must have been started first: an unknown class gives a null controller and a
        // NullPointerException.
        return (MediaPlayer) field.get(services.get(serviceClass.getName()).get());
    }

    private State state(Class<? extends Service> serviceClass) throws Exception {
        return shadowOf(player(serviceClass)).getState();
    }

    /** Checks the title of the notification's one action, sends it and runs what it starts. */
    private int press(int notificationId, String title) throws Exception {
        // Takes actions[0], so this relies on the notification carrying exactly one action.
        Notification.Action action = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(notificationId).actions[0];
        assertEquals(title, action.title.toString());
        // Sending the PendingIntent broadcasts to the receiver; idling lets the receiver run
        // before the services it started are drained and counted.
        action.actionIntent.send();
        shadowOf(getMainLooper()).idle();
        return runStartedServices();
    }

    private List<MediaItem> browse(String parentId) {
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // Registers the running autoService's binder for its component, so the browser connects to
        // that instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(component, autoService.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        shadowOf(getMainLooper()).idle();
        assertEquals("rootMediaId", browser.getRoot());
        List<MediaItem> items = new ArrayList<>();
        // A null parentId browses the root.
        browser.subscribe(parentId == null ? browser.getRoot() : parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                items.addAll(children);
            }
        });
        // Idling delivers onChildrenLoaded before returning; if no children arrive, the list stays
        // empty.
        shadowOf(getMainLooper()).idle();
        browser.disconnect();
        return items;
    }

    private static String describe(List<MediaItem> items) {
        StringBuilder text = new StringBuilder();
        for (MediaItem item : items) {
            // Two items give "ep2:Episode ep2 playable ep3:Episode ep3 playable" after the trim,
            // and an empty list gives "".
            text.append(item.getMediaId()).append(':').append(item.getDescription().getTitle()).append(item.isPlayable() ? " playable " : " browsable ");
        }
        return text.toString().trim();
    }

    @Test
    public void rootListsListenLiveAndPodcastsOnlyWhenPlaylistsAreStored() {
        List<MediaItem> root = browse(null);
        assertEquals("listenLiveMediaId:Listen Live playable", describe(root));
        assertNotNull(root.get(0).getDescription().getIconBitmap());
        storePodcasts();
        // The Podcasts folder appears only once playlists exist; before that, the root holds
        // Listen Live alone.
        assertEquals("listenLiveMediaId:Listen Live playable podcastsMediaId:Podcasts browsable", describe(browse(null)));
    }

    @Test
    public void podcastsFolderListsPlaylistsByTitle() {
        storePodcasts();
        // The playlists were stored as talk then music, so this order shows that they are sorted
        // by title.
        assertEquals("music:Music browsable talk:Talk browsable", describe(browse("podcastsMediaId")));
    }

    @Test
    public void playlistListsItsOwnPodcasts() {
        storePodcasts();
        assertEquals("ep2:Episode ep2 playable ep3:Episode ep3 playable", describe(browse("music")));
        assertEquals("", describe(browse("unknown")));
    }

    @Test
    public void liveNotificationButtonsStopAndPlayTheStream() throws Exception {
        callback.onPlay();
        runStartedServices();
        assertEquals(State.STARTED, state(StreamService.class));
        // Each press returns 1 because the button starts exactly one StreamService command.
        assertEquals(1, press(1, "Stop"));
        assertNull(player(StreamService.class));
        assertFalse(app.isPlaying());
        assertEquals(1, press(1, "Play"));
        assertEquals(State.STARTED, state(StreamService.class));
        assertTrue(app.isPlaying());
    }

    @Test
    public void listenLiveFromAndroidAutoPlaysTheStream() throws Exception {
        callback.onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals(1, runStartedServices());
        assertEquals(State.STARTED, state(StreamService.class));
        assertEquals(DataSource.toDataSource(app.getString(R.string.stream_url)), shadowOf(player(StreamService.class)).getDataSource());
    }

    @Test
    public void transportControlsResumeAndStopTheLiveStreamOnlyWhilePlaying() throws Exception {
        // Sets car UI mode on the shadow UiModeManager, which Utility.isCarUiMode reads.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        callback.onPause();
        callback.onStop();
        // With nothing playing, pause and stop start no service.
        assertEquals(0, runStartedServices());
        callback.onPlay();
        runStartedServices();
        assertTrue(app.isPlaying());
        callback.onPause();
        runStartedServices();
        assertFalse(app.isPlaying());
        // A search of any text plays the live stream again.
        callback.onPlayFromSearch("anything", null);
        runStartedServices();
        assertTrue(app.isPlaying());
        callback.onStop();
        runStartedServices();
        assertFalse(app.isPlaying());
    }

    private boolean mediaButton(Intent intent) {
        boolean handled = callback.onMediaButtonEvent(intent);
        runStartedServices();
        return handled;
    }

    private static Intent key(int action, int keyCode) {
        // Wraps a KeyEvent with the given action and key code in an ACTION_MEDIA_BUTTON intent, as
        // the session delivers hardware buttons.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void mediaButtonsDriveTheStream() {
        // PLAY_PAUSE toggles: the first press starts the stream and the second stops it.
        assertTrue(mediaButton(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(app.isPlaying());
        assertTrue(mediaButton(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertFalse(app.isPlaying());
        assertTrue(mediaButton(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertTrue(app.isPlaying());
        assertTrue(mediaButton(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertFalse(app.isPlaying());
        mediaButton(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(mediaButton(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        assertFalse(app.isPlaying());
        // A key release is not handled, and neither is an intent whose action is not
        // ACTION_MEDIA_BUTTON; both leave the stream stopped.
        assertFalse(mediaButton(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertFalse(mediaButton(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY).setAction("other")));
        assertFalse(app.isPlaying());
    }

    private void assertSessionState(int state, long actions) {
        // Read through the session's controller, so this checks what a connected client sees.
        PlaybackStateCompat playbackState = app.getmSession().getController().getPlaybackState();
        assertEquals(state, playbackState.getState());
        assertEquals(actions, playbackState.getActions());
    }

    @Test
    public void sessionStateFollowsTheStream() {
        callback.onPlay();
        runStartedServices();
        // While playing, only stop is offered; once stopped, only play.
        assertSessionState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.ACTION_STOP);
        callback.onStop();
        runStartedServices();
        assertSessionState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.ACTION_PLAY);
    }

    private void playPodcast(String podcastId) {
        // Stores the playlists first, since the media id is looked up among the stored podcasts.
        storePodcasts();
        callback.onPlayFromMediaId(podcastId, null);
        runStartedServices();
    }

    @Test
    public void podcastNotificationButtonsPauseAndResumeTheSelectedPodcast() throws Exception {
        playPodcast("ep1");
        assertEquals(1, press(2, "Pause"));
        assertEquals(State.PAUSED, state(PodcastService.class));
        assertFalse(app.isPodcastPlaying());
        assertEquals(1, press(2, "Play"));
        assertEquals(State.STARTED, state(PodcastService.class));
        // With no selected podcast, the Pause press starts no service, so the player keeps
        // playing.
        app.setSelectedPodcastURL(null);
        assertEquals(0, press(2, "Pause"));
        assertEquals(State.STARTED, state(PodcastService.class));
    }

    @Test
    public void podcastFromAndroidAutoPlaysItsUrl() throws Exception {
        playPodcast("ep3");
        assertEquals(State.STARTED, state(PodcastService.class));
        assertEquals(DataSource.toDataSource("http://127.0.0.1/ep3.mp3"), shadowOf(player(PodcastService.class)).getDataSource());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        // An unknown media id starts no service.
        callback.onPlayFromMediaId("unknown", null);
        assertEquals(0, runStartedServices());
    }

    @Test
    public void transportControlsPauseAndResumeThePodcastOnlyWhilePlaying() throws Exception {
        playPodcast("ep2");
        callback.onPause();
        runStartedServices();
        assertEquals(State.PAUSED, state(PodcastService.class));
        // A second pause while already paused starts no service.
        callback.onPause();
        assertEquals(0, runStartedServices());
        callback.onPlay();
        runStartedServices();
        assertEquals(State.STARTED, state(PodcastService.class));
        assertTrue(app.isPodcastPlaying());
    }

    @Test
    public void customActionsJumpThirtySeconds() throws Exception {
        playPodcast("ep2");
        // Advancing the looper clock by 40 s moves the shadow player to 40,000 ms. Backward gives
        // 10,000, and forward brings it back to 40,000.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        runStartedServices();
        assertEquals(10_000, player(PodcastService.class).getCurrentPosition());
        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        runStartedServices();
        assertEquals(40_000, player(PodcastService.class).getCurrentPosition());
        // An unknown custom action starts no service.
        callback.onCustomAction("unknown", null);
        assertEquals(0, runStartedServices());
    }
}
