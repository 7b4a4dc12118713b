/*
 * Checks how UserAgentUtil puts the app name "Help/1" into a WebView's user agent. The helper sets
 * a starting string on fresh WebView settings, runs updateUserAgentString with the given flag and
 * reads back what it left.
 */
package com.velnenor.helpapp7.utils;

import static org.junit.Assert.assertEquals;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's name in the WebView's user agent. */
@RunWith(RobolectricTestRunner.class)
public class UserAgentUtilTest {

    private static final String BROWSER =
            "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/1 Mobile";

    private static String update(String current, boolean changeAllowed) {
        // A new WebView on each call keeps one case's string from carrying into the next.
        WebSettings settings = new WebView(RuntimeEnvironment.getApplication()).getSettings();
        settings.setUserAgentString(current);
        new UserAgentUtil().updateUserAgentString("Help/1", changeAllowed, settings);
        return settings.getUserAgentString();
    }

    @Test
    public void appNameReplacesTheBrowserOrIsPrepended() {
        // With change allowed, the leading "Mozilla/5.0" becomes the app name and the trailing
        // "Chrome/1 Mobile" is cut off.
        assertEquals("Help/1 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko)", update(BROWSER, true));
        // Without permission to change, the browser string stays whole behind the app name.
        assertEquals("Help/1 " + BROWSER, update(BROWSER, false));
        // a modified string of another shape is not taken
        String other = "Mozilla/5.0 (Linux) Engine/1 Extra/2 (KHTML) Chrome/1";
        assertEquals("Help/1 " + other, update(other, true));
    }
}
