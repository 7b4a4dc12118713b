/*
 * Stand-in for the Tag Manager DataLayer, which can't be had here: it keeps every push, in order,
 * so that what was pushed can be read back.
 */
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataLayer {

    private final List<Map<String, Object>> mPushes = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    public void push(Map<String, Object> update) {
        mPushes.add(update);
    }

    /** The value most lately pushed under the key, or null. */
    public Object get(String key) {
        synchronized (mPushes) {
            for (int i = mPushes.size() - 1; i >= 0; i--) {
                if (mPushes.get(i).containsKey(key)) {
                    return mPushes.get(i).get(key);
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return mPushes.toString();
    }
}
