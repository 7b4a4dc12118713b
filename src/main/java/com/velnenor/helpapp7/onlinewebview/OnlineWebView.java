/*
 * Provides the main browsing view owned by OnlineWebViewHandler, and decides what happens to each
 * URL it tries to load. A link is sent to a new popup when it matches the popup patterns.
 * Otherwise it must pass applySecurity, or it is refused and reported to the handler.
 * mLoadStartUrl marks the first load, so its start, finish and refusal go to different handler
 * callbacks. mLinksEnabled is switched off by the handler while a popup exists, so taps in this
 * view do nothing. Full-screen video and progress events are forwarded to the handler.
 */
package com.velnenor.helpapp7.onlinewebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Handles a WebView for standard browsing usage.
 */
@SuppressLint("SetJavaScriptEnabled")
public class OnlineWebView extends WebView {

    /**
     * Cleared by createPopWebView and set again by destroyPopupWebView; while false, every link is
     * swallowed.
     */
    private boolean mLinksEnabled = true;

    /**
     * True from loadStartUrl until the first onPageFinished or a refusal of the start URL.
     */
    private boolean mLoadStartUrl = false;

    private String mTag;

    private OnlineWebViewHandler mWebViewHandler;

    /**
     * Creates a new online web view object.
     *
     * @param context The current context
     * @param webViewHandler The online web view handler containing this view
     * @param webViewTag The tag for this view
     */
    public OnlineWebView(final Context context, final OnlineWebViewHandler webViewHandler, final String webViewTag) {
        super(context);

        mTag = webViewTag;
        mWebViewHandler = webViewHandler;
        initWebViewSettings();
        setWebViewClient(new OnlineWebViewClient());
        setWebChromeClient(new OnlineWebChromeClient());
    }

    /**
     * Matches the popup's settings, except that multiple windows are left off.
     */
    @SuppressWarnings("deprecation")
    private void initWebViewSettings() {
        // Settings for the webpage (android webview)
        WebSettings webSettings = getSettings();

        // Does not apply since API18 (Android 4.3)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);

        Configuration configuration = getResources().getConfiguration();
        // The same fixed mapping: a font scale above 1 gives 130 percent text zoom, and anything
        // else gives 100.
        if (configuration.fontScale > 1f) {
            webSettings.setTextZoom(130);
        } else {
            webSettings.setTextZoom(100);
        }
    }

    @Override
    public String getTag() {
        return mTag;
    }

    /**
     * Loads a url that will be flagged as the start url.
     *
     * @param url The start url to be loaded
     */
    public void loadStartUrl(final String url) {
        mLoadStartUrl = true;
        try {
            // The check runs before loading, so the JavaScript bridge is added or removed to suit
            // this URL before the page starts.
            mWebViewHandler.getSecurityHandler().applySecurity(Uri.parse(url), OnlineWebView.this);
            super.loadUrl(url);
        } catch (OnlineWebViewSecurityHandlerException e) {
            // The flag is still true here, so handlePageNotAllowedToOpen clears it and reports
            // through the start-page callback.
            handlePageNotAllowedToOpen(url);
            return;
        }
    }

    /**
     * Sets whether or not to allow for links to be clicked.
     *
     * @param enable True to enable links, false otherwise.
     */
    public void setEnableLinks(final boolean enable) {
        mLinksEnabled = enable;
    }

    private void handlePageNotAllowedToOpen(final String url) {
        if (mLoadStartUrl) {
            mLoadStartUrl = false;
            mWebViewHandler.handleStartPageNotAllowedToOpen(url);
        } else {
            mWebViewHandler.handlePageNotAllowedToOpen(url);
        }
    }

    class OnlineWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Checked in order: the popup patterns, then security. A popup URL skips applySecurity
            // here.
            if (mLinksEnabled) {
                boolean shouldOpenUrlInPopup = mWebViewHandler.getSecurityHandler().shouldOpenUrlInPopupWindow(
                        Uri.parse(url));
                if (shouldOpenUrlInPopup) {
                    mWebViewHandler.createPopWebView(url);
                } else {
                    try {
                        mWebViewHandler.getSecurityHandler().applySecurity(Uri.parse(url), view);
                        // Returns the base result, letting the WebView load the URL itself once
                        // the check has passed.
                        return super.shouldOverrideUrlLoading(view, url);
                    } catch (OnlineWebViewSecurityHandlerException e) {
                        handlePageNotAllowedToOpen(url);
                    }
                }
            }
            // True for popup, refused and disabled-link cases, so this view stays on its current
            // page.
            return true;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Start-page loads are not forwarded as page starts; the listener only hears
            // startPageLoaded when they finish.
            if (!mLoadStartUrl) {
                mWebViewHandler.handleOnPageStart(url, mTag);
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            if (mLoadStartUrl) {
                mLoadStartUrl = false;
                // Only the first finish after loadStartUrl counts; later pages go to
                // handleOnPageFinished.
                mWebViewHandler.handleStartUrlLoadingFinished(url, mTag);
            } else {
                mWebViewHandler.handleOnPageFinished(url, mTag);
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description,
                final String failingUrl) {

            // Reported before the base handling, with this view's tag.
            mWebViewHandler.handlePageLoadingError(errorCode, failingUrl, mTag);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host,
                final String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    class OnlineWebChromeClient extends WebChromeClient {

        public OnlineWebChromeClient() {
        }

        @Override
        public void onShowCustomView(final View view, final CustomViewCallback callback) {
            // The handler drops the view and callback when no full-screen listener is set.
            mWebViewHandler.showFullScreenVideoView(view, callback);
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
            mWebViewHandler.onProgressChanged(view, newProgress);
        }

        @Override
        public void onHideCustomView() {
            mWebViewHandler.hideFullScreenVideoView();
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getVideoLoadingProgressView() {
            // A new ProgressBar, built on the handler's context, is returned on each call.
            return new ProgressBar(mWebViewHandler.getContext());
        }
    }
}
