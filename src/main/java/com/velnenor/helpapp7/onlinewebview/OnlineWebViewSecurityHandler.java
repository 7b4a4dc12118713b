package com.velnenor.helpapp7.onlinewebview;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Interface to an object implementing common security rules for the online
 * webview.
 */
public interface OnlineWebViewSecurityHandler {

    /**
     * Applies the security rules for this OnlineWebView.
     *
     * @param url The url to apply security rules on
     * @param webView The web view to apply security rules on
     * @throws OnlineWebViewSecurityHandlerException Thrown if a URL is not allowed to be opened due to some security
     *             setting
     */
    public void applySecurity(final Uri url, final WebView webView)
            throws OnlineWebViewSecurityHandlerException;

    /**
     * Returns whether or not a URL should be opened in a popup window.
     * @param url The url to check.
     * @return True if the URL should be opened in a popup window, false otherwise.
     */
    public boolean shouldOpenUrlInPopupWindow(final Uri url);

}
