/*
 * Drives the online fragment of a launched app against the local backend. It covers which links
 * stay in the WebView, open the browser or a popup, and what the helpappjsi bridge does for apps,
 * settings and device details. It also covers downloads without a PDF viewer or storage, the order
 * in which Back undoes video, popup and history, and which URL survives recreation and a restart.
 * Every test starts from the settled start page.
 */
package com.velnenor.helpapp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.velnenor.helpapp7.javascriptinterface.external.ExternalJavaScriptInterface;
import com.velnenor.helpapp7.onlinewebview.OnlineWebView;

import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 9: browsing rules, the page bridge, downloads, and Back, video and state. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * A help page on the backend; while it is shown the WebView carries the helpappjsi bridge.
     */
    private static final String HELP_PAGE = "http://localhost:8765/help/Battery/index.html";

    /**
     * A page the app opens in a dialog with a Close button instead of the main WebView.
     */
    private static final String POPUP_PAGE = "http://localhost:8765/popup/terms.html";

    private BackendServer mServer;

    private Application mApp;

    private ActivityController<? extends MainActivity> mController;

    private MainActivity mActivity;

    private WebView mWebView;

    @Before
    public void startOnline() throws Exception {
        mServer = new BackendServer();
        mApp = RuntimeEnvironment.getApplication();
        mController = AppStart.launch(null);
        mActivity = mController.get();
        AppStart.settle(mActivity);
        // Keeps the last OnlineWebView found among the activity's WebViews; mWebView stays null if
        // there is none.
        for (WebView webView : AppStart.webViews(mActivity)) {
            if (webView instanceof OnlineWebView) {
                mWebView = webView;
            }
        }
    }

    @After
    public void stopBackend() {
        mServer.close();
    }

    /**
     * The last URL finished by the WebView of the fragment now on screen.
     */
    private String shownUrl() {
        return AppStart.shownUrl(AppStart.shownFragment(mActivity));
    }

    /**
     * Runs only the main looper's pending tasks, enough for dialog clicks and dismissals, without
     * finishing any page.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linksFollowTheWhiteLists() throws Exception {
        AppStart.click(mWebView, HELP_PAGE);
        AppStart.settle(mActivity);
        assertEquals(HELP_PAGE, shownUrl());
        assertNotNull(shadowOf(mWebView).getJavascriptInterface("helpappjsi"));

        AppStart.click(mWebView, StartTest.DEFAULT_PAGE);
        AppStart.settle(mActivity);
        assertEquals(StartTest.DEFAULT_PAGE, shownUrl());
        assertNull(shadowOf(mWebView).getJavascriptInterface("helpappjsi"));

        // An outside link starts a browser intent and loads nothing, so the shown URL is unchanged
        // without a settle.
        AppStart.click(mWebView, "https://www.example.com/");
        Intent browser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/", browser.getDataString());
        assertEquals(StartTest.DEFAULT_PAGE, shownUrl());

        AppStart.click(mWebView, POPUP_PAGE);
        AppStart.settle(mActivity);
        // The popup leaves the main WebView on the default page; its Close button dismisses it
        // once the looper has run.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals("Close", popup.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(StartTest.DEFAULT_PAGE, shownUrl());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(popup.isShowing());
    }

    @Test
    public void pageBridgeLaunchesAppsAndSettingsAndDescribesTheDevice() throws Exception {
        ExternalJavaScriptInterface bridge =
                (ExternalJavaScriptInterface) shadowOf(mWebView).getJavascriptInterface("helpappjsi");
        // The app's own package counts as installed under Robolectric; an unknown package does
        // not.
        assertTrue(bridge.isApplicationInstalled("com.velnenor.helpapp7"));
        assertFalse(bridge.isApplicationInstalled("com.example.none"));

        bridge.launchApplication("com.velnenor.helpapp7");
        assertEquals(MainActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        bridge.launchApplication("com.example.none");
        assertEquals("Could not open the app", ShadowToast.getTextOfLatestToast());

        // Per the assertions, 31 starts the Wi-Fi settings while 33 starts nothing and only shows
        // a toast, so no started activity is left afterwards.
        bridge.showSetting(31);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
        bridge.showSetting(33);
        assertEquals("Could not open the setting", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        assertEquals("robolectric", new JSONObject(bridge.getDeviceConfigurationAsJSONString()).getString("model"));
        assertEquals("{\"javascriptinterfaceversion\":\"1\"}", bridge.getJavaScriptInterfaceVerionAsJSONString());
    }

    @Test
    public void downloadsNeedAViewerForPdfAndStorage() throws Exception {
        DownloadListener downloads = shadowOf(mWebView).getDownloadListener();

        // No installed app views PDFs here, so the download becomes a dialog whose positive button
        // searches the market for one.
        downloads.onDownloadStart("http://localhost:8765/help/manual.pdf", "", null, "application/pdf", 100);
        idle();
        AlertDialog noViewer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No PDF viewer", shadowOf(noViewer).getTitle());
        assertEquals("Cancel", noViewer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        noViewer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://search?q=pdf", shadowOf(mApp).getNextStartedActivity().getDataString());

        // With storage removed nothing is downloaded, and the dialog names the file by the last
        // segment of its URL.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        downloads.onDownloadStart("http://localhost:8765/help/notes.zip", "", null, "application/zip", 100);
        idle();
        AlertDialog noStorage = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No storage", shadowOf(noStorage).getTitle());
        assertEquals("No external storage to save the file to: notes.zip", shadowOf(noStorage).getMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads.onDownloadStart("http://localhost:8765/help/notes.zip", "", null, "application/zip", 100);
        // One request only: neither the PDF nor the storage-less attempt reached the download
        // manager.
        DownloadManager manager = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void backClosesVideoThenPopupThenGoesBackThenLeaves() throws Exception {
        boolean[] videoHidden = {false};
        // Showing a custom view, as for full-screen video, turns the screen to landscape; the
        // callback records when the app hides it.
        shadowOf(mWebView).getWebChromeClient().onShowCustomView(new View(mActivity), () -> videoHidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
        // The first Back only hides the video and releases the orientation lock.
        mActivity.onBackPressed();
        assertTrue(videoHidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mActivity.getRequestedOrientation());

        AppStart.click(mWebView, POPUP_PAGE);
        AppStart.settle(mActivity);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // With the popup showing, Back closes it before touching the history.
        mActivity.onBackPressed();
        idle();
        assertFalse(popup.isShowing());

        // The shadow decides whether the WebView can go back. With history, Back calls goBack once
        // and the activity stays; without it, Back finishes the activity.
        shadowOf(mWebView).setCanGoBack(true);
        mActivity.onBackPressed();
        assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
        assertFalse(mActivity.isFinishing());

        shadowOf(mWebView).setCanGoBack(false);
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void currentPageAndHelpFlagSurviveRecreation() throws Exception {
        AppStart.click(mWebView, HELP_PAGE);
        AppStart.settle(mActivity);
        Bundle state = new Bundle();
        // The current URL is saved as a java.net.URL under the app's key, and a launcher start is
        // not flagged as a help URL.
        mController.saveInstanceState(state);
        assertEquals(new URL(HELP_PAGE), state.getSerializable("com.velnenor.helpapp7.current_url"));
        assertFalse(state.getBoolean("com.velnenor.helpapp7.is_help_url"));

        ActivityController<? extends MainActivity> help = AppStart.launch("app://help/Battery");
        AppStart.settle(help.get());
        help.saveInstanceState(state);
        assertTrue(state.getBoolean("com.velnenor.helpapp7.is_help_url"));
        // After recreation the help flag brings the help page back, shown as the backend folder
        // URL.
        help.recreate();
        AppStart.settle(help.get());
        assertEquals("http://localhost:8765/help/Battery/",
                AppStart.shownUrl(AppStart.shownFragment(help.get())));

        // a page visited after recreation is still the current one after leaving and returning
        AppStart.click(AppStart.webViewOf(AppStart.shownFragment(help.get())), HELP_PAGE);
        AppStart.settle(help.get());
        // A full stop and restart without recreation; the page visited after the earlier
        // recreation must still be the one saved.
        help.pause().stop().restart().start().resume();
        help.saveInstanceState(state);
        assertEquals(new URL(HELP_PAGE), state.getSerializable("com.velnenor.helpapp7.current_url"));
    }
}
