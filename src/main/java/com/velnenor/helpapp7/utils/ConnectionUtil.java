/*
 * Reads and changes the device's connectivity state: Wi-Fi, roaming, mobile data, the active
 * network and airplane mode. Each method fetches the system service it needs from the Context it
 * is given. The methods share no state, so they can be called in any order.
 */
package com.velnenor.helpapp7.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class ConnectionUtil {

    /**
     * Asks WifiManager to switch Wi-Fi on; the boolean that setWifiEnabled returns is not passed
     * back to the caller.
     */
    public void activateWifi(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    public boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Checks if the Roaming setting is enabled
     *
     * @param context
     * @return roamingEnabled
     */
    public Boolean isRoamingEnabled(Context context) {
        // Starts as null so that a missing DATA_ROAMING setting, which throws before any
        // assignment, comes back as null rather than false; callers must handle true, false and
        // null.
        Boolean roamingEnabled = null;
        try {
            int version = android.os.Build.VERSION.SDK_INT;

            if (version < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The setting holds 1 when roaming is on; any other stored value, such as 0,
                // yields false.
                roamingEnabled = (Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.DATA_ROAMING) == 1);
            } else {
                roamingEnabled = (Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.DATA_ROAMING) == 1);
            }

        } catch (Settings.SettingNotFoundException e) {
            // Do nothing
        }
        return roamingEnabled;
    }

    /**
     * Checks if the Mobile data traffic is enabled
     *
     * @param context
     * @return mobileDataTrafficEnabled
     */
    public boolean isMobileDataTrafficEnabled(Context context) {
        boolean mobileDataTrafficEnabled = false;
        ConnectivityManager connService = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Resolves the runtime class of the service object by name, so the lookup below
            // searches the methods that class itself declares.
            Class<?> connectivityManagerClass =
                    Class.forName(connService.getClass().getName());
            Method getMobileDataEnabledMethod =
                    connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
            // Lets the call reach the method even when it is not public.
            getMobileDataEnabledMethod.setAccessible(true);
            // invoke returns an Object that is cast to Boolean and unboxed; a null result would
            // throw NullPointerException, which the catch below absorbs, leaving the result false.
            mobileDataTrafficEnabled =
                    (Boolean)getMobileDataEnabledMethod.invoke(connService);
        } catch (Exception ex) {
            // The hidden method could not be used; report mobile data as disabled
        }
        return mobileDataTrafficEnabled;
    }

    /**
     * checks if the device has Mobile Data traffic
     *
     * @param context
     * @return
     */
    public boolean hasDeviceDataTraffic(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = connMgr.getAllNetworkInfo();

        // Returns true at the first mobile-type network when the phone type is not
        // PHONE_TYPE_NONE; an empty array or no mobile entry ends in false.
        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager teleMgr = (TelephonyManager)context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if a network connection is available
     *
     * @param context
     * @return
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the check below then
        // reports the network as unavailable.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isAvailable = false;

        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * checks if the Airplane mode is ON
     *
     * @param context
     * @return
     */
    public boolean isAirplaneModeOn(Context context) {
        boolean isAirplaneModeOn;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The default of 0 makes a missing setting read as off; any nonzero stored value
            // counts as on.
            isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        } else {
            isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
        return isAirplaneModeOn;
    }
}
