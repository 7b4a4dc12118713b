/*
 * Stand-in for the maker's UI support library, which can't be had here: apply() sets the view's
 * system UI visibility flags for a light background, and nothing more.
 */
package com.velnenor.ui.support;

import android.view.View;

public class SystemUiVisibilityWrapper {

    private final View mView;

    private boolean mLightBackground;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
    }

    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    public SystemUiVisibilityWrapper setLightBackground(boolean lightBackground) {
        mLightBackground = lightBackground;
        return this;
    }

    /** Rounded corners are the device's own; nothing to set here. */
    public SystemUiVisibilityWrapper setRoundedCorners(boolean roundedCorners) {
        return this;
    }

    public void apply() {
        int flags = mView.getSystemUiVisibility();
        if (mLightBackground) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        mView.setSystemUiVisibility(flags);
    }
}
