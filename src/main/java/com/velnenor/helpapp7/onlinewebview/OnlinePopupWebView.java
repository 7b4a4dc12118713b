/*
 * Shows a secondary page opened from the main web view, and lets that page send its navigation
 * back to the main view. OnlineWebViewHandler.createPopWebView builds this view and calls
 * loadStartUrl. The first onPageFinished after that tells the handler, which puts the view inside
 * an AlertDialog. Any link followed from the popup, or any new-window request from an anchor, is
 * checked by the security handler against this popup. It is then loaded in the main view and the
 * popup is torn down. A refused URL is opened in an outside app instead.
 */
package com.velnenor.helpapp7.onlinewebview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velnenor.helpapp7.R;
import com.velnenor.helpapp7.utils.analytics.GaGtmUtils;

/**
 * A WebView used to show popup pages opened from the main page. Created as
 * popup page not supposed to support all the functionality that the "main" page
 * has.
 */
public class OnlinePopupWebView extends WebView {

    /**
     * Used for the analytics event, the ACTION_VIEW Intent and the error toast.
     */
    private Context mContext;

    /**
     * True from loadStartUrl until the next onPageFinished, so the handler shows the dialog only
     * once for each popup.
     */
    private boolean mLoadStartUrl = false;

    private String mTag;

    private OnlineWebViewHandler mWebViewHandler;

    /**
     * Creates a new popup web view.
     *
     * @param context The current context.
     * @param webViewHandler The online web view handler managing this webview.
     * @param webViewTag The tag for this web view.
     */
    public OnlinePopupWebView(final Context context, final OnlineWebViewHandler webViewHandler,
            final String webViewTag) {
        super(context);

        mContext = context;
        mTag = webViewTag;
        mWebViewHandler = webViewHandler;
        initWebViewSettings();
        setWebViewClient(new OnlineWebViewClient());
        setWebChromeClient(new OnlineWebChromeClient());
    }

    /**
     * Same zoom, viewport and JavaScript settings as the main view, plus multiple-window support
     * so that onCreateWindow below is reached.
     */
    @SuppressLint("SetJavaScriptEnabled")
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
        webSettings.setSupportMultipleWindows(true);

        Configuration configuration = getResources().getConfiguration();
        // Any system font scale above 1 maps to a fixed 130 percent; for example, fontScale 1.15
        // and 2.0 both give 130, while 1.0 gives 100.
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
     * Loads the start url for the popup window.
     *
     * @param startUrl The start url to be loaded.
     */
    public void loadStartUrl(final String startUrl) {
        // Set before loadUrl so the matching onPageFinished sees it.
        mLoadStartUrl = true;
        loadUrl(startUrl);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Lets the input method treat this view as a text editor, for form fields shown in the
        // dialog.
        return true;
    }

    /**
     * Should be called if not allowed to browse to a URL.
     *
     * @param pageUrl The URL that couldn't be loaded
     */
    public void handlePageNotAllowedToOpen(final String pageUrl) {
        GaGtmUtils.pushEvent(mContext, "online_action", "opening default browser", pageUrl, null);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
        // NEW_TASK lets the activity start from whatever Context was passed in; with CLEAR_TASK,
        // the target task is cleared first.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, mContext.getString(R.string.toast_error_launching_app),
                    Toast.LENGTH_LONG).show();
            trackException(e);
        }
    }

    private void trackException(Exception e) {
        GaGtmUtils.pushException(mContext, e.getMessage());
    }

    class OnlineWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            try {
                // applySecurity adds or removes the JavaScript bridge on this popup, then throws
                // if neither the secure nor the insecure patterns match.
                mWebViewHandler.getSecurityHandler().applySecurity(Uri.parse(url), view);
                mWebViewHandler.loadUrl(url);
                // Re-enables links in the main view, removes and destroys this view, and dismisses
                // the dialog.
                mWebViewHandler.destroyPopupWebView();
            } catch (OnlineWebViewSecurityHandlerException e) {
                handlePageNotAllowedToOpen(url);
                return true;
            }
            // True on both paths, so the popup itself never navigates away from its start page.
            return true;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {

            super.onPageFinished(view, url);
            if (mLoadStartUrl) {
                // Cleared first, so later page loads in the popup don't reopen the dialog.
                mLoadStartUrl = false;
                mWebViewHandler.handlePopUpStartUrlLoadingFinished(OnlinePopupWebView.this, mTag);
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description,
                final String failingUrl) {

            // The handler passes only the code and URL to its listener; the popup tag is not
            // forwarded.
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
        public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture,
                final android.os.Message resultMsg) {

            // Only a plain anchor hit acts here, and its URL comes from getExtra. resultMsg is
            // never sent, so no new WebView is attached.
            HitTestResult hr = view.getHitTestResult();
            if (null != hr) {
                if (HitTestResult.SRC_ANCHOR_TYPE == hr.getType()) {
                    String extra = hr.getExtra();
                    try {
                        // Security is applied against this popup rather than the view argument,
                        // matching shouldOverrideUrlLoading above.
                        mWebViewHandler.getSecurityHandler().applySecurity(Uri.parse(extra), OnlinePopupWebView.this);
                        mWebViewHandler.loadUrl(extra);
                        mWebViewHandler.destroyPopupWebView();
                    } catch (OnlineWebViewSecurityHandlerException e) {
                        handlePageNotAllowedToOpen(extra);
                    }
                }
            }
            // True is returned even when the hit test finds no anchor and nothing happens.
            return true;
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The popup passes itself as the view, so the listener can tell its progress from the
            // main view's progress.
            mWebViewHandler.onProgressChanged(view, newProgress);
        }

        @Override
        public void onCloseWindow(final WebView window) {
            super.onCloseWindow(window);
            // The handler cancels the dialog, which also triggers its onCancel, and destroys this
            // view.
            mWebViewHandler.handlePopupCloseWindow();
        }

    }
}
