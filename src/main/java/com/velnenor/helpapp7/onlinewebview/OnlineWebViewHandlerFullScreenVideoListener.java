package com.velnenor.helpapp7.onlinewebview;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Listener for full screen video callbacks from a OnlineWebViewHandler object.
 */
public interface OnlineWebViewHandlerFullScreenVideoListener {

    /**
     * Signals that full screen video should be shown.
     *
     * @param view The full screen video view, to be hosted in the app.
     * @param callback The callback issue on full screen mode exit.
     */
    public void showFullscreenVideoView(View view, WebChromeClient.CustomViewCallback callback);

    /**
     * Signals that full screen video should be hidden.
     */
    public void hideFullscreenVideoView();

}
