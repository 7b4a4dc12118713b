package com.velnenor.helpapp7.onlinewebview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velnenor.helpapp7.R;
import com.velnenor.helpapp7.utils.UserAgentUtil;

import java.util.Calendar;

/**
 * Handles one or two webview objects showing online content.
 */
public class OnlineWebViewHandler extends FrameLayout implements DownloadListener, DialogInterface.OnCancelListener {

    private OnlineWebViewHandlerFullScreenVideoListener mFullScreenVideoListener;

    private OnlineWebViewHandlerListener mListener;

    private Context mContext;

    private String mStartUrl;

    private AlertDialog mPopUpDialog;

    private OnlinePopupWebView mPopupWebView;

    /** The main OnlineWebView. There can be only one. */
    private OnlineWebView mWebView;

    private OnlineWebViewSecurityHandler mOnlineWebViewSecurityHandler;

    /**
     * Constructor.
     *
     * @param context The current context
     * @param startUrl A url to be loaded when the web view is created
     * @param onlineWebViewSecurityHandler A OnlineWebViewSecurityHandler object which implements the OnlineWebView
     *            specific security rules
     */
    public OnlineWebViewHandler(final Context context, final String startUrl,
            final OnlineWebViewSecurityHandler onlineWebViewSecurityHandler) {
        super(context);

        mContext = context;

        if (onlineWebViewSecurityHandler == null) {
            throw new IllegalArgumentException("OnlineWebViewSecurityHandler must not be null");
        }
        mOnlineWebViewSecurityHandler = onlineWebViewSecurityHandler;

        mStartUrl = startUrl;

        // Create the main web view
        mWebView = new OnlineWebView(context, this, "MAIN_WEBVIEW");
        mWebView.setDownloadListener(this);
        addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mWebView.setOnTouchListener(new OnTouchListener() {
            private long startClickTime;

            private static final int MAX_CLICK_DURATION = 200;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    if (clickDuration < MAX_CLICK_DURATION) {
                        WebView.HitTestResult hr = mWebView.getHitTestResult();
                        if (null != hr) {
                            boolean linkSuggestion = (WebView.HitTestResult.SRC_ANCHOR_TYPE == hr.getType());
                            String extra = hr.getExtra();
                            if (linkSuggestion && (null != extra) && (null != mListener)) {
                                mListener.checkNetworkStatus(extra);
                            }
                        }
                    }
                default:
                    break;
                }
                return false;
            }
        });
    }

    /**
     * Sets the listener.
     *
     * @param listener The OnlineWebViewHandler listener.
     */
    public void setOnlineWebViewHandlerListener(final OnlineWebViewHandlerListener listener) {
        mListener = listener;
    }

    /**
     * Sets the listener for full screen video notifications.
     *
     * @param listener The full screen video listener.
     */
    public void setOnlineWebViewHandlerFullScreenVideoListener(
            final OnlineWebViewHandlerFullScreenVideoListener listener) {
        mFullScreenVideoListener = listener;
    }

    /**
     * Updates the internal user agent used in the web view.
     *
     * @param userAgentPrefix The user agent prefix to use if modification is allowed.
     * @param userAgentChangeAllowed True if modification is allowed.
     */
    public void updateUserAgent(final String userAgentPrefix, final boolean userAgentChangeAllowed) {
        UserAgentUtil userAgentUtil = new UserAgentUtil();
        userAgentUtil.updateUserAgentString(userAgentPrefix, userAgentChangeAllowed, mWebView.getSettings());
    }

    /**
     * Causes the main Web View to load the start URL.
     */
    public void loadStartUrl() {
        mWebView.loadStartUrl(mStartUrl);
    }

    /**
     * Reloads the main Web View content.
     */
    public void reloadWebView() {
        mWebView.reload();
    }

    /**
     * May be called when the fragment / activity owning this web view is paused.
     */
    public void onPause() {
        if (mPopupWebView != null) {
            mPopupWebView.onPause();
        }
        mWebView.onPause();
    }

    /**
     * May be called when the fragment / activity owning this web view is resumed.
     */
    public void onResume() {
        if (mPopupWebView != null) {
            mPopupWebView.onResume();
        }
        mWebView.onResume();
    }

    /**
     * Destroys the WebView and any popup web view page.
     */
    public void onDestroy() {
        if (mPopupWebView != null) {
            removeView(mPopupWebView);
            mPopupWebView.destroy();
            mPopupWebView = null;
        }
        if (mPopUpDialog != null) {
            mPopUpDialog.dismiss();
            mPopUpDialog = null;
        }

        removeView(mWebView);
        mWebView.destroy();
        mWebView = null;
    }

    /**
     * Causes the webview to execute some go back action.
     *
     * @return True if the back press was consumed by the view, false otherwise.
     */
    public boolean goBack() {
        boolean retValue = false;
        if (mPopupWebView != null) {
            destroyPopupWebView();
            retValue = true;
        } else if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            retValue = true;
        }
        return retValue;
    }

    protected void handleStartUrlLoadingFinished(final String url, final String webViewTag) {
        if (mListener != null) {
            mListener.startPageLoaded();
        }
    }

    protected void handleOnPageFinished(final String url, final String webViewTag) {
        if (mListener != null) {
            mListener.handleOnPageFinished(url, webViewTag);
        }
    }

    protected void handleOnPageStart(final String url, final String webViewTag) {
        if (mListener != null) {
            mListener.handleOnPageStart(url, webViewTag);
        }
    }

    protected void handlePopUpStartUrlLoadingFinished(final OnlinePopupWebView popUpView, final String webViewTag) {
        showPopupWebview();
    }

    protected void handlePageLoadingError(final int errorCode, final String failingUrl, final String webViewTag) {
        if (mListener != null) {
            mListener.pageLoadingFailed(errorCode, failingUrl);
        }
    }

    protected void handleStartPageNotAllowedToOpen(final String pageUrl) {
        if (mListener != null) {
            mListener.startPageNotAllowedToOpen(pageUrl);
        }
    }

    protected void handlePageNotAllowedToOpen(final String pageUrl) {
        if (mListener != null) {
            mListener.pageNotAllowedToOpen(pageUrl);
        }
    }

    public void handlePopupPageNotAllowedToOpen(final String pageUrl) {

    }

    /**
     * Should be called when the web page load progress changes.
     *
     * @param view The web view that has changed page progress.
     * @param newProgress The new progress value.
     */
    public void onProgressChanged(final WebView view, final int newProgress) {
        if (mListener != null) {
            mListener.onProgressChanged(view, newProgress);
        }
    }

    protected void handlePopupCloseWindow() {
        if (mPopUpDialog != null) {
            mPopUpDialog.cancel();
        }

        destroyPopupWebView();
    }

    /**
     * Creates a popup web view.
     *
     * @param url The start url in the popup web view.
     */
    public void createPopWebView(final String url) {
        mPopupWebView = new OnlinePopupWebView(mContext, this, "POPUP_WINDOW");
        mPopupWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mPopupWebView.loadStartUrl(url);
        mWebView.setEnableLinks(false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        destroyPopupWebView();
    }

    /**
     * Destroys the popup WebView.
     *
     * Note: It has to be called in order not to leak resources.
     */
    public void destroyPopupWebView() {

        if (mWebView != null) {
            mWebView.setEnableLinks(true);
        }
        if (mPopupWebView != null) {
            removeView(mPopupWebView);
            mPopupWebView.destroy();
            mPopupWebView = null;
        }

        if (mPopUpDialog != null) {
            mPopUpDialog.dismiss();
        }
        mPopUpDialog = null;
    }

    private void showPopupWebview() {
        if (mPopupWebView != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setView(mPopupWebView);
            alert.setCancelable(true);
            alert.setOnCancelListener(this);
            alert.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            });
            mPopUpDialog = alert.show();
        }
    }

    /**
     * Loads a url in the WebView.
     * @param url the url to load.
     */
    public void loadUrl(final String url) {
        if (null != mWebView) {
            mWebView.loadUrl(url);
        }
    }

    protected OnlineWebViewSecurityHandler getSecurityHandler() {
        return mOnlineWebViewSecurityHandler;
    }

    protected void showFullScreenVideoView(View view, WebChromeClient.CustomViewCallback callback) {
        if (mFullScreenVideoListener != null) {
            mFullScreenVideoListener.showFullscreenVideoView(view, callback);
        }
    }

    protected void hideFullScreenVideoView() {
        if (mFullScreenVideoListener != null) {
            mFullScreenVideoListener.hideFullscreenVideoView();
        }
    }

    @Override
    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
            final String mimetype, final long contentLength) {
        if (mListener != null) {
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            mListener.fileDownloadStarted(url, filename, mimetype, contentLength);
        }
    }

    public void freeMemory() {
        if (mWebView != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            mWebView.freeMemory();
        }

        if (mPopupWebView != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            mPopupWebView.freeMemory();
        }
    }
}
