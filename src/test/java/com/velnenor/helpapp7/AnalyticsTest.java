/*
 * Launches the app against the local backend and checks what its analytics leave in the tag
 * manager's data layer. After start it holds the container defaults, the app version and the
 * screen view. A link sent to the browser adds an event, and an uncaught throwable adds a fatal
 * exception, which must still reach the handler installed before launch.
 */
package com.velnenor.helpapp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: events, app views and exceptions go to the tag manager's data layer. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsViewsAndExceptionsReachTheDataLayer() throws Exception {
        // A one-slot array, so the lambda can record the throwable it receives.
        Throwable[] handedOn = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before launch, so the app's handler is expected to wrap it and hand exceptions
        // on to it. The finally block puts the original back.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        try (BackendServer server = new BackendServer()) {
            MainActivity activity = AppStart.launch(null).get();
            AppStart.settle(activity);
            DataLayer dataLayer = TagManager.getInstance(activity).getDataLayer();
            assertEquals(true, dataLayer.get("gaEnabled"));
            assertEquals("UA-000000-1", dataLayer.get("trackingId"));
            assertEquals("1.1.29", dataLayer.get("appVersion"));
            assertEquals("Online pages", dataLayer.get("screenName"));

            AppStart.click(AppStart.webViews(activity).get(0), "https://www.example.com/");
            assertEquals("online_action", dataLayer.get("eventCategory"));
            assertEquals("opening default browser", dataLayer.get("eventAction"));
            assertEquals("https://www.example.com/", dataLayer.get("eventLabel"));

            IllegalStateException crash = new IllegalStateException("crash");
            // The default handler is now the app's. It pushes the thread name, a colon and the
            // throwable's toString, which gives the description checked below.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(true, dataLayer.get("exceptionFatal"));
            assertEquals(Thread.currentThread().getName() + ": java.lang.IllegalStateException: crash",
                    dataLayer.get("exceptionDescription"));
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
