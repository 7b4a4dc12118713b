/*
 * Holds device properties in a map keyed by the lowercase names of ConfigItems and renders them as
 * an identifier, a User-Agent value, a query string, a log string and JSON. Each rendering walks
 * ConfigItems.values(), so output order follows the enum rather than the HashMap.
 */
package com.velnenor.helpapp7.configuration.device;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device configuration
 */
public class DeviceConfiguration implements Serializable {
	
	private static final long serialVersionUID = 2622320677621536406L;
	
	/**
	 * Constant names serve as map keys and output names, so renaming one changes stored keys,
	 * query parameters and the mapping names that backend XML has to use.
	 */
	public enum ConfigItems {
		helpappversion, model, locale, androidversion, operator
	}
	
	private static final String sUSER_AGENT_STING = "SOMC-In-Device-Support-App";
	
	private Map<String, String> mDeviceConfigurationItems = new HashMap<String, String>();
	
	public void addConfigurationValues(ConfigItems configItem, String value){
		mDeviceConfigurationItems.put(configItem.name(), value);
	}
	
	public String getConfigurationValue(ConfigItems configItem){
	    return mDeviceConfigurationItems.get(configItem.name());
	}

	public String getConfigurationValue(String itemName){
		// Lowercasing lets a name like Model from backend XML find the model entry; a null name
		// returns null.
		return itemName != null ? mDeviceConfigurationItems.get(itemName.toLowerCase()) : null;
	}
	
	public String getDeviceConfigurationId(){
	    StringBuffer buffer = new StringBuffer();
        //enforce order that is defined in ConfigItems enum
        for (ConfigItems item : ConfigItems.values()) {
            // Null values are appended as the text null, so the id always has five segments and a
            // trailing underscore, for example 1.0_m_en_GB_19_null_.
            buffer.append(mDeviceConfigurationItems.get(item.name())+"_");
        }
        return buffer.toString();

	}
	
	public String getUserAgentString(){
	    StringBuffer buffer = new StringBuffer();
	    buffer.append(sUSER_AGENT_STING);
	    buffer.append("/");
	    buffer.append(getConfigurationValue(ConfigItems.helpappversion));
	    return  buffer.toString();
	}
	
	public String getRequestParamString(){
        StringBuffer buffer = new StringBuffer();
        buffer.append("?");
        //enforce order that is defined in ConfigItems enum
        for (ConfigItems item : ConfigItems.values()) {
            String paramName = mDeviceConfigurationItems.get(item.name());
            if(paramName != null){
                buffer.append(item.name()+"="+paramName+"&");
            }
        }
        // Removes the trailing ampersand; when every value is null only the question mark remains
        // and is removed too, giving an empty string. With only version 1.0 and model m the result
        // is ?helpappversion=1.0&model=m.
        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
	}
	
	@Override
	public String toString(){
	    StringBuffer buffer = new StringBuffer();
        //enforce order that is defined in ConfigItems enum
        for (ConfigItems item : ConfigItems.values()) {
            String itemValue = mDeviceConfigurationItems.get(item.name());
            if(itemValue != null){
                buffer.append(item+"="+itemValue+" ");
            }
        }
        return buffer.toString();
	}

	public String getDeviceConfigurationJSONString() {
		JSONObject jsonDeviceConfig = new JSONObject();
		try {
			//enforce order that is defined in ConfigItems enum
			for (ConfigItems item : ConfigItems.values()) {
				String itemValue = mDeviceConfigurationItems.get(item.name());
				if (itemValue != null) {
					jsonDeviceConfig.put(item.name(), itemValue);
				}
			}
		} catch (JSONException e) {
			// On a JSON error an empty object {} is returned rather than a partial one.
			return new JSONObject().toString();
		}	
		return jsonDeviceConfig.toString();
	}
}
