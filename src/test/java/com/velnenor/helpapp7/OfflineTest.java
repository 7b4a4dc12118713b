/*
 * Checks the offline side of the app. With no active network the offline fragment shows, its page
 * direction follows the layout, and its help button depends on the detected scenario. Connectivity
 * broadcasts switch between offline and online. A contact-us page fetched from the local backend
 * is saved with its version and opened offline, where its links dial, stay in the WebView or start
 * another app. Each test gets its own backend server.
 */
package com.velnenor.helpapp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.helpapp7.javascriptinterface.internal.InternalJavaScriptInterface;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 4 and 5: the offline page with scenario help, and the contact-us page kept current. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    private BackendServer mServer;

    private Application mApp;

    /**
     * The network that was active before a test changed anything, kept so that setNetwork(true)
     * can bring it back after a test has set it to null.
     */
    private NetworkInfo mNetwork;

    @Before
    public void startBackend() throws Exception {
        mServer = new BackendServer();
        mApp = RuntimeEnvironment.getApplication();
        mNetwork = connectivity().getActiveNetworkInfo();
    }

    @After
    public void stopBackend() {
        mServer.close();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Sets the active network, then sends the connectivity broadcast so the running app notices
     * the change; callers settle afterwards so the fragment switch completes.
     */
    private void setNetwork(boolean connected) {
        shadowOf(connectivity()).setActiveNetworkInfo(connected ? mNetwork : null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void noNetworkAtStartShowsTheOfflinePageForTheScenario() throws Exception {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // No network together with airplane mode on is what makes the page report the
        // airplane-mode scenario checked below.
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        MainActivity activity = AppStart.launch(null).get();
        AppStart.settle(activity);

        Fragment offline = AppStart.shownFragment(activity);
        assertEquals("OFFLINE", offline.getTag());
        assertEquals("file:///android_asset/offline_page_ltr.html", AppStart.shownUrl(offline));
        WebView webView = AppStart.webViewOf(offline);
        // the fragment's check of the scenario has set the page up
        assertEquals("javascript:setupPage('title_contact_us')", shadowOf(webView).getLastLoadedUrl());

        // The object the app registered under this name, called directly here the way the page's
        // script would call it.
        InternalJavaScriptInterface page =
                (InternalJavaScriptInterface) shadowOf(webView).getJavascriptInterface("internaljsi");
        int scenario = page.getOfflineHelpScenario();
        assertEquals(InternalJavaScriptInterface.sSCENARIO_AIRPLANE_MODE, scenario);
        assertEquals("No network connection", page.getOfflineTitle(scenario));
        assertEquals("Open settings", page.getOfflineHelpButtonText(scenario));
        assertEquals("Contact us", page.getString("title_contact_us"));
        // For the airplane-mode scenario the button starts the airplane-mode settings screen, read
        // back from the application's started activities.
        page.performOfflineHelpButtonClick(scenario);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS,
                shadowOf(mApp).getNextStartedActivity().getAction());
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    public void rightToLeftLayoutGetsTheRightToLeftOfflinePage() throws Exception {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MainActivity activity = AppStart.launch(null).get();
        AppStart.settle(activity);
        assertEquals("file:///android_asset/offline_page_rtl.html",
                AppStart.shownUrl(AppStart.shownFragment(activity)));
    }

    @Test
    public void connectivityChangesSwitchBetweenOfflineAndOnline() throws Exception {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MainActivity activity = AppStart.launch(null).get();
        AppStart.settle(activity);
        assertEquals("OFFLINE", AppStart.shownFragment(activity).getTag());

        setNetwork(true);
        AppStart.settle(activity);
        Fragment online = AppStart.shownFragment(activity);
        assertEquals("ONLINE", online.getTag());
        assertEquals(StartTest.START_PAGE, AppStart.shownUrl(online));

        setNetwork(false);
        AppStart.settle(activity);
        assertEquals("OFFLINE", AppStart.shownFragment(activity).getTag());
    }

    @Test
    public void newerContactUsPageIsSavedAndOpenedWithItsLinks() throws Exception {
        MainActivity activity = AppStart.launch(null).get();
        AppStart.settle(activity);
        // Launching online has fetched the contact-us update: version 1 is stored in the
        // preferences and the page in the files directory, identical to the backend's copy.
        assertEquals(1, mApp.getSharedPreferences("help_app_prefs", Context.MODE_PRIVATE)
                .getInt("contact_us_version", 0));
        String saved = mApp.getFilesDir() + "/contacts_page.html";
        assertEquals(BackendServer.content("contacts/contacts_page.html"), Files.readString(Paths.get(saved)));

        setNetwork(false);
        AppStart.settle(activity);
        Fragment offline = AppStart.shownFragment(activity);
        WebView webView = AppStart.webViewOf(offline);
        InternalJavaScriptInterface page =
                (InternalJavaScriptInterface) shadowOf(webView).getJavascriptInterface("internaljsi");
        // This scenario's button opens the saved copy rather than the asset, with #US appended to
        // its URL.
        page.performOfflineHelpButtonClick(InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC);
        AppStart.settle(activity);
        assertEquals("file://" + saved + "#US", AppStart.shownUrl(offline));

        // links: a phone number dials, a file stays in the page, others open their app
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+10000000001"));
        Intent dial = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+10000000001", dial.getDataString());
        assertEquals("support_call", TagManager.getInstance(mApp).getDataLayer().get("eventAction"));

        // The asset page is loaded in the WebView, and its finished URL carries #US, so it is not
        // loaded as the plain clicked link.
        AppStart.click(webView, "file:///android_asset/contacts_page.html");
        AppStart.settle(activity);
        assertEquals("file:///android_asset/contacts_page.html#US", AppStart.shownUrl(offline));

        // A mail link is handed to another app straight away, so the started intent can be read
        // without settling.
        AppStart.click(webView, "mailto:support@example.com");
        assertEquals("mailto:support@example.com", shadowOf(mApp).getNextStartedActivity().getDataString());
    }
}
