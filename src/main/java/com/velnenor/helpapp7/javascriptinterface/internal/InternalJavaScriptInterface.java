/*
 * Answers the offline page's queries from JavaScript: which connectivity problem the device has,
 * and which title, help text and button label go with it. On a button press it opens the matching
 * settings screen or the contact-us view. getOfflineHelpScenario reads ConnectionUtil and returns
 * one of the six sSCENARIO constants; page script passes that int back to the title, text, button
 * and click methods, and each of these treats any value it doesn't match the same way as its last
 * branch. It also looks up string resources by name, and it reports and loads an updated
 * contact-us page through a ContactUsUtil it creates itself.
 */
package com.velnenor.helpapp7.javascriptinterface.internal;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.velnenor.helpapp7.MainActivity;
import com.velnenor.helpapp7.R;
import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;
import com.velnenor.helpapp7.utils.ConnectionUtil;
import com.velnenor.helpapp7.utils.ContactUsUtil;
import com.velnenor.helpapp7.utils.analytics.GaGtmUtils;

/**
 * A JavaScript interface that provides responses for non-HCS content in Help app, such as the
 * offline page.
 *
 * @see com.velnenor.helpapp7.javascriptinterface.external.ExternalJavaScriptInterface
 */
public class InternalJavaScriptInterface {

    /**
     * Offline scenario: no data traffic and Wi-Fi off.
     */
    public static final int sSCENARIO_NO_DATATRAFFIC_WIFI_OFF = 0;

    /**
     * Offline scenario: no data traffic and Wi-Fi on.
     */
    public static final int sSCENARIO_NO_DATATRAFFIC_WIFI_ON = 1;

    /**
     * Offline scenario: mobile data traffic off.
     */
    public static final int sSCENARIO_NO_DATATRAFFIC_OFF = 2;

    /**
     * Offline scenario: data roaming off.
     */
    public static final int sSCENARIO_NO_DATATRAFFIC_ROAMING_OFF = 3;

    /**
     * Offline scenario: no data traffic.
     */
    public static final int sSCENARIO_NO_DATATRAFFIC = 4;

    /**
     * Offline scenario: airplane mode on.
     */
    public static final int sSCENARIO_AIRPLANE_MODE = 5;

    /**
     * Must be a MainActivity when performOfflineHelpButtonClick reaches its contact-us branch,
     * since it is cast there; elsewhere it only supplies resources, toasts and startActivity.
     */
    private Context mContext;

    private ContactUsUtil mContactUsUtil;

    private ConnectionUtil mConnectionUtil;

    private DeviceConfiguration mDeviceConfiguration;

    /**
     * Constructor taking context.
     *
     * @param context Context for accessing application resources and state.
     * @param connectionUtil Utility for accessing connection and network settings.
     * @param deviceConfiguration Configuration for accessing device dependent constants
     */
    public InternalJavaScriptInterface(Context context, ConnectionUtil connectionUtil,
                                       DeviceConfiguration deviceConfiguration) {
        mContext = context;
        // Created here rather than passed in, so this instance owns its ContactUsUtil and every
        // contact-us query goes through it.
        mContactUsUtil = new ContactUsUtil();
        mConnectionUtil = connectionUtil;
        mDeviceConfiguration = deviceConfiguration;
    }

    @JavascriptInterface
    public int getOfflineHelpScenario() {
        // Checks run in priority order and the first match wins, so overlapping states resolve to
        // the earlier branch: airplane mode on with Wi-Fi off returns 5, not 0. Branch 3 tests
        // hasDeviceDataTraffic instead of isNetworkAvailable, so it can match while a network is
        // reported available. Each branch pushes its own app-view label through GaGtmUtils before
        // the value is returned.
        int offlineHelpScenario;

        // 1. Airplane mode ON
        if (mConnectionUtil.isAirplaneModeOn(mContext)) {
            GaGtmUtils.pushAppView(mContext, "Offline page aiplane mode on");
            offlineHelpScenario = sSCENARIO_AIRPLANE_MODE;
        }
        // 2. No network, mobile data enabled and WIFI OFF
        else if (!mConnectionUtil.isNetworkAvailable(mContext)
                && mConnectionUtil.isMobileDataTrafficEnabled(mContext)
                && !mConnectionUtil.isWifiEnabled(mContext)) {
            GaGtmUtils.pushAppView(mContext, "Offline page no data traffic wifi off");
            offlineHelpScenario = sSCENARIO_NO_DATATRAFFIC_WIFI_OFF;
        }

        // 3. Data Traffic OFF and WIFI ON
        else if (!mConnectionUtil.hasDeviceDataTraffic(mContext)
                && mConnectionUtil.isWifiEnabled(mContext)) {
            GaGtmUtils.pushAppView(mContext, "Offline page no data traffic wifi on");
            offlineHelpScenario = sSCENARIO_NO_DATATRAFFIC_WIFI_ON;
        }

        // 4. No network and mobile data traffic OFF
        else if (!mConnectionUtil.isNetworkAvailable(mContext)
                && !mConnectionUtil.isMobileDataTrafficEnabled(mContext)) {
            GaGtmUtils.pushAppView(mContext, "Offline page no data traffic mobile data traffic off");
            offlineHelpScenario = sSCENARIO_NO_DATATRAFFIC_OFF;
        }
        // 5. No network, mobile data enabled but data roaming OFF
        else if (!mConnectionUtil.isNetworkAvailable(mContext)
                && mConnectionUtil.isMobileDataTrafficEnabled(mContext)
                && mConnectionUtil.isRoamingEnabled(mContext) != null
                && !mConnectionUtil.isRoamingEnabled(mContext)) {
            // Reached only when isRoamingEnabled gives a non-null false. The null check before the
            // negation avoids unboxing a null Boolean, so an unknown roaming state falls through
            // to scenario 4.
            GaGtmUtils.pushAppView(mContext, "Offline page no data traffic roaming off");
            offlineHelpScenario = sSCENARIO_NO_DATATRAFFIC_ROAMING_OFF;
        }
        // Default No Data Traffic
        else {
            GaGtmUtils.pushAppView(mContext, "Offline page no data traffic");
            offlineHelpScenario = sSCENARIO_NO_DATATRAFFIC;
        }
        return offlineHelpScenario;
    }

    @JavascriptInterface
    public String getOfflineHelpText(int offlineHelpScenario) {
        // Scenarios 1 and 4, and any unknown value, share the contact-us text; for example,
        // getOfflineHelpText(1) returns text_contact_us even though Wi-Fi is on.
        String offlineHelpTextId;
        if (offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC_WIFI_OFF) {
            offlineHelpTextId = mContext.getString(R.string.text_turn_on_wifi);
        } else if (offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC_OFF) {
            offlineHelpTextId = mContext.getString(R.string.text_turn_on_datatraffic);
        } else if (offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC_ROAMING_OFF) {
            offlineHelpTextId = mContext
                    .getString(R.string.text_turn_on_roaming);
        } else if (offlineHelpScenario == sSCENARIO_AIRPLANE_MODE) {
            offlineHelpTextId = mContext
                    .getString(R.string.text_airplane_mode);
        } else {
            offlineHelpTextId = mContext.getString(R.string.text_contact_us);
        }
        return offlineHelpTextId;
    }

    @JavascriptInterface
    public String getOfflineTitle(int offlineHelpScenario) {
        String offlineTitle;
        // Only scenario 4 gets the no-coverage title; every other value, including airplane mode,
        // gets the no-network title.
        if (offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC) {
            offlineTitle = mContext.getString(R.string.title_no_coverage);
        } else {
            offlineTitle = mContext.getString(R.string.title_no_network);
        }
        return offlineTitle;

    }

    @JavascriptInterface
    public String getOfflineHelpButtonText(int offlineHelpScenario) {
        // Branches match getOfflineHelpText one for one, so each label stays paired with its text:
        // scenario 5 gets the open-settings label, and scenarios 1 and 4 get the contact-us label.
        String offlineHelpButtonTextId;
        if (offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC_WIFI_OFF) {
            offlineHelpButtonTextId = mContext.getString(R.string.button_turn_on_wifi);
        } else if (offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC_OFF) {
            offlineHelpButtonTextId = mContext.getString(R.string.button_turn_on_datatraffic);
        } else if (offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC_ROAMING_OFF) {
            offlineHelpButtonTextId = mContext.getString(R.string.button_turn_on_roaming);
        } else if (offlineHelpScenario == sSCENARIO_AIRPLANE_MODE) {
            offlineHelpButtonTextId = mContext.getString(R.string.button_open_settings);
        } else {
            offlineHelpButtonTextId = mContext.getString(R.string.button_show_contact_us);
        }
        return offlineHelpButtonTextId;
    }

    @JavascriptInterface
    public void performOfflineHelpButtonClick(int offlineHelpScenario) {
        // Uses the same branches as getOfflineHelpButtonText, so the action matches the label
        // shown; each branch pushes an offline_action event before opening its screen.
        if (offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC_WIFI_OFF) {
            GaGtmUtils.pushEvent(mContext, "offline_action",
                    "button_press", "Turn on Wi-Fi", null);
            showWifiSetting();
        } else if (offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC_OFF) {
            GaGtmUtils.pushEvent(mContext, "offline_action",
                    "button_press", "Turn on mobile data traffic", null);
            showDataTrafficSetting();
        } else if (offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC_ROAMING_OFF) {
            GaGtmUtils.pushEvent(mContext, "offline_action",
                    "button_press", "Enable data romaing", null);
            showDataRoamingSetting();
        } else if (offlineHelpScenario == sSCENARIO_AIRPLANE_MODE) {
            GaGtmUtils.pushEvent(mContext, "offline_action",
                    "button_press", "Go to Settings", null);
            showAirPlaneModeSetting();
        } else {
            // Covers scenarios 1 and 4 and unknown values. openContactUs is posted with
            // runOnUiThread because JavaScript interface calls arrive on a WebView background
            // thread; the cast needs mContext to be a MainActivity, otherwise a ClassCastException
            // is thrown.
            GaGtmUtils.pushEvent(mContext, "offline_action",
                    "button_press", "Contact support", null);
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mContext).openContactUs();
                }
            });

        }
    }

    /**
     * Resolves the name with getIdentifier in the fixed app package; for example,
     * getString("title_no_network") returns that resource's localized text. getIdentifier returns
     * 0 for an unknown name, and that case returns an empty string instead of passing 0 to
     * getString, which would throw.
     */
    @JavascriptInterface
    public String getString(String stringName) {
        // Get resource ID.
        int stringResID = mContext.getResources().getIdentifier(
                stringName, "string", "com.velnenor.helpapp7");

        // Load string from resources
        if (stringResID != 0) {
            return mContext.getString(stringResID);
        }

        // Else return empty string
        return "";
    }

    /**
     * If no activity handles the action, only a toast is shown; the caller has already pushed its
     * analytics event.
     */
    private void showWifiSetting() {
        Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {

            Toast.makeText(mContext, mContext.getString(R.string.toast_error_open_setting),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Targets an explicit settings component by package and class name instead of a public action,
     * so it opens only where that activity exists. Otherwise startActivity throws
     * ActivityNotFoundException and the error toast is shown. Unlike the other helpers, it sets no
     * task flags on this intent.
     */
    private void showDataTrafficSetting() {

        Intent intent = new Intent();

        intent.setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$DataUsageSummaryActivity"));

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, mContext.getString(R.string.toast_error_open_setting),
                    Toast.LENGTH_LONG).show();
        }

    }

    private void showDataRoamingSetting() {

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {

            Toast.makeText(mContext, mContext.getString(R.string.toast_error_open_setting),
                    Toast.LENGTH_LONG).show();
        }

    }

    private void showAirPlaneModeSetting() {
        Intent settingsIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {

            Toast.makeText(mContext, mContext.getString(R.string.toast_error_open_setting),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same pass-through as in the external interface, so offline page script reads the same device
     * JSON.
     */
    @JavascriptInterface
    public String getDeviceConfigurationAsJSONString() {
        return mDeviceConfiguration.getDeviceConfigurationJSONString();
    }

    /**
     * The argument is never read, so even an out-of-range scenario gets an enabled button.
     */
    @JavascriptInterface
    public boolean enableButton(int offlineHelpScenario) {
        // The button is enabled for every scenario
        return true;
    }

    /**
     * For example, hideHeaderButton(4) is true and hideHeaderButton(5) is false.
     */
    @JavascriptInterface
    public boolean hideHeaderButton(int offlineHelpScenario) {
        // Hide the header button for this scenario
        return offlineHelpScenario == sSCENARIO_NO_DATATRAFFIC;
    }

    /**
     * Both contact-us methods delegate to the ContactUsUtil created in the constructor and pass
     * the current context; that class decides what counts as updated.
     */
    @JavascriptInterface
    public boolean isUpdatedContactUs() {
        return mContactUsUtil.isContactUsPageUpdate(mContext);
    }

    @JavascriptInterface
    public String getUpdatedContactUs() {
        return mContactUsUtil.loadContactUsPage(mContext);
    }
}
