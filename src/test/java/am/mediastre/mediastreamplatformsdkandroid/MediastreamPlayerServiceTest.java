/*
 * Robolectric tests of MediastreamPlayerService, driven by start commands whose action is the
 * package name plus a suffix. Each test gets a service built through setupService and then create,
 * and checks the foreground notification's remote views and actions, the player's state and the
 * callback names recorded by a proxy. The player loads and plays asynchronously, so waitFor pumps
 * the main looper while sleeping in real time. The notification's actions and large icon only
 * appear some time after it is posted, so the tests wait before reading them.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceTest {

    /**
     * File URI resolved against the working directory, so the tests must run from the module root.
     */
    private static final String WAV = "file://" + new File("src/test/resources/silence.wav").getAbsolutePath();
    /**
     * A drawable from main resources, used for both image URLs of the mini player.
     */
    private static final String IMAGE = "file://" + new File("src/main/res/drawable/ic_play_notification.png").getAbsolutePath();

    /**
     * Names of the callback methods in call order; waitFor reads it while events keep arriving.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Answers every callback method by recording its name; all of them are void, so returning null
     * is valid.
     */
    private final MediastreamPlayerCallback app = (MediastreamPlayerCallback) Proxy.newProxyInstance(
            MediastreamPlayerCallback.class.getClassLoader(), new Class<?>[]{MediastreamPlayerCallback.class},
            (proxy, method, args) -> {
                events.add(method.getName());
                return null;
            });
    private Application context;
    private Activity activity;
    private PlayerView playerView;
    private MediastreamPlayerConfig config;
    private ServiceController<MediastreamPlayerService> controller;
    private MediastreamPlayerService service;

    @Before
    public void setUp() {
        // Default: a playable source with next and previous enabled.
        start(WAV, mini("Song", true));
    }

    // The notification's delayed part runs on a Timer in real time and adds its actions to the
    // newest builder: let it finish so that it does not reach the next test's notification.
    @After
    public void tearDown() throws InterruptedException {
        // Sleeps only when startforeground was sent, sparing the 2.5 s in tests that never posted
        // a notification.
        if (shadowOf(service).getLastForegroundNotification() != null || shadowOf(service).isForegroundStopped()) {
            Thread.sleep(2500);
        }
    }

    /**
     * Each call replaces the context, activity, view, config, controller and service; tests that
     * call it again leave setUp's service alive but unused.
     */
    private void start(String src, MediastreamMiniPlayerConfig miniConfig) {
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        playerView = new PlayerView(context);
        config = new MediastreamPlayerConfig();
        config.src = src;
        // The settings must be stored before create, since the first test expects create to have
        // built the player from them.
        MediastreamPlayerService.setupService(activity, config, new FrameLayout(context), playerView, miniConfig, false, "account-1", app);
        controller = Robolectric.buildService(MediastreamPlayerService.class).create();
        service = controller.get();
    }

    // Counts the notification refreshes.
    public static class CountingService extends MediastreamPlayerService {
        int refreshes;

        @Override
        public void updateNotification(MediastreamMiniPlayerConfig config) {
            refreshes++;
            super.updateNotification(config);
        }
    }

    /**
     * Texts derive from songName, e.g. "Song" gives "Song album" and "Song description"; enabled
     * sets both next and previous.
     */
    private static MediastreamMiniPlayerConfig mini(String songName, boolean enabled) {
        MediastreamMiniPlayerConfig miniConfig = new MediastreamMiniPlayerConfig();
        miniConfig.songName = songName;
        miniConfig.albumName = songName + " album";
        miniConfig.description = songName + " description";
        miniConfig.imageUrl = IMAGE;
        miniConfig.imageIconUrl = IMAGE;
        miniConfig.setStateNext = enabled;
        miniConfig.setStatePrev = enabled;
        return miniConfig;
    }

    /**
     * E.g. ".action.play" becomes the package name followed by ".action.play"; flags 0 and startId
     * 1, returning the start mode the tests compare with START_STICKY.
     */
    private int send(String action) {
        return service.onStartCommand(new Intent(context.getPackageName() + action), 0, 1);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds, each advancing the main looper 200 ms and sleeping 20 ms, so it
        // gives up after about 4 s real time and 40 s of looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // Fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    private Notification notification() {
        // Null until startforeground is sent; replaced by each newly posted notification.
        return shadowOf(service).getLastForegroundNotification();
    }

    private View miniPlayer() {
        // Inflates the expanded remote views afresh on each call, so every lookup reads the
        // current notification.
        return notification().bigContentView.apply(context, new FrameLayout(context));
    }

    private String text(int id) {
        return ((TextView) miniPlayer().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return miniPlayer().findViewById(id).getVisibility();
    }

    private int image(int id) {
        // Compares by the resource id the drawable was created from, not by pixels.
        return shadowOf(((ImageView) miniPlayer().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void createHoldsAWakeLockAndBuildsThePlayerForTheAccount() throws InterruptedException {
        // Create must both hold a wake lock and build the player from the stored settings.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(MediastreamPlayerService.getMsPlayer());
        // The account argument of setupService ends up in the config's accountID.
        assertEquals("account-1", config.accountID);
        assertNotNull(playerView.getPlayer());
        // The first load must reach READY, with onNewSourceAdded not expected.
        waitFor(() -> events.contains("onReady"));
    }

    @Test
    public void startForegroundPostsTheMiniPlayerThenItsActions() throws InterruptedException {
        assertEquals(Service.START_STICKY, send(".action.startforeground"));
        // Texts come from the mini config; with next and previous enabled the colored icons are
        // shown.
        assertEquals("miniplayer-channel-01", notification().getChannelId());
        assertEquals("Song", text(R.id.song_name));
        assertEquals("Song album", text(R.id.album_name));
        assertEquals("Song description", text(R.id.description_song));
        assertEquals(R.drawable.ic_next_notification, image(R.id.miniplayer_next));
        assertEquals(R.drawable.ic_previous_notification, image(R.id.miniplayer_previuos));
        PendingIntent open = notification().contentIntent;
        // Tapping the notification opens the activity passed to setupService.
        assertTrue(shadowOf(open).isActivityIntent());
        assertEquals(activity.getClass().getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());

        // Both the actions and the large icon are missing at first, so the test waits for both.
        waitFor(() -> notification().actions != null && notification().getLargeIcon() != null);
        // Rebuilding after the delay must yield five actions, previous at index 0 and next at 3,
        // with the first four carrying intents.
        service.updateNotification(mini("Song", true));
        Notification notification = notification();
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Song album", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(5, notification.actions.length);
        assertEquals(R.drawable.ic_previous_notification, notification.actions[0].getIcon().getResId());
        assertEquals(R.drawable.ic_next_notification, notification.actions[3].getIcon().getResId());
        for (int i = 0; i < 4; i++) {
            assertNotNull(notification.actions[i].actionIntent);
        }
    }

    @Test
    public void disabledNextAndPreviousAreGrayAndDoNothing() throws InterruptedException {
        // Replaces setUp's service with one whose next and previous are disabled.
        start(WAV, mini("Song", false));
        send(".action.startforeground");
        assertEquals(R.drawable.ic_next_notification_gray, image(R.id.miniplayer_next));
        assertEquals(R.drawable.ic_previous_notification_gray, image(R.id.miniplayer_previuos));

        waitFor(() -> notification().actions != null);
        Notification.Action[] actions = notification().actions;
        // Disabled buttons get alpha icons and no intent at positions 0 and 3, while action 1
        // keeps its intent.
        assertEquals(R.drawable.ic_previous_media_alpha, actions[0].getIcon().getResId());
        assertEquals(R.drawable.ic_next_media_alpha, actions[3].getIcon().getResId());
        assertNull(actions[0].actionIntent);
        assertNull(actions[3].actionIntent);
        assertNotNull(actions[1].actionIntent);
    }

    @Test
    public void playAndPauseSwapTheNotificationButtons() throws InterruptedException {
        send(".action.startforeground");
        // The checks right after play do not wait, so the player must already be READY.
        waitFor(() -> events.contains("onReady"));

        send(".action.play");
        assertTrue(events.contains("onPlay"));
        assertTrue(playerView.getPlayer().isPlaying());
        // While playing, pause is shown and play is hidden; pausing swaps them back.
        assertEquals(View.VISIBLE, visibility(R.id.miniplayer_pause));
        assertEquals(View.GONE, visibility(R.id.miniplayer_play));

        send(".action.pause");
        assertTrue(events.contains("onPause"));
        assertFalse(playerView.getPlayer().isPlaying());
        assertEquals(View.GONE, visibility(R.id.miniplayer_pause));
        assertEquals(View.VISIBLE, visibility(R.id.miniplayer_play));
    }

    @Test
    public void nextAndPreviousReachTheAppAndRedrawTheNotification() throws InterruptedException {
        // Built directly, and assigned to service so that send and notification() reach it.
        CountingService counting = Robolectric.buildService(CountingService.class).create().get();
        service = counting;
        send(".action.startforeground");
        Notification first = notification();
        assertEquals(Service.START_STICKY, send(".action.next"));
        assertTrue(events.contains("onNext"));
        Notification second = notification();
        // Each next or previous posts a new Notification object.
        assertNotSame(first, second);

        assertEquals(Service.START_STICKY, send(".action.previous"));
        assertTrue(events.contains("onPrevious"));
        assertNotSame(second, notification());
        // Three refreshes: one each for startforeground, next and previous.
        assertEquals(3, counting.refreshes);

        // Only the newest notification's delayed part adds its actions.
        Thread.sleep(2500);
        service.updateNotification(mini("Song", true));
        // Exactly five actions after three refreshes.
        assertEquals(5, notification().actions.length);
    }

    @Test
    public void stopForegroundStopsTheServiceAndDestroyReleasesTheWakeLock() {
        send(".action.startforeground");
        send(".action.stopforeground");
        // Stopping the foreground also stops the service itself; only destroy releases the wake
        // lock.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void updatePlayerDataLoadsTheSourceAndShowsTheNewTexts() throws InterruptedException {
        send(".action.startforeground");
        waitFor(() -> events.contains("onReady"));

        MediastreamPlayerConfig other = new MediastreamPlayerConfig();
        // The query keeps the same file but makes the URI differ, so the final check can tell the
        // tracks apart.
        other.src = WAV + "?other";
        MediastreamPlayerService.updatePlayerData(other, mini("Other", true));
        // Only reloadPlayer leads to onNewSourceAdded, so waiting for it shows the new source was
        // loaded and is READY.
        waitFor(() -> events.contains("onNewSourceAdded"));
        assertEquals("Other", text(R.id.song_name));
        assertEquals("Other album", text(R.id.album_name));
        assertEquals("Other description", text(R.id.description_song));

        // The end reloads the new track, not the first one.
        send(".action.play");
        waitFor(() -> events.contains("onEnd"));
        // After the end the current item is still the replacement URI.
        assertEquals(other.src, playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void theEndReloadsTheTrackPausedWithThePlayButton() throws InterruptedException {
        send(".action.startforeground");
        waitFor(() -> events.contains("onReady"));
        send(".action.play");
        Notification playing = notification();

        // onNewSourceAdded after onEnd shows that the end triggered a reload through reloadPlayer.
        waitFor(() -> events.contains("onEnd") && events.contains("onNewSourceAdded"));
        assertNotSame(playing, notification());
        assertEquals(View.VISIBLE, visibility(R.id.miniplayer_play));
        assertEquals(View.GONE, visibility(R.id.miniplayer_pause));
        // READY with playWhenReady false matches a paused load, hence the play button.
        assertEquals(Player.STATE_READY, playerView.getPlayer().getPlaybackState());
        assertFalse(playerView.getPlayer().getPlayWhenReady());
    }

    @Test
    public void theBinderReturnsTheService() {
        // onBind returns the binder, whose getService gives back this very instance.
        assertSame(service, ((MediastreamPlayerService.MediastreamPlayerBinder) service.onBind(new Intent())).getService());
    }

    @Test
    public void unknownActionsStayStickyAndANullIntentDoesNot() {
        assertEquals(Service.START_STICKY, send(".action.unknown"));
        // A null intent, as after a restart with no pending command, gets START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void aSourceThatCannotBeOpenedReachesOnError() throws InterruptedException {
        // A path that does not exist, so the load fails and reaches onError.
        start("file:///missing.wav", mini("Song", true));
        waitFor(() -> events.contains("onError"));
    }
}
