/*
 * Runs a MediastreamPlayer inside an Android service and keeps it in the foreground with a media
 * notification whose buttons control playback. setupService must store the player config, views,
 * mini-player config and callback in static fields before the service is created, because onCreate
 * builds the player from them. onStartCommand dispatches on intent actions made of the package
 * name plus a suffix. The start-foreground action builds the notification through
 * displayNotification, and the play, pause, next and previous actions come from the notification's
 * own buttons and go to the player. A player callback that displayNotification registers once
 * keeps the notification's buttons, texts and images in step with playback.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Most fields are static, so setupService can fill them before the system creates the instance.
 * onCreate, the notification code and getMsPlayer then read those same values.
 */
public class MediastreamPlayerService extends Service {

    private static final String TAG = "MSPlayerService";
    /**
     * Returned by onBind; bound clients in this package call getService on it to reach the running
     * instance.
     */
    private final IBinder mBinder = new MediastreamPlayerBinder();

    private static NotificationCompat.Builder mBuilder;
    private static NotificationManager notificationManager;
    private static Context msContext;
    private static MediastreamMiniPlayerConfig msMiniPlayerConfig;
    private static MediastreamPlayer msPlayer;
    private static Boolean msTrackEnable = false;
    private static String msAccountId = "";
    private static MediastreamPlayerCallback msPlayerCallback;
    /**
     * Replaced by a new RemoteViews on each displayNotification call; the once-registered callback
     * always edits whichever instance is current.
     */
    private static RemoteViews miniPlayerView;
    private static MediaSessionCompat mediaSession;
    /**
     * All four service PendingIntents use request code 0, but their actions differ, so Android
     * keeps them as separate PendingIntents instead of reusing one.
     */
    PendingIntent ppreviousIntent;
    PendingIntent pplayIntent;
    PendingIntent ppauseIntent;
    PendingIntent ppnextIntent;

    /**
     * Filled by the delayed task from setStateNext and setStatePrev; null when that direction is
     * disabled, so the matching action button does nothing.
     */
    PendingIntent pendingNext;
    PendingIntent pendingPrev;
    int next;
    int prev;
    int play;
    /**
     * At most one delayed notification task is pending; displayNotification cancels the previous
     * timer and onDestroy cancels the last.
     */
    private Timer timer;
    /**
     * Instance flag guarding the one-time registration of the notification callback in
     * displayNotification.
     */
    private boolean notificationCallbackAdded;

    /**
     * Held from onCreate to onDestroy so the CPU keeps running while playback continues with the
     * screen off.
     */
    private PowerManager.WakeLock wakeLock;

    private static ImageLoader imageLoader;
    private static MediastreamPlayerConfig msConfig;
    private static FrameLayout msContainer;
    private static PlayerView msPlayerView;

    /**
     * Must be called before the service is started: onCreate reads every value stored here, and
     * the stored context's class becomes the activity the notification opens.
     */
    public static void setupService(Context context, MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView, MediastreamMiniPlayerConfig miniConfig, Boolean track, String accountID, MediastreamPlayerCallback playerCallback) {
        msContext = context;
        msConfig = config;
        msContainer = container;
        msPlayerView = playerView;
        msMiniPlayerConfig = miniConfig;
        msTrackEnable = track;
        msAccountId = accountID;
        msPlayerCallback = playerCallback;


    }

    /**
     * The player is reloaded before both configs are stored; onEnd reloads the stored one. If no
     * player exists yet, the exception is swallowed and neither config is stored.
     */
    public static void updatePlayerData(MediastreamPlayerConfig config, MediastreamMiniPlayerConfig miniConfig) {
        try {
            msPlayer.reloadPlayer(config);
            msConfig = config;
            msMiniPlayerConfig = miniConfig;
        } catch (Exception e) {

        }
    }

    /**
     * Returns null until onCreate has built the player, and stays null if that creation failed.
     */
    public static MediastreamPlayer getMsPlayer() {

        try {
            return msPlayer;
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public void onCreate() {

        try {

            Log.d(TAG, "onCreate");
            super.onCreate();

            // The partial wake lock is acquired without a timeout and is released only in
            // onDestroy.
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MSPlayerService:Wakelock");
            wakeLock.acquire();

            Log.d(TAG, "Wakelock acquire");
            Log.d(TAG, "Init Player");

            // The singleton ImageLoader is initialised with the context from setupService; both
            // notification methods load their images through it.
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(msContext);
            ImageLoader.getInstance().init(config.build());
            imageLoader = ImageLoader.getInstance();
            // Player creation depends on setupService having run. If msConfig is still null, the
            // exception is logged and msPlayer stays null.
            msConfig.accountID = msAccountId;
            // The account ID from setupService is written into the config before the player is
            // built from it.
            msPlayer = new MediastreamPlayer(msContext, msConfig, msContainer, msPlayerView);
            // Its session token is attached to the MediaStyle that the notification callback sets
            // on play and pause.
            mediaSession = new MediaSessionCompat(this.getApplicationContext(), "MSPlayerService");
            if (msPlayerCallback != null) {
                msPlayer.addPlayerCallback(msPlayerCallback);
            }

        } catch (Exception e) {
            Log.e(TAG, "Player not created", e);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer keeps a pending delayed notification task from running after the
        // service is gone.
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        wakeLock.release();
        Log.d(TAG, "Wakelock released");
        if (timer != null) {
            timer.cancel();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    /**
     * Each action is the package name plus a suffix; for a package "com.example.app", the play
     * action is "com.example.app.action.play", matching the intents built in displayNotification.
     * Any intent, matched or not, returns START_STICKY. START_NOT_STICKY is returned only when an
     * exception is thrown, for example a null intent when the system restarts the sticky service,
     * or a null player.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        try {
            if (intent.getAction().equals(getPackageName() + ".action.startforeground")) {
                displayNotification(msMiniPlayerConfig);
            } else if (intent.getAction().equals(getPackageName() + ".action.stopforeground")) {
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equals(getPackageName() + ".action.play")) {
                msPlayer.play();
            } else if (intent.getAction().equals(getPackageName() + ".action.pause")) {
                msPlayer.pause();
            } else if (intent.getAction().equals(getPackageName() + ".action.next")) {
                msPlayer.next();
            } else if (intent.getAction().equals(getPackageName() + ".action.previous")) {
                msPlayer.previous();
            }
            return START_STICKY;
        } catch (Exception e) {

        }
        return START_NOT_STICKY;
    }

    /**
     * Each call rebuilds the RemoteViews, PendingIntents and builder from scratch and stores them
     * in the shared fields. The notification is then posted in two stages: at once through
     * updateNotification, and again after the delayed task adds the action buttons.
     */
    private void displayNotification(MediastreamMiniPlayerConfig config) {

        try {

            miniPlayerView = new RemoteViews(getPackageName(), R.layout.miniplayer_notification);
            String id = "miniplayer-channel-01";
            String name = "miniplayer channel";
            int importance = NotificationManager.IMPORTANCE_LOW;

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O; low importance and a null sound
            // keep track changes silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        id, name, importance);
                mChannel.setSound(null, null);
                notificationManager.createNotificationChannel(mChannel);
            }

            // Tapping the notification opens the screen that set up the service.
            Intent notificationIntent = new Intent(this, msContext.getClass());
            notificationIntent.setAction(getPackageName() + ".action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Intent previousIntent = new Intent(this, MediastreamPlayerService.class);
            previousIntent.setAction(getPackageName() + ".action.previous");
            ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

            Intent playIntent = new Intent(this, MediastreamPlayerService.class);
            playIntent.setAction(getPackageName() + ".action.play");
            pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);

            Intent pauseIntent = new Intent(this, MediastreamPlayerService.class);
            pauseIntent.setAction(getPackageName() + ".action.pause");
            ppauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

            Intent nextIntent = new Intent(this, MediastreamPlayerService.class);
            nextIntent.setAction(getPackageName() + ".action.next");
            ppnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

            // Clicks on the custom expanded layout's buttons send the same service intents as the
            // compact actions added later.
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_previuos, ppreviousIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_next, ppnextIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_pause, ppauseIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_play, pplayIntent);

            Context context = getApplicationContext();
            mBuilder = new NotificationCompat.Builder(context, id);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSmallIcon(R.drawable.exo_notification_small_icon);
            mBuilder.setAutoCancel(true);

            // Adds the media actions, large icon and texts after a short delay. A newer call
            // cancels the older delayed part, which would add its actions to this builder too.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Runs on the Timer thread 2000 ms later. It reads msMiniPlayerConfig at that moment
            // for the button states and image, but takes the title and text from the config
            // argument.
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    Log.d("<<<Next",String.valueOf(msMiniPlayerConfig.setStateNext));
                    Log.d("<<<Prev",String.valueOf(msMiniPlayerConfig.setStatePrev));
                    // Worked example: with setStateNext false, Next gets the ic_next_media_alpha
                    // icon and a null PendingIntent, so it is shown but inert.
                    next = msMiniPlayerConfig.setStateNext ? R.drawable.ic_next_notification : R.drawable.ic_next_media_alpha;
                    prev = msMiniPlayerConfig.setStatePrev ? R.drawable.ic_previous_notification : R.drawable.ic_previous_media_alpha;
                    pendingNext = msMiniPlayerConfig.setStateNext ? ppnextIntent : null;
                    pendingPrev = msMiniPlayerConfig.setStatePrev ? ppreviousIntent : null;
                    // Action order matters to the compact view indices: 0 Previous, 1 Play, 2
                    // Pause, 3 Next, 4 an icon-less placeholder.
                    mBuilder.addAction(prev,"Previous", pendingPrev);
                    mBuilder.addAction(R.drawable.ic_play_notification,"Play", pplayIntent);
                    mBuilder.addAction(R.drawable.ic_pause_notification,"Pause", ppauseIntent);
                    mBuilder.addAction(next,"Next", pendingNext);
                    mBuilder.addAction(0, "null",null);
                    // The image loads asynchronously; when done, it becomes the large icon and
                    // startForeground with id 1 replaces the posted notification with the one that
                    // now carries the actions.
                    imageLoader.loadImage(msMiniPlayerConfig.imageUrl, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            mBuilder.setLargeIcon(loadedImage);
                            miniPlayerView.setImageViewBitmap(R.id.miniplayer_image, loadedImage);
                            startForeground(1, mBuilder.build());
                        }
                    });
                    mBuilder.setContentTitle(config.songName);
                    mBuilder.setContentText(config.albumName);
                }
            }, 2000);

            // The custom layout is set before updateNotification posts, so even the first post
            // uses it as the expanded view.
            mBuilder.setCustomBigContentView(miniPlayerView);



            updateNotification(msMiniPlayerConfig);
            // onEnd, onNext and onPrevious call this method again: the callback is added once.
            if (notificationCallbackAdded) {
                return;
            }
            // Toggles the layout's play and pause buttons with player state and rebuilds or
            // refreshes the notification on track changes.
            msPlayer.addPlayerCallback(new MediastreamPlayerCallback() {
                @Override
                public void onPlay() {
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.VISIBLE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.GONE);
                    updateNotification(msMiniPlayerConfig);
                    // Compact indices (0, 2, 3) show Previous, Pause, Next while playing; onPause
                    // uses (0, 1, 3) to show Play instead. The style is set after
                    // updateNotification has posted, so it first appears when one of that call's
                    // image loads reposts.
                    mBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 2, 3)
                            .setMediaSession(mediaSession.getSessionToken()));
                }

                @Override
                public void onPause() {
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);
                    updateNotification(msMiniPlayerConfig);
                    mBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 3)
                            .setMediaSession(mediaSession.getSessionToken()));
                }

                @Override
                public void onReady() {

                }

                @Override
                public void onEnd() {
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);
                    // The player is reloaded with the config from setupService or the last
                    // successful updatePlayerData, then the whole notification is rebuilt.
                    msPlayer.reloadPlayer(msConfig);
                    displayNotification(msMiniPlayerConfig);
                }

                @Override
                public void onError(String message) {

                }


                @Override
                public void onNext() {
                    // A full rebuild, not just updateNotification, is needed so the new next and
                    // previous states change the action icons and their PendingIntents.
                    displayNotification(msMiniPlayerConfig);
                }

                @Override
                public void onPrevious() {
                    displayNotification(msMiniPlayerConfig);
                }

                @Override
                public void onFullscreen() {

                }

                @Override
                public void offFullscreen() {

                }

                @Override
                public void onNewSourceAdded() {
                    // Refreshes only texts, images and layout button icons; the compact actions
                    // keep their earlier states.
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onLocalSourceAdded() {

                }

                @Override
                public void onAdPlay() {

                }

                @Override
                public void onAdPause() {

                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdResume() {

                }

                @Override
                public void onAdEnded() {

                }

                @Override
                public void onAdError() {

                }
            });
            // Set only after registration succeeds, so a call that threw earlier lets the next
            // call try again.
            notificationCallbackAdded = true;

        } catch (Exception e) {
            Log.e(TAG, "Player callback not added", e);
        }
    }

    /**
     * Stores the config as current first, so the delayed task and the callbacks read it even if a
     * later step throws. It needs displayNotification to have created miniPlayerView and mBuilder;
     * otherwise the exception is swallowed. Next and previous icons switch between normal and gray
     * versions from setStateNext and setStatePrev.
     */
    public void updateNotification(MediastreamMiniPlayerConfig config) {
        try {
            msMiniPlayerConfig = config;
            miniPlayerView.setTextViewText(R.id.song_name, config.songName);
            miniPlayerView.setTextViewText(R.id.album_name,config.albumName);
            miniPlayerView.setTextViewText(R.id.description_song, config.description);

            if (msMiniPlayerConfig.setStateNext) {
                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification);
            } else {
                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification_gray);

            }
            if (msMiniPlayerConfig.setStatePrev) {
                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification);

            } else {
                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification_gray);

            }
            // Each of the two image loads reposts the notification when it completes, so one
            // update can post up to three times.
            imageLoader.loadImage(msMiniPlayerConfig.imageIconUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_icon_image, loadedImage);
                    // Start foreground service.
                    startForeground(1, mBuilder.build());
                }
            });
            imageLoader.loadImage(msMiniPlayerConfig.imageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mBuilder.setLargeIcon(loadedImage);
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_image, loadedImage);
                    startForeground(1, mBuilder.build());
                }
            });
            // Posts at once with whatever images are already set; id 1 means every post replaces
            // the same notification.
            startForeground(1, mBuilder.build());
        } catch (Exception e) {

        }
    }

    /**
     * Binding does not start playback; clients get the binder whose getService returns this
     * instance.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * getService has package access, so only classes in this package can reach the service through
     * it.
     */
    public class MediastreamPlayerBinder extends Binder {
        MediastreamPlayerService getService() {
            return MediastreamPlayerService.this;
        }
    }
}
