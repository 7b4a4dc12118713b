/*
 * Stand-in for the Tag Manager Container, which can't be had here: the values of the bundled
 * default container (a JSON object), read with the getters the app uses.
 */
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {

    private final JSONObject mValues;

    Container(JSONObject values) {
        mValues = values;
    }

    /** Only the bundled default container is had here. */
    public boolean isDefault() {
        return true;
    }

    public boolean getBoolean(String key) {
        return mValues.optBoolean(key, false);
    }

    public String getString(String key) {
        return mValues.optString(key, "");
    }
}
