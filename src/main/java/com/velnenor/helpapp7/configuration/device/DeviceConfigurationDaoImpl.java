/*
 * Builds a DeviceConfiguration from the running device: the default locale, the build device name,
 * the SDK level, this package's version name and the SIM operator, each stored under its
 * ConfigItems key. A value that cannot be read is stored as null, which DeviceConfiguration later
 * prints as null in the id and leaves out of the query string.
 */
package com.velnenor.helpapp7.configuration.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velnenor.helpapp7.configuration.device.DeviceConfiguration.ConfigItems;

import java.util.Locale;

public class DeviceConfigurationDaoImpl implements DeviceConfigurationDao{

    /**
     * Method that fetches the device configuration from phone
     * 
     * @param context
     */
    @Override
    public DeviceConfiguration getDeviceConfiguration(Context context) {
        DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
        //Locale
        String language = getLanguage();
        String country = getCountry();
        // Locale.toString joins language and country with an underscore, so en and GB give en_GB,
        // and an empty country gives just en.
        deviceConfiguration.addConfigurationValues(ConfigItems.locale, new Locale(language,country).toString());
        
        //Model
        String model = getModel();
        // Build.DEVICE, the device name, is what gets stored under the model key.
        deviceConfiguration.addConfigurationValues(ConfigItems.model, model);
        
        //Android version
    	String androidVerion = getAndroidVersion();
    	deviceConfiguration.addConfigurationValues(ConfigItems.androidversion, androidVerion);
        
    	//Helpapp version
    	String helpAppVersion = null;
    	try {
			helpAppVersion = getHelpAppVersion(context);
		} catch (NameNotFoundException e) {
			//should not happen, the own package is always installed
		}
    	// If the package lookup threw, null is stored here and the User-Agent string ends in
    	// /null.
    	deviceConfiguration.addConfigurationValues(ConfigItems.helpappversion, helpAppVersion);
    	
    	//Operator of the sim
    	String operator = getOperator(context);
    	deviceConfiguration.addConfigurationValues(ConfigItems.operator, operator);
    	return deviceConfiguration;
    	
    }

    private String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private String getCountry() {
        return Locale.getDefault().getCountry();
    }

    private String getModel() {
        return Build.DEVICE;
    }

    private String getAndroidVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getHelpAppVersion(Context context) throws NameNotFoundException {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return pInfo.versionName;
    }

    private String getOperator(Context context) {
        String operator = null;
        // A null service leaves the operator null; otherwise getSimOperator supplies the SIM's MCC
        // and MNC.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(null != telephonyManager){
            operator = telephonyManager.getSimOperator();
        }
        return operator;
    }

}
