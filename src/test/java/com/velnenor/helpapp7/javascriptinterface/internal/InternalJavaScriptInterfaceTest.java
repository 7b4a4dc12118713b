/*
 * Checks how the offline page picks its scenario from device state, and which title, text and
 * button each scenario yields. A stub ConnectionUtil answers each connectivity check with a fixed
 * value, and the interface derives the scenario from those answers. Texts are looked up by
 * scenario. A button click that cannot start its screen shows a toast.
 */
package com.velnenor.helpapp7.javascriptinterface.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.velnenor.helpapp7.utils.ConnectionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The offline scenarios and what the offline page says and offers for each. */
@RunWith(RobolectricTestRunner.class)
public class InternalJavaScriptInterfaceTest {

    /** A device state: airplane mode, network, mobile data, data traffic, Wi-Fi, roaming. */
    private static int scenario(boolean airplane, boolean network, boolean mobileData,
            boolean dataTraffic, boolean wifi, Boolean roaming) {
        // Each override returns the captured argument, so no system service is consulted. Roaming
        // is a Boolean, so it can also be null.
        ConnectionUtil state = new ConnectionUtil() {
            @Override public boolean isAirplaneModeOn(Context context) { return airplane; }
            @Override public boolean isNetworkAvailable(Context context) { return network; }
            @Override public boolean isMobileDataTrafficEnabled(Context context) { return mobileData; }
            @Override public boolean hasDeviceDataTraffic(Context context) { return dataTraffic; }
            @Override public boolean isWifiEnabled(Context context) { return wifi; }
            @Override public Boolean isRoamingEnabled(Context context) { return roaming; }
        };
        // The last constructor argument is null, and only getOfflineHelpScenario is used.
        return new InternalJavaScriptInterface(RuntimeEnvironment.getApplication(), state, null)
                .getOfflineHelpScenario();
    }

    @Test
    public void deviceStateGivesTheScenario() {
        // Airplane mode decides the scenario even when every other check is true.
        assertEquals(InternalJavaScriptInterface.sSCENARIO_AIRPLANE_MODE, scenario(true, false, true, true, true, true));
        assertEquals(InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC_WIFI_OFF, scenario(false, false, true, true, false, true));
        // Wi-Fi on without device data traffic gives WIFI_ON, while Wi-Fi off with traffic gives
        // WIFI_OFF.
        assertEquals(InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC_WIFI_ON, scenario(false, false, true, false, true, true));
        // With mobile data off and Wi-Fi off, the result is the mobile-data scenario, not
        // WIFI_OFF.
        assertEquals(InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC_OFF, scenario(false, false, false, true, false, true));
        // Everything on except roaming gives the roaming scenario, and a null roaming answer falls
        // back to NO_DATATRAFFIC.
        assertEquals(InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC_ROAMING_OFF, scenario(false, false, true, true, true, false));
        assertEquals(InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC, scenario(false, false, true, true, true, null));
        // An available network also yields NO_DATATRAFFIC, the same as the null-roaming case.
        assertEquals(InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC, scenario(false, true, true, true, true, true));
    }

    @Test
    public void scenarioGivesTheTextsAndTheButton() {
        InternalJavaScriptInterface page =
                new InternalJavaScriptInterface(RuntimeEnvironment.getApplication(), new ConnectionUtil(), null);
        int noCoverage = InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC;
        int wifiOff = InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC_WIFI_OFF;
        assertEquals("No network coverage", page.getOfflineTitle(noCoverage));
        assertEquals("Contact us", page.getOfflineHelpButtonText(noCoverage));
        // The no-coverage scenario hides the header button, while the Wi-Fi-off one keeps it.
        assertTrue(page.hideHeaderButton(noCoverage));
        assertEquals("No network connection", page.getOfflineTitle(wifiOff));
        assertEquals("Turn on Wi-Fi to connect to the help pages.", page.getOfflineHelpText(wifiOff));
        assertEquals("Turn on Wi-Fi", page.getOfflineHelpButtonText(wifiOff));
        assertFalse(page.hideHeaderButton(wifiOff));
        assertEquals("Turn on data roaming",
                page.getOfflineHelpButtonText(InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC_ROAMING_OFF));
        // An unknown string name gives an empty string instead of throwing.
        assertEquals("", page.getString("no_such_string"));
    }

    @Test
    public void settingsScreenTheDeviceLacksShowsAToast() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With activity checking on, starting an intent that no activity resolves throws, and the
        // click answers with the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        new InternalJavaScriptInterface(activity, new ConnectionUtil(), null)
                .performOfflineHelpButtonClick(InternalJavaScriptInterface.sSCENARIO_NO_DATATRAFFIC_OFF);
        assertEquals("Could not open the setting", ShadowToast.getTextOfLatestToast());
    }
}
