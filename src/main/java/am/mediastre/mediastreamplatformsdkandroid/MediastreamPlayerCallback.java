/*
 * Events of a MediastreamPlayer, all void. The player itself raises onPlay, onPause, onReady,
 * onEnd, onError, onNext, onPrevious and onNewSourceAdded.
 */
package am.mediastre.mediastreamplatformsdkandroid;

/**
 * Events of a MediastreamPlayer. An app hands one in through MediastreamPlayerService.setupService.
 */
public interface MediastreamPlayerCallback {

    void onPlay();

    void onPause();

    void onReady();

    void onEnd();

    void onError(String message);

    void onNext();

    void onPrevious();

    void onFullscreen();

    void offFullscreen();

    void onNewSourceAdded();

    void onLocalSourceAdded();

    void onAdPlay();

    void onAdPause();

    void onAdLoaded();

    void onAdResume();

    void onAdEnded();

    void onAdError();
}
