package com.velnenor.helpapp7.configuration.device;

import android.content.Context;

/**
 * Device configuration dao interface. Used to load device configuration
 */
public interface DeviceConfigurationDao {
	
	/**
	 * Implementations build a new DeviceConfiguration from state reachable through the context.
	 */
	public DeviceConfiguration getDeviceConfiguration(Context context);

}
