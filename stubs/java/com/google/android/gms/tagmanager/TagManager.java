/*
 * Stand-in for the Tag Manager, which can't be had here: no network and no saved container. It
 * reads the bundled default container from the raw resource it is given and answers with it.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TagManager {

    private static TagManager sInstance;

    private final Context mContext;

    private final DataLayer mDataLayer = new DataLayer();

    /** Set by a test: the next load fails, as one with no saved container that times out does. */
    private static boolean sFailNextLoad;

    private TagManager(Context context) {
        mContext = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        Log.d("TagManager", "verbose logging " + enabled);
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    public static void failNextLoad() {
        sFailNextLoad = true;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        if (sFailNextLoad) {
            sFailNextLoad = false;
            return new PendingResult<>(new ContainerHolder(new Status(false), null));
        }
        try (InputStream in = mContext.getResources().openRawResource(defaultContainerResourceId)) {
            JSONObject values = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new PendingResult<>(new ContainerHolder(new Status(true), new Container(values)));
        } catch (IOException | JSONException | RuntimeException e) {
            Log.e("TagManager", "cannot read the default container of " + containerId, e);
            return new PendingResult<>(new ContainerHolder(new Status(false), null));
        }
    }
}
