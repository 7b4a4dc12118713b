package com.velnenor.helpapp7.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnenor.helpapp7.R;
import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;
import com.velnenor.helpapp7.javascriptinterface.internal.InternalJavaScriptInterface;
import com.velnenor.helpapp7.utils.ConnectionUtil;
import com.velnenor.helpapp7.utils.ContactUsUtil;
import com.velnenor.helpapp7.utils.analytics.GaGtmUtils;

import java.util.Locale;

/**
 * An {@link android.webkit.WebViewFragment} that shows local or remote file, usually from help files available.
 * <p/>
 */
public class FragmentLocalFile extends WebViewFragment implements FragmentBase {

    public static final String TEL_PREFIX = "tel:";
    public static final String sKEY_LOCAL_FILE_URL = "key_local_file_url";

    public static final String sKEY_DEVICE_CONFIGURATION = "key_device_configuration";

    private String mContactUsUpdatePath = null;
    protected DeviceConfiguration mDeviceConfiguration = null;
    protected String mFileToOpen = null;
    protected InternalJavaScriptInterface mInternalJSI = null;

    /**
     * To create instance of this Fragment , need to pass the relative path of the file to open.
     *     Use this instance to create an view to show in WebView.
     *
     * @param deviceConfiguration the device configuration that can be used for properties
     * @param fileToOpen the path of the file to be shown in UI (when Offline parameter is set to true
     *                   assumes that is it is an offline file). Can be a URL as well that will be
     *                   parsed as URL and shown in UI.
     * @return a FragmentLocalFile object ready to be used in Android as a Fragment to show
     *         local or remote file.
     */
    public static FragmentLocalFile createInstance(DeviceConfiguration deviceConfiguration,
            String fileToOpen) {

        FragmentLocalFile fragmentLocalFile = new FragmentLocalFile();
        // Values go in the arguments bundle so they survive fragment re-creation; onCreate reads
        // them back.
        Bundle arguments = new Bundle();
        arguments.putSerializable(sKEY_DEVICE_CONFIGURATION, deviceConfiguration);
        arguments.putString(sKEY_LOCAL_FILE_URL, fileToOpen);
        fragmentLocalFile.setArguments(arguments);

        return fragmentLocalFile;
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

        boolean result = false;

        // Consumes the back press only when the WebView has history; false lets the host handle
        // it.
        if (getWebView() != null && getWebView().canGoBack()) {
            getWebView().goBack();
            result = true;
        }

        return result;
    }

    /**
     * Method to reload the webview content.
     */
    protected void reload() {

        if (getWebView() != null) {
            getWebView().reload();
        }
    }

    /**
     * Method to load the default contact us page saved in internal memory of
     * devices
     */
    public void openContactUs() {

        if (getWebView() != null) {
            ContactUsUtil contactUsUtil = new ContactUsUtil();
            mContactUsUpdatePath = contactUsUtil.loadContactUsPage(getActivity());
            Locale locale = getResources().getConfiguration().locale;
            // The fragment carries the country code of the current locale, e.g. "#SE" for a
            // Swedish locale.
            getWebView().loadUrl(mContactUsUpdatePath + "#" + locale.getCountry());
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Called for its side effect: WebViewFragment creates the WebView here. Without it
        // getWebView() stays null. The returned view is discarded and the WebView is placed in
        // this layout instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.layout_local_fragment, container, false);

        RelativeLayout content = (RelativeLayout) root.findViewById(R.id.root_content);

        if (getWebView() != null) {

            // Enable JavaScript.
            getWebView().getSettings().setJavaScriptEnabled(true);
            getWebView().getSettings().setAllowFileAccess(true);
            getWebView().getSettings().setBuiltInZoomControls(true);
            getWebView().getSettings().setDisplayZoomControls(false);
            getWebView().getSettings().setUseWideViewPort(true);

            getWebView().setWebViewClient(new LocalFileViewClient());

            Configuration configuartion = getResources().getConfiguration();
            float scaleFactor = configuartion.fontScale;
            // Any font scale above 1 gets the same fixed 130% text zoom, so 1.15 and 1.3 both give
            // 130.
            if (scaleFactor > 1) {
                getWebView().getSettings().setTextZoom(130);
            } else {
                getWebView().getSettings().setTextZoom(100);
            }


            ConnectionUtil connectionUtil = new ConnectionUtil();
            // mDeviceConfiguration is already set, because onCreate runs before onCreateView.
            mInternalJSI = new InternalJavaScriptInterface(this.getActivity(), connectionUtil,
                    mDeviceConfiguration);
            // Page scripts reach this object under the name "internaljsi", so the name must match
            // what the pages call.
            getWebView().addJavascriptInterface(mInternalJSI, "internaljsi");

            getWebView().loadUrl(mFileToOpen);
            // The WebView has no parent yet because the view from super.onCreateView was
            // discarded.
            content.addView(getWebView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the instance was built through createInstance.
        mDeviceConfiguration = (DeviceConfiguration) getArguments()
                .getSerializable(sKEY_DEVICE_CONFIGURATION);
        mFileToOpen = getArguments().getString(sKEY_LOCAL_FILE_URL);
    }

    @Override
    public void onStart() {

        super.onStart();
        ContactUsUtil contactUsUtil = new ContactUsUtil();
        // Refreshed on every start so the contact-us path is current when the fragment becomes
        // visible.
        mContactUsUpdatePath = contactUsUtil.loadContactUsPage(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    class LocalFileViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return url == null ? false :
                    isContactUsClick(url) ? handleContactUsClick(url) : handleOtherClick(url);

        }
        private boolean isContactUsClick(String url) {

            return url.startsWith("file:///");
        }

        private boolean handleContactUsClick(String url) {
            GaGtmUtils.pushAppView(getActivity(), "Contact us page");
            if (getWebView() != null) {

                Locale l = getResources().getConfiguration().locale;

                // Adds the locale's country as a URL fragment, the same way openContactUs does.
                getWebView().loadUrl(url + "#" + l.getCountry());

            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The Handler binds to the thread calling onPageFinished, so the delayed scroll runs
            // there. After 200 ms the page scrolls 100 pixels up from its current position.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getWebView() != null) {
                        getWebView().scrollTo(0, getWebView().getScrollY() - 100);
                    }
                }
            }, 200);

            super.onPageFinished(view, url);
        }

        private boolean handleOtherClick(String url) {

            if (isTelephoneNumberClick(url)) {
                GaGtmUtils.pushEvent(getActivity(),
                        "offline_action",
                        "support_call",
                        url, null);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            // The target app is started in its own fresh task, cleared of any earlier activities.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), getActivity().getString(
                        R.string.toast_error_launching_app), Toast.LENGTH_LONG).show();
            }
            // Always true, so the WebView never loads these URLs itself, even when no app can open
            // them and only a toast is shown.
            return true;
        }

        private boolean isTelephoneNumberClick(String url) {

            // Lower-casing with a fixed locale makes "TEL:" match too and avoids locale-specific
            // case rules.
            return url != null && url.toLowerCase(Locale.ENGLISH).startsWith(TEL_PREFIX);
        }
    }
}
