/*
 * Drives the app's start end to end under Robolectric against a local backend, then checks which
 * fragment, page or dialog ends up shown. Each test launches through AppStart, optionally with a
 * URI, settles the activity so queued work finishes, and reads the shown fragment's tag and URL.
 * Each test overrides the backend's responses per path, and this is how fetch, parse and
 * HEAD-check failures are staged. Tests under the mcc460 qualifier stop at a network-access dialog
 * before anything loads.
 */
package com.velnenor.helpapp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.helpapp7.configuration.device.DeviceConfigurationDaoImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 2, 3 and 10: the app's start, with a help URI, when the configuration fails, in China. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The start page that the bundled configuration resolves to for this device; tests compare
     * shown URLs against it.
     */
    static final String START_PAGE = "http://localhost:8765/help/generic/en/index.html";

    /**
     * Page shown when the configuration loads but no start URL can be built or verified.
     */
    static final String DEFAULT_PAGE = "http://localhost:8765/default/index.html";

    private BackendServer mServer;

    @Before
    public void startBackend() throws Exception {
        // Each test gets a new server, so overrides made by one test never carry into the next.
        mServer = new BackendServer();
    }

    @After
    public void stopBackend() {
        mServer.close();
    }

    @Test
    public void launcherStartPreloadsTheStartPageBehindTheSplash() throws Exception {
        MainActivity activity = AppStart.launch(null).get();
        ProgressBar progress = activity.findViewById(R.id.progressbarHorizontal);
        assertEquals("SPLASH", AppStart.shownFragment(activity).getTag());

        // Settling with false leaves the splash on top at half progress. The online fragment
        // already exists but stays hidden, which is the preload the test name refers to.
        AppStart.settle(activity, false);
        assertEquals("SPLASH", AppStart.shownFragment(activity).getTag());
        assertEquals(50, progress.getProgress());
        Fragment online = activity.getFragmentManager().findFragmentByTag("ONLINE");
        assertTrue(online.isHidden());

        // A full settle swaps the splash out for that same online fragment instance, which shows
        // the start page.
        AppStart.settle(activity);
        assertEquals(online, AppStart.shownFragment(activity));
        assertEquals(START_PAGE, AppStart.shownUrl(online));
        // the app's name and version in place of the browser's
        String userAgent = AppStart.webViews(activity).get(0).getSettings().getUserAgentString();
        String appUserAgent = new DeviceConfigurationDaoImpl().getDeviceConfiguration(activity).getUserAgentString();
        // The WebView's agent must begin with the app's own agent followed by " (". For an app
        // agent ending in "/1.1.29", the browser's part follows in parentheses.
        assertTrue(userAgent, appUserAgent.endsWith("/1.1.29") && userAgent.startsWith(appUserAgent + " ("));
    }

    @Test
    public void containerThatFailsToLoadStillStarts() throws Exception {
        // Even when the next container load fails, the start must still reach the start page.
        TagManager.failNextLoad();
        MainActivity activity = AppStart.launch(null).get();
        AppStart.settle(activity);
        assertEquals(START_PAGE, AppStart.shownUrl(AppStart.shownFragment(activity)));
    }

    @Test
    public void helpUriOpensTheHelpPageUnderASpinner() throws Exception {
        MainActivity activity = AppStart.launch("app://help/Battery?helpCategory=Power&helpTopic=Saving").get();
        assertTrue(activity instanceof MainActivityHelp);
        // A help launch uses MainActivityHelp and at first shows no fragment, only the help
        // spinner over a dimmed window. The dim flag is tested by masking the window's flag bits.
        assertNull(AppStart.shownFragment(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbarHelp).getVisibility());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        AppStart.settle(activity);
        Fragment shown = AppStart.shownFragment(activity);
        assertEquals("ONLINE", shown.getTag());
        // The URI's path segment and query carry over into the help URL: Battery becomes
        // /help/Battery/, and both query parameters are kept as given.
        assertEquals("http://localhost:8765/help/Battery/?helpCategory=Power&helpTopic=Saving",
                AppStart.shownUrl(shown));
    }

    @Test
    public void configurationThatCannotBeFetchedShowsTheOfflinePage() throws Exception {
        // With null in place of the configuration, the fetch fails with IOException. The offline
        // page appears, and a non-fatal exception is recorded in the data layer.
        mServer.override("/config/configuration.xml", null);
        MainActivity activity = AppStart.launch(null).get();
        AppStart.settle(activity);
        Fragment shown = AppStart.shownFragment(activity);
        assertEquals("OFFLINE", shown.getTag());
        assertEquals("file:///android_asset/offline_page_ltr.html", AppStart.shownUrl(shown));
        DataLayer dataLayer = TagManager.getInstance(activity).getDataLayer();
        assertEquals("Could not get configuration xml due to IOException", dataLayer.get("exceptionDescription"));
        assertEquals(false, dataLayer.get("exceptionFatal"));

        // a connectivity change loads the configuration again
        mServer.override("/config/configuration.xml", BackendServer.content("config/configuration.xml"));
        // Restoring the file and broadcasting a connectivity change takes the app from the offline
        // page to the start page.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.settle(activity);
        assertEquals(START_PAGE, AppStart.shownUrl(AppStart.shownFragment(activity)));
    }

    @Test
    public void otherConfigurationFailuresOpenTheDefaultPageOnline() throws Exception {
        String config = BackendServer.content("config/configuration.xml");
        // broken XML after the URL patterns
        mServer.override("/config/configuration.xml", config.replace("<suburltemplate>", "<suburltemplate <"));
        // Unlike a failed fetch, a parse failure ends on the default page online rather than on
        // the offline page.
        assertDefaultPageShown();

        // both start URLs refused by the HEAD check
        mServer.override("/config/configuration.xml", config)
                .override("/help/generic/en/index.html", null).override("/help/index.html", null);
        assertDefaultPageShown();
    }

    /**
     * Launches without a URI, settles, and requires the online fragment showing DEFAULT_PAGE.
     */
    private void assertDefaultPageShown() throws Exception {
        MainActivity activity = AppStart.launch(null).get();
        AppStart.settle(activity);
        Fragment shown = AppStart.shownFragment(activity);
        assertEquals("ONLINE", shown.getTag());
        assertEquals(DEFAULT_PAGE, AppStart.shownUrl(shown));
    }

    @Test
    public void startPageThatMatchesNoPatternOpensInTheBrowser() throws Exception {
        mServer.override("/config/configuration.xml", "<configuration>"
                + "<suburltemplate>/help/index.html</suburltemplate></configuration>");
        MainActivity activity = AppStart.launch(null).get();
        AppStart.settle(activity);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8765/help/index.html", browser.getDataString());
    }

    @Test
    @Config(qualifiers = "mcc460")
    public void miitDialogExitFinishes() throws Exception {
        // The mcc460 qualifier sets the mobile country code. Under it the launch halts at the
        // dialog, with no fragment shown.
        MainActivity activity = AppStart.launch(null).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Network access", shadowOf(dialog).getTitle());
        assertNull(AppStart.shownFragment(activity));

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posts, so the finishing state is checked
        // only after that work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "mcc460")
    public void miitDialogOkStartsAndRemembersDontShowAgain() throws Exception {
        MainActivity activity = AppStart.launch(null).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSharedPreferences("com.velnenor.helpapp7", Context.MODE_PRIVATE)
                .getBoolean("com.velnenor.helpapp7.miit_dialog", false));
        AppStart.settle(activity);
        assertEquals("ONLINE", AppStart.shownFragment(activity).getTag());

        AlertDialog first = dialog;
        // With the preference set, a second launch shows no new dialog, so the latest dialog is
        // still the first one.
        AppStart.launch(null);
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
    }
}
