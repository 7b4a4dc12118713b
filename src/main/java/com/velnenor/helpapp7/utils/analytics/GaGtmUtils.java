package com.velnenor.helpapp7.utils.analytics;

import android.content.Context;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.helpapp7.BuildConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Pushes the app's analytics (events, app views and exceptions) to the tag manager's data layer.
 */
public final class GaGtmUtils {

    /** Container value that tells whether analytics is on. */
    private static final String sCONTAINER_KEY_GA_ENABLED = "ga_enabled";

    /** Container value with the analytics tracking id. */
    private static final String sCONTAINER_KEY_TRACKING_ID = "tracking_id";

    private static ContainerHolder sContainerHolder;

    private GaGtmUtils() {
    }

    public static void setContainerHolder(ContainerHolder containerHolder) {
        sContainerHolder = containerHolder;
    }

    /** Pushes the values that every later hit carries: the app and its version. */
    public static void pushInitDefaultsToDataLayer(Context context) {
        push(context, "appName", BuildConfig.APPLICATION_ID, "appVersion", BuildConfig.VERSION_NAME);
    }

    /** Pushes the defaults the loaded container holds. */
    public static void setContainerDefaults(Context context) {
        Container container = getContainer();
        if (container != null) {
            push(context, "trackingId", container.getString(sCONTAINER_KEY_TRACKING_ID));
        }
    }

    /** Reads from the container whether analytics is on and sets it in the data layer. */
    public static void readAndSetGaEnabled(Context context) {
        Container container = getContainer();
        push(context, "gaEnabled", container != null && container.getBoolean(sCONTAINER_KEY_GA_ENABLED));
    }

    public static void pushException(Context context, String description) {
        push(context, "event", "exception", "exceptionDescription", description, "exceptionFatal", false);
    }

    /** Pushes an exception that the app does not survive. */
    public static void pushDeepException(Context context, String description) {
        push(context, "event", "exception", "exceptionDescription", description, "exceptionFatal", true);
    }

    public static void pushEvent(Context context, String category, String action, String label,
            Long value) {
        push(context, "event", "appEvent", "eventCategory", category, "eventAction", action,
                "eventLabel", label, "eventValue", value);
    }

    public static void pushAppView(Context context, String screenName) {
        push(context, "event", "openScreen", "screenName", screenName);
    }

    private static Container getContainer() {
        return sContainerHolder != null ? sContainerHolder.getContainer() : null;
    }

    /** Pushes the given key, value pairs as one update. */
    private static void push(Context context, Object... keysAndValues) {
        Map<String, Object> update = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            update.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        TagManager.getInstance(context).getDataLayer().push(update);
    }
}
