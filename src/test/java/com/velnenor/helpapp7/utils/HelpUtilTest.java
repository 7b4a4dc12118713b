/*
 * Checks under Robolectric that HelpUtil turns an app help URI into a localhost help URL, and that
 * it refuses a missing context or URI. The helper parses the string, passes it with the
 * application context to constructHelpUrlFromUri and returns the URL's text for comparison.
 */
package com.velnenor.helpapp7.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help URL that a help URI leads to. */
@RunWith(RobolectricTestRunner.class)
public class HelpUtilTest {

    private static String helpUrl(String uri) throws Exception {
        return HelpUtil.constructHelpUrlFromUri(RuntimeEnvironment.getApplication(), Uri.parse(uri)).toString();
    }

    @Test
    public void pathAndKnownParametersAreForwarded() throws Exception {
        // The path segment is kept with a trailing slash, helpCategory and helpTopic are
        // forwarded, and the unknown parameter is dropped.
        assertEquals("http://localhost:8765/help/Wifi/?helpCategory=A&helpTopic=B",
                helpUrl("app://help/Wifi?helpCategory=A&helpTopic=B&other=C"));
        // An empty helpCategory is left out, so only helpTopic remains.
        assertEquals("http://localhost:8765/help?helpTopic=B", helpUrl("app://help?helpCategory=&helpTopic=B"));
        assertEquals("http://localhost:8765/help", helpUrl("app://help"));
    }

    @Test
    public void missingUriOrContextIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each row has exactly one null argument. fail() throws an AssertionError, which catch
        // (Exception) does not catch, so a call that returns normally fails the test.
        for (Object[] args : new Object[][] {{context, null}, {null, Uri.parse("app://help")}}) {
            try {
                HelpUtil.constructHelpUrlFromUri((Context) args[0], (Uri) args[1]);
                fail();
            } catch (Exception expected) {
            }
        }
    }
}
