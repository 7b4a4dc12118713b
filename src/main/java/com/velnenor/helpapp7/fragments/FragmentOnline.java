package com.velnenor.helpapp7.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.velnenor.helpapp7.R;
import com.velnenor.helpapp7.configuration.backend.BackendConfiguration;
import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;
import com.velnenor.helpapp7.javascriptinterface.external.ExternalJavaScriptInterface;
import com.velnenor.helpapp7.onlinewebview.OnlineWebViewHandler;
import com.velnenor.helpapp7.onlinewebview.OnlineWebViewHandlerFullScreenVideoListener;
import com.velnenor.helpapp7.onlinewebview.OnlineWebViewHandlerListener;
import com.velnenor.helpapp7.onlinewebview.OnlineWebViewSecurityHandler;
import com.velnenor.helpapp7.onlinewebview.OnlineWebViewSecurityHandlerImpl;

import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An {@link android.app.Fragment} that shows the WebView for the online help.
 * <p/>
 */
public class FragmentOnline extends Fragment implements FragmentBase,
        OnlineWebViewHandlerFullScreenVideoListener {

    private OnlineWebViewHandler mOnlineWebViewHandler;

    private OnlineWebViewHandlerListener mListener;

    private URL mStartURL;

    private BackendConfiguration mBackendConfiguration;

    private DeviceConfiguration mDeviceConfiguration;

    private RelativeLayout mFullScreenContent;

    private FrameLayout mMainContent;

    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    public static final String sKEY_STARTUP_URL = "key_startup_url";
    public static final String sKEY_BACKEND_CONFIGURATION = "key_backend_configuration";

    public static final String sKEY_DEVICE_CONFIGURATION = "key_device_configuration";

    /**
     * This factory method creates a new fragment of type FragmentOnline but configures the
     * instance to show the provided start URL.
     *
     * @param startURL The {@link URL} to load when the fragment is shown.
     * @param backendConfiguration The {@link com.velnenor.helpapp7.configuration.backend.BackendConfiguration} to use with this Fragment.
     * @param deviceConfiguration The {@link com.velnenor.helpapp7.configuration.device.DeviceConfiguration} to use with this Fragment.
     * @return Returns a new configured fragment. Must be passed on to the hosting activity and
     * attached there.
     */
    public static FragmentOnline createInstance(URL startURL,
            BackendConfiguration backendConfiguration,
            DeviceConfiguration deviceConfiguration) {
        FragmentOnline fragmentViewOnlineHelp = new FragmentOnline();
        Bundle arguments = new Bundle();
        // URL is Serializable, which is what lets it go into the bundle.
        arguments.putSerializable(sKEY_STARTUP_URL, startURL);
        arguments.putSerializable(sKEY_BACKEND_CONFIGURATION, backendConfiguration);
        arguments.putSerializable(sKEY_DEVICE_CONFIGURATION, deviceConfiguration);
        fragmentViewOnlineHelp.setArguments(arguments);

        return fragmentViewOnlineHelp;
    }

    /**
     * This method is called in order to define this fragment when used in combination with
     * other fragments.
     *
     * @see com.velnenor.helpapp7.fragments.FragmentBase#goBack()
     * @return whether this Fragment could process the back event or not.
     */
    @Override
    public boolean goBack() {

        // An open fullscreen video takes priority: back closes it before going back in page
        // history.
        boolean result = false;

        // Check if there is a fullscreen video playing first
        if (mCustomView != null) {
            hideFullscreenVideoView();
            result = true;
        } else {
            if (mOnlineWebViewHandler != null) {
                result = mOnlineWebViewHandler.goBack();
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStartURL = (URL) getArguments().getSerializable(sKEY_STARTUP_URL);
        mBackendConfiguration = (BackendConfiguration) getArguments()
                .getSerializable(sKEY_BACKEND_CONFIGURATION);
        mDeviceConfiguration = (DeviceConfiguration) getArguments()
                .getSerializable(sKEY_DEVICE_CONFIGURATION);
        // The instance survives configuration changes, including the rotation forced by fullscreen
        // video. Across them only onDestroyView and onCreateView run, and the fields read here
        // persist.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement the listener; this fails at attach time with a readable
        // message.
        try {
            mListener = (OnlineWebViewHandlerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnlineWebViewHandlerListener.class.getSimpleName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.layout_online_fragment, container, false);

        mFullScreenContent = (RelativeLayout) root.findViewById(R.id.fullscreen_content);
        mMainContent = (FrameLayout) root.findViewById(R.id.main_content);

        ExternalJavaScriptInterface javascriptInterface = new ExternalJavaScriptInterface(
                getActivity(), mDeviceConfiguration);

        // All three configurations must be non-null here and mStartURL below must be set, since
        // each is dereferenced without a check.
        List<Pattern> secureUrlsWhiteList = mBackendConfiguration.getSecureUrlsWhiteList();
        List<Pattern> unsecureUrlsWhiteList = mBackendConfiguration.getUnSecureUrlsWhiteList();
        List<Pattern> popupUrlsWhiteList = mBackendConfiguration.getPopupUrlsWhiteList();

        OnlineWebViewSecurityHandler onlineWebViewSecurityHandler =
                new OnlineWebViewSecurityHandlerImpl(
                        javascriptInterface, secureUrlsWhiteList, unsecureUrlsWhiteList,
                        popupUrlsWhiteList);

        // A new handler is built on every view creation and loads the start URL again, so page
        // history does not outlive the view.
        mOnlineWebViewHandler =
                new OnlineWebViewHandler(getActivity(), mStartURL.toString(),
                        onlineWebViewSecurityHandler);
        // Listeners and the user agent are set before loadStartUrl so they are in place for the
        // first load.
        mOnlineWebViewHandler.setOnlineWebViewHandlerListener(mListener);
        mOnlineWebViewHandler.setOnlineWebViewHandlerFullScreenVideoListener(this);
        mOnlineWebViewHandler.updateUserAgent(mDeviceConfiguration.getUserAgentString(),
                mBackendConfiguration.getUserAgentModificationEnabled());
        mOnlineWebViewHandler.loadStartUrl();
        mMainContent.addView(mOnlineWebViewHandler, new ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {

        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        if (mOnlineWebViewHandler != null) {
            // The handler is paused before the fragment itself.
            mOnlineWebViewHandler.onPause();
        }
        super.onPause();
    }

    /**
     * Implementation of onTrimMemory in order to save resource usage.
     *
     * @param level The amount of trim.
     */
    @Override
    public void onTrimMemory(int level) {

        if (mOnlineWebViewHandler != null) {
            // Memory is freed at every trim level; the level is only passed on to super.
            mOnlineWebViewHandler.freeMemory();
        }

        super.onTrimMemory(level);
    }

    /**
     * Hides any fullscreen video before the fragment stops.
     */
    @Override
    public void onStop() {

        // When we stop, we need to stop any fullscreen video
        if (mCustomView != null) {
            hideFullscreenVideoView();
        }
        super.onStop();
    }

    /**
     * This method is called to destroy the webview if there is one. Should only be called when the
     * Activity is destroyed and not just stopped.
     */
    @Override
    public void onDestroy() {
        if (mOnlineWebViewHandler != null) {
            // Because the instance is retained, this runs only on real destruction, usually after
            // onDestroyView has already cleared the handler.
            mOnlineWebViewHandler.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Implementation of onDestroyView in order to be able to re-use the fragment in Android fragment
     * backstack correctly.
     */
    @Override
    public void onDestroyView() {

        if (mOnlineWebViewHandler != null) {
            // The handler is detached from the layout before it is destroyed, and the field is
            // cleared so later callbacks skip it.
            mMainContent.removeView(mOnlineWebViewHandler);

            mOnlineWebViewHandler.onDestroy();
            mOnlineWebViewHandler = null;
        }

        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mOnlineWebViewHandler != null) {
            mOnlineWebViewHandler.onResume();
        }
    }

    /**
     * Implementation of callback method generated from HTML5 in order to provide full screen video
     * support.
     */
    @Override
    public void showFullscreenVideoView(View view, WebChromeClient.CustomViewCallback callback) {

        // Only one custom view at a time; a second request is refused by reporting it hidden at
        // once.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        } else {
            mFullScreenContent.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mCustomView = view;
            mCustomViewCallback = callback;

            mMainContent.setVisibility(View.GONE);
            mFullScreenContent.setVisibility(View.VISIBLE);
            // Landscape is forced while the video shows; hideFullscreenVideoView resets it to
            // unspecified.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mFullScreenContent.bringToFront();
        }
    }

    @Override
    public void hideFullscreenVideoView() {
        if (mCustomView != null) {
            mCustomView.setVisibility(View.GONE);
            mFullScreenContent.setVisibility(View.GONE);
            mFullScreenContent.removeView(mCustomView);
            // mCustomView is cleared so goBack and onStop stop treating a video as open.
            mCustomView = null;
            // Tells the WebView the custom view is gone so it can resume inline playback.
            mCustomViewCallback.onCustomViewHidden();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mMainContent.setVisibility(View.VISIBLE);
            mFullScreenContent.setVisibility(View.VISIBLE);
            mFullScreenContent.bringToFront();
        }
    }
}
