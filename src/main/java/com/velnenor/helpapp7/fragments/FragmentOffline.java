package com.velnenor.helpapp7.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;
import com.velnenor.helpapp7.utils.ContactUsUtil;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An {@link android.app.Fragment} that extends FragmentLocalFile to give functionality if there is
 * some update for contact us page can update the contact us page
 */
public class FragmentOffline extends FragmentLocalFile implements FragmentBase {

    /**
     * Polling period: one check every 10 seconds.
     */
    private static final int iREPEAT_RELOAD_IN_MILIS = 10000;
    private static final String sJAVASCRIPTFUNCTION_IN_OFFLINEPAGE_UPDATE = "javascript:setupPage(\'title_contact_us\')";
    private String mContactUsUpdatePath;

    private Timer mTimer = null;
    private int mScenario = -1;

    /**
     * Binds to the Looper of the thread that constructs the fragment, so Timer ticks are handled
     * there and not on the Timer thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs setupPage once per change of the offline-help scenario, and only while the page
            // shown is not the contact-us page. Because mScenario starts at -1, the first tick
            // fires unless the scenario is -1.
            if (getWebView() != null
                    && getWebView().getUrl() != null
                    && mContactUsUpdatePath != null
                    && !getWebView().getUrl().equals(mContactUsUpdatePath)
                    && mInternalJSI.getOfflineHelpScenario() != mScenario) {

                mScenario = mInternalJSI.getOfflineHelpScenario();
                getWebView().loadUrl(sJAVASCRIPTFUNCTION_IN_OFFLINEPAGE_UPDATE);
            }
        }

    };

    /**
     * To create instance of this Fragment , need to pass the relative path of the file to open.
     * Use this instance to create an view to show in WebView.
     *
     * @param deviceConfiguration the device configuration that can be used for properties
     * @param fileToOpen          the path of the file to be shown in UI (when Offline parameter is
     *                            set to true assumes that is it is an offline file). Can be a URL
     *                            as well that will be parsed as URL and shown in UI.
     * @return a FragmentOffline object ready to be used in Android as a Fragment to show
     * local or remote file.
     */
    public static FragmentOffline createInstance(DeviceConfiguration deviceConfiguration,
                                                 String fileToOpen) {

        FragmentOffline fragmentOffline = new FragmentOffline();
        Bundle arguments = new Bundle();
        arguments.putSerializable(sKEY_DEVICE_CONFIGURATION, deviceConfiguration);
        arguments.putString(sKEY_LOCAL_FILE_URL, fileToOpen);
        fragmentOffline.setArguments(arguments);

        return fragmentOffline;
    }

    @Override
    public boolean goBack() {
        return super.goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceConfiguration = (DeviceConfiguration) getArguments()
                .getSerializable(sKEY_DEVICE_CONFIGURATION);
        mFileToOpen = getArguments().getString(sKEY_LOCAL_FILE_URL);
        ContactUsUtil contactUsUtil = new ContactUsUtil();
        Locale locale = getResources().getConfiguration().locale;
        // Built with the same "#" + country suffix as openContactUs, so the equality check against
        // getUrl() can match.
        mContactUsUpdatePath = contactUsUtil.loadContactUsPage(this.getActivity()) + "#" + locale
                .getCountry();
        // mInternalJSI is created in onCreateView, after onCreate, so on a new instance this is
        // skipped and mScenario stays -1.
        if (mInternalJSI != null) {
            mScenario = mInternalJSI.getOfflineHelpScenario();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling runs only between onResume and onPause.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps a second timer from being started. An initial delay of 0 gives an
        // immediate first check.
        if (mTimer == null) {
            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {

                @Override
                public synchronized void run() {
                    mHandler.sendEmptyMessage(0);
                }
            };
            mTimer.scheduleAtFixedRate(timerTask, 0, iREPEAT_RELOAD_IN_MILIS);

        }
    }
}
