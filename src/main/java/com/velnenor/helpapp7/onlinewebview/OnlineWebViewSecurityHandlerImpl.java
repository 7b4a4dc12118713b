package com.velnenor.helpapp7.onlinewebview;

import android.net.Uri;
import android.webkit.WebView;

import com.velnenor.helpapp7.javascriptinterface.external.ExternalJavaScriptInterface;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common security rules for online web views.
 */
public class OnlineWebViewSecurityHandlerImpl implements OnlineWebViewSecurityHandler {

    private ExternalJavaScriptInterface mSecureJavaScriptInterface;

    /** List of URL patters mSecurePatterns to match before loading URLs. */
    private List<Pattern> mSecurePatterns;

    /** List of URL patters mUnSecurePatterns to match before loading URLs. */
    private List<Pattern> mUnSecurePatterns;

    /** List of URL patters mPopupPatterns for URLs to open in a popup window. */
    private List<Pattern> mPopupPatterns;

    /**
     * Class constructor.
     *
     * @param secureJavascriptInterface A JavaScript bridge to expose to trusted web pages
     * @param securePatterns A List of Patterns describing secure content
     * @param unSecurePatterns A List of Patterns describing insecure content
     * @param popupPatterns Urls opening in a popup window.
     */
    public OnlineWebViewSecurityHandlerImpl(final ExternalJavaScriptInterface secureJavascriptInterface,
            final List<Pattern> securePatterns, final List<Pattern> unSecurePatterns,
            final List<Pattern> popupPatterns) {
        mSecureJavaScriptInterface = secureJavascriptInterface;
        mSecurePatterns = securePatterns;
        mUnSecurePatterns = unSecurePatterns;
        mPopupPatterns = popupPatterns;
    }

    /**
     * Apply available security rules.
     *
     * @param url The URL to test secure validation of.
     * @param webView The WebView intended to be used to open the URL.
     * @throws OnlineWebViewSecurityHandlerException Thrown when a URL should not be openend
     */
    @Override
    public void applySecurity(final Uri url, final WebView webView)
            throws OnlineWebViewSecurityHandlerException {

        boolean result = isUrlValid(url, mSecurePatterns);
        if (result) {
            webView.addJavascriptInterface(mSecureJavaScriptInterface,
                    "helpappjsi");
        }

        if (!result) {
            result = isUrlValid(url, mUnSecurePatterns);
            if (result) {
                webView.removeJavascriptInterface("helpappjsi");
            }
        }

        if (!result) {
            throw new OnlineWebViewSecurityHandlerException();
        }
    }

    /**
     * @see com.velnenor.helpapp7.onlinewebview.OnlineWebViewSecurityHandler#shouldOpenUrlInPopupWindow(Uri)
     */
    @Override
    public boolean shouldOpenUrlInPopupWindow(final Uri uri) {
        return isUrlValid(uri, mPopupPatterns);
    }
    
    private boolean isUrlValid(final Uri uri, final List<Pattern> validUrlPatterns) {

        if (null != validUrlPatterns) {
            for (Pattern p : validUrlPatterns) {
                if (null != uri) {
                    Matcher match = p.matcher(uri.toString());
                    if (match.find()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
