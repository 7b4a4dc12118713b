package com.velnenor.helpapp7.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.helpapp7.R;

/**
 * An {@link android.app.Fragment} that shows the splash screen while the start page loads.
 */
public class FragmentSplash extends Fragment {

    /**
     * @return a new splash fragment, to be shown by the hosting activity.
     */
    public static FragmentSplash createInstance() {
        return new FragmentSplash();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_splash_fragment, container, false);
    }
}
