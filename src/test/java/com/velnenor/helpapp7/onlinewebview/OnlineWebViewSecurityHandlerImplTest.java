/*
 * Checks how the security handler sorts a URL by three pattern lists, passed to the constructor in
 * the order secure, unsecure, popup. A secure match registers the JavaScript bridge on the
 * WebView, and an unsecure match removes it. A URL that matches neither list throws. The popup
 * list only decides whether a URL opens in a popup.
 */
package com.velnenor.helpapp7.onlinewebview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.velnenor.helpapp7.javascriptinterface.external.ExternalJavaScriptInterface;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The white lists: which pages load with the bridge, without it, in a popup, or not at all. */
@RunWith(RobolectricTestRunner.class)
public class OnlineWebViewSecurityHandlerImplTest {

    @Test
    public void patternsDecideTheBridgeAndThePopup() throws Exception {
        OnlineWebViewSecurityHandler handler = new OnlineWebViewSecurityHandlerImpl(
                new ExternalJavaScriptInterface(RuntimeEnvironment.getApplication(), null),
                List.of(Pattern.compile("^https://help\\.example/")),
                List.of(Pattern.compile("example\\.org")),
                List.of(Pattern.compile("/popup/")));
        WebView webView = new WebView(RuntimeEnvironment.getApplication());

        handler.applySecurity(Uri.parse("https://help.example/a"), webView);
        // The bridge is registered under the name helpappjsi.
        assertNotNull(shadowOf(webView).getJavascriptInterface("helpappjsi"));
        // found anywhere in the URL
        handler.applySecurity(Uri.parse("https://www.example.org/b"), webView);
        // The same WebView loses the bridge when it moves to an unsecure page.
        assertNull(shadowOf(webView).getJavascriptInterface("helpappjsi"));
        try {
            // The http scheme fails the ^https anchor and the host does not contain example.org,
            // so the URL matches neither list.
            handler.applySecurity(Uri.parse("http://help.example/a"), webView);
            fail();
        } catch (OnlineWebViewSecurityHandlerException expected) {
        }

        assertTrue(handler.shouldOpenUrlInPopupWindow(Uri.parse("https://help.example/popup/x")));
        assertFalse(handler.shouldOpenUrlInPopupWindow(Uri.parse("https://help.example/x")));
        // With null lists the popup check answers false instead of failing.
        assertFalse(new OnlineWebViewSecurityHandlerImpl(null, null, null, null)
                .shouldOpenUrlInPopupWindow(Uri.parse("https://help.example/popup/x")));
    }
}
