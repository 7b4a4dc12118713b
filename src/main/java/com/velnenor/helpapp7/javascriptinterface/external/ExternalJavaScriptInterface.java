/*
 * Exposes methods to JavaScript in a WebView so page script can check for and open other apps,
 * open system settings screens by numeric ID, and read device and interface-version data as JSON.
 * Launch and settings requests each build an Intent and start it from the stored context with
 * NEW_TASK and CLEAR_TASK flags. Each request pushes a success or failure event under the
 * sSMART_LINK_ACTION category through GaGtmUtils, and on failure the user also sees a long toast.
 * showSetting relies on the private getIntentString table to turn an ID into a Settings action,
 * and device JSON comes straight from the injected DeviceConfiguration.
 */
package com.velnenor.helpapp7.javascriptinterface.external;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.velnenor.helpapp7.R;
import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;
import com.velnenor.helpapp7.utils.analytics.GaGtmUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JavaScript interface that can be used within HCS pages. Using this interface, HCS pages can
 * launch applications and trigger settings menu from within HCS pages.
 * <p>
 * This interface provides the following functionality:
 * <ul>
 * <li>It supports launching Android Application with a given PACKAGE, and</li>
 * <li>It supports launching Android Setting menus with given IDs.</li>
 * </ul>
 */
public class ExternalJavaScriptInterface {

    /**
     * The name of the JavaScript interface provided to the HCS layer
     */
    public static final String sJAVASCRIPT_INTERFACE_NAME = "helpappjsi";

    /**
     * Current version of the JavaScript interface
     */
    public static final String sJAVASCRIPT_INTERFACE_VERSION = "1";

    /**
     * Name of the JavaScript interface version parameter
     */
    public static final String sJAVASCRIPT_INTERFACE_VERSION_NAME = "javascriptinterfaceversion";

    /**
     * Event category shared by every GaGtmUtils.pushEvent call in this class, so app-launch and
     * settings-screen outcomes are grouped under one name.
     */
    public static final String sSMART_LINK_ACTION = "smart_link_action";

    /**
     * Used for package manager lookups, startActivity, toasts and string resources; activities are
     * started with FLAG_ACTIVITY_NEW_TASK, so a non-Activity context can start them.
     */
    private Context mContext;

    /**
     * Read only by getDeviceConfigurationAsJSONString.
     */
    private DeviceConfiguration mDeviceConfiguration;

    /**
     * Constructor taking a context and a DeviceConfiguration object. The given context is used for
     * launching activities. The DeviceConfiguration object is used to generate a JSON string for
     * the current device.
     *
     * @param context The context used for launching activities.
     * @param deviceConfiguration The DeviceConfiguration object used for generating a JSON String
     *            for the current device.
     */
    public ExternalJavaScriptInterface(Context context, DeviceConfiguration deviceConfiguration) {
        mContext = context;
        mDeviceConfiguration = deviceConfiguration;
    }

    /**
     * Returns true only when the package manager returns a launch intent for the name, so an
     * installed package with no launchable activity also reports false. It uses the same lookup as
     * launchApplication, so a true result means launchApplication will at least find an intent to
     * start.
     */
    @JavascriptInterface
    public boolean isApplicationInstalled(String packageName) {
        Intent launchIntent = mContext.getPackageManager()
                .getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public void launchApplication(String packageName) {
        Intent launchIntent = mContext.getPackageManager()
                .getLaunchIntentForPackage(packageName);
        // A null intent means the package has no launchable activity; that branch logs the failure
        // with the package name and shows the launch-error toast without trying to start anything.
        if (launchIntent != null) {
            try {
                // NEW_TASK is required when starting from a non-Activity context, and CLEAR_TASK
                // only takes effect alongside it, clearing the target's existing task so the
                // launched activity becomes the root of a fresh task.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(launchIntent);
                // The success event is pushed only after startActivity returns without throwing;
                // its label is the bare package name, while failure labels prefix the name with a
                // reason.
                GaGtmUtils.pushEvent(mContext, sSMART_LINK_ACTION, "launch_application_success",
                        packageName, null);
            } catch (ActivityNotFoundException e) {
                GaGtmUtils.pushEvent(mContext, sSMART_LINK_ACTION, "launch_application_failed",
                        "Unable to launch application: " + packageName, null);
                Toast.makeText(mContext,
                        mContext.getString(R.string.toast_error_launching_app), Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            GaGtmUtils.pushEvent(mContext, sSMART_LINK_ACTION, "launch_application_failed",
                    "Missing or incorrect link for package: " + packageName, null);
            Toast.makeText(mContext,
                    mContext.getString(R.string.toast_error_launching_app), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @JavascriptInterface
    public void showSetting(int settingsID) {
        // Unknown IDs map to null and take the else branch; for example, showSetting(33) logs
        // "Invalid setting id specified: 33" and shows the settings-error toast.
        String intentString = getIntentString(settingsID);
        if (intentString != null) {
            Intent settingsIntent = new Intent(intentString);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The application-details screen needs a package: data URI to know which app to show;
            // it is always filled with this app's own package name, so ID 5 opens this app's
            // details page.
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intentString)) {
                settingsIntent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
            }
            try {
                mContext.startActivity(settingsIntent);
                GaGtmUtils.pushEvent(mContext, sSMART_LINK_ACTION, "show_setting_success",
                        intentString, null);
            } catch (ActivityNotFoundException e) {
                GaGtmUtils.pushEvent(mContext, sSMART_LINK_ACTION, "show_setting_failed",
                        "Unable to open setting: " + intentString, null);
                Toast.makeText(mContext,
                        mContext.getString(R.string.toast_error_open_setting), Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            GaGtmUtils.pushEvent(mContext, sSMART_LINK_ACTION, "show_setting_failed",
                    "Invalid setting id specified: " + settingsID, null);
            Toast.makeText(mContext,
                    mContext.getString(R.string.toast_error_open_setting), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Fixed table from the numeric IDs passed by page script to Settings action strings, covering
     * 1 through 32 inclusive; any other value, including 0 and negatives, yields null. Changing a
     * case number changes which screen an existing caller's ID opens.
     */
    private String getIntentString(int settingsID) {
        String intentString;
        switch (settingsID) {
            case 1:
                intentString = Settings.ACTION_ACCESSIBILITY_SETTINGS;
                break;
            case 2:
                intentString = Settings.ACTION_ADD_ACCOUNT;
                break;
            case 3:
                intentString = Settings.ACTION_AIRPLANE_MODE_SETTINGS;
                break;
            case 4:
                intentString = Settings.ACTION_APN_SETTINGS;
                break;
            case 5:
                // The only action that showSetting attaches data to; the equality check there
                // compares against this same constant.
                intentString = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                break;
            case 6:
                intentString = Settings.ACTION_APPLICATION_SETTINGS;
                break;
            case 7:
                intentString = Settings.ACTION_BLUETOOTH_SETTINGS;
                break;
            case 8:
                intentString = Settings.ACTION_DATA_ROAMING_SETTINGS;
                break;
            case 9:
                intentString = Settings.ACTION_DATE_SETTINGS;
                break;
            case 10:
                intentString = Settings.ACTION_DEVICE_INFO_SETTINGS;
                break;
            case 11:
                intentString = Settings.ACTION_DISPLAY_SETTINGS;
                break;
            case 12:
                intentString = Settings.ACTION_INPUT_METHOD_SETTINGS;
                break;
            case 13:
                intentString = Settings.ACTION_INTERNAL_STORAGE_SETTINGS;
                break;
            case 14:
                intentString = Settings.ACTION_LOCALE_SETTINGS;
                break;
            case 15:
                intentString = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                break;
            case 16:
                intentString = Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS;
                break;
            case 17:
                intentString = Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS;
                break;
            case 18:
                intentString = Settings.ACTION_MEMORY_CARD_SETTINGS;
                break;
            case 19:
                intentString = Settings.ACTION_NETWORK_OPERATOR_SETTINGS;
                break;
            case 20:
                intentString = Settings.ACTION_NFC_SETTINGS;
                break;
            case 21:
                intentString = Settings.ACTION_NFCSHARING_SETTINGS;
                break;
            case 22:
                intentString = Settings.ACTION_PRIVACY_SETTINGS;
                break;
            case 23:
                intentString = Settings.ACTION_QUICK_LAUNCH_SETTINGS;
                break;
            case 24:
                intentString = Settings.ACTION_SEARCH_SETTINGS;
                break;
            case 25:
                intentString = Settings.ACTION_SECURITY_SETTINGS;
                break;
            case 26:
                intentString = Settings.ACTION_SETTINGS;
                break;
            case 27:
                intentString = Settings.ACTION_SOUND_SETTINGS;
                break;
            case 28:
                intentString = Settings.ACTION_SYNC_SETTINGS;
                break;
            case 29:
                intentString = Settings.ACTION_USER_DICTIONARY_SETTINGS;
                break;
            case 30:
                intentString = Settings.ACTION_WIFI_IP_SETTINGS;
                break;
            case 31:
                intentString = Settings.ACTION_WIFI_SETTINGS;
                break;
            case 32:
                intentString = Settings.ACTION_WIRELESS_SETTINGS;
                break;
            default:
                intentString = null;
        }
        return intentString;
    }

    /**
     * Passes the DeviceConfiguration string through unchanged; its format is whatever
     * getDeviceConfigurationJSONString produces.
     */
    @JavascriptInterface
    public String getDeviceConfigurationAsJSONString() {
        return mDeviceConfiguration.getDeviceConfigurationJSONString();
    }

    /**
     * With the current constants this returns {"javascriptinterfaceversion":"1"}. If building it
     * throws JSONException, the empty object string {} is returned instead, so callers always
     * receive parseable JSON.
     */
    @JavascriptInterface
    public String getJavaScriptInterfaceVerionAsJSONString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(sJAVASCRIPT_INTERFACE_VERSION_NAME, sJAVASCRIPT_INTERFACE_VERSION);
        } catch (JSONException e) {
            return new JSONObject().toString();
        }
        return obj.toString();
    }
}
