/*
 * Wraps one ExoPlayer: the constructor builds it, binds it to the given PlayerView, subscribes a
 * listener and loads config.src paused. The listener turns ExoPlayer's playing, ready, ended and
 * error changes into calls on every registered MediastreamPlayerCallback, in registration order.
 * next and previous change no media and only notify the callbacks. The reloading flag, shared by
 * reloadPlayer and the listener, marks the next READY as a new source, so onNewSourceAdded follows
 * onReady only after a reload, never after the constructor's first load.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediastreamPlayer {

    private final ExoPlayer player;
    // Callbacks may add callbacks while they are called: the copy on write keeps the loop intact.
    private final List<MediastreamPlayerCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * True from reloadPlayer until the next STATE_READY; the constructor's load leaves it false.
     */
    private boolean reloading;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView) {
        player = new ExoPlayer.Builder(context).build();
        playerView.setPlayer(player);
        // addView throws if the view already has a parent, so a view that is already placed
        // elsewhere stays where it is.
        if (playerView.getParent() == null) {
            container.addView(playerView);
        }
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                for (MediastreamPlayerCallback callback : callbacks) {
                    if (isPlaying) {
                        callback.onPlay();
                    } else {
                        callback.onPause();
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // Read and cleared before the loop, so a callback that calls reloadPlayer from
                    // onReady sets the flag again for its own READY instead of having it wiped
                    // afterwards.
                    boolean newSource = reloading;
                    reloading = false;
                    for (MediastreamPlayerCallback callback : callbacks) {
                        callback.onReady();
                        // Each callback gets onReady and then onNewSourceAdded before the next
                        // callback hears either.
                        if (newSource) {
                            callback.onNewSourceAdded();
                        }
                    }
                } else if (state == Player.STATE_ENDED) {
                    for (MediastreamPlayerCallback callback : callbacks) {
                        callback.onEnd();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                for (MediastreamPlayerCallback callback : callbacks) {
                    callback.onError(error.getMessage());
                }
            }
        });
        load(config);
    }

    private void load(MediastreamPlayerConfig config) {
        // Every load starts paused: the player reaches READY without sounding, and only play()
        // starts it.
        player.setPlayWhenReady(false);
        player.setMediaItem(MediaItem.fromUri(config.src));
        player.prepare();
    }

    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        callbacks.add(callback);
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    /**
     * The player holds no list: the app answers onNext with MediastreamPlayerService.updatePlayerData.
     */
    public void next() {
        // No player state changes here; the callbacks decide what next means.
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onNext();
        }
    }

    public void previous() {
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onPrevious();
        }
    }

    /**
     * Loads config.src in place of the current source, paused at its start. Callbacks get
     * onNewSourceAdded once it is ready.
     */
    public void reloadPlayer(MediastreamPlayerConfig config) {
        reloading = true;
        load(config);
    }
}
