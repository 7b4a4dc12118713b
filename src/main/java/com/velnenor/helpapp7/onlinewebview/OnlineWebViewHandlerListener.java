package com.velnenor.helpapp7.onlinewebview;

import android.webkit.WebView;

/**
 * Callback object for an OnlineWebViewHandler.
 */
public interface OnlineWebViewHandlerListener {

    /**
     * The start page has been loaded.
     */
    public void startPageLoaded();

    /**
     * Should be called when the start page isn't allowed to open.
     *
     * @param url The url which isn't allowed to be opened in the webview
     */
    public void startPageNotAllowedToOpen(final String url);

    /**
     * Should be called when a page isn't allowed to open.
     *
     * @param url The url which isn't allowed to be opened in the webview
     */
    public void pageNotAllowedToOpen(final String url);

    /**
     * Should be called if/when a web page finished loading.
     *
     * @param webViewAddress The URL to the webpage that has finished loading
     * @param webViewTag The tag associated with the webview
     */
    public void handleOnPageFinished(final String webViewAddress, final String webViewTag);

    /**
     * Should be called if/when a web page starts loading.
     *
     * @param webViewAddress The URL to the webpage that has started loading
     * @param webViewTag The tag associated with the webview
     */
    public void handleOnPageStart(final String webViewAddress, final String webViewTag);

    /**
     * Should be called if/when web page loading failed.
     *
     * @param errorCode The error code for the webview error
     * @param errorUrl The URL causing the error
     */
    public void pageLoadingFailed(final int errorCode, final String errorUrl);

    /**
     * Called when a file get's downloaded by a webview.
     *
     * @param url The url from which the file will be downloaded
     * @param fileName The filename of the file to be downloaded
     * @param mimetype The mimetype of the file to download
     * @param contentLength The length of the file to download
     */
    public void fileDownloadStarted(final String url, final String fileName, final String mimetype,
            final long contentLength);

    /**
     * Called when a link gets clicked in the main web view.
     *
     * @param url The url to check
     */
    public void checkNetworkStatus(String url);

    /**
     * Should be called when the web page load progress changes.
     *
     * @param view The web view that has changed page progress.
     * @param newProgress The new progress value.
     */
    public void onProgressChanged(final WebView view, final int newProgress);
}
