/*
 * Runs a help viewer that shows web pages and falls back to local pages when offline. Startup
 * waits for a tag-manager container load to finish or time out. Then it either shows a consent
 * dialog, gated by a resource flag and a stored preference, or continues directly. Setup builds
 * helpers from the application's object factory, reads URLs from resources and loads the backend
 * configuration asynchronously. The configuration's start URL feeds an online fragment that is
 * added hidden and shown once its start page loads. A connectivity receiver and one-second timers
 * switch between splash, online and offline fragments, reading shared status fields and a
 * visibility flag cleared in onPause. A horizontal progress bar combines startup milestones with
 * web view progress.
 */
package com.velnenor.helpapp7;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.helpapp7.configuration.backend.BackendConfiguration;
import com.velnenor.helpapp7.configuration.backend.BackendConfigurationLoaderListener;
import com.velnenor.helpapp7.configuration.backend.BackendConfigurationLoaderTask;
import com.velnenor.helpapp7.configuration.contactus.ContactUsUpdateListener;
import com.velnenor.helpapp7.configuration.contactus.ContactUsUpdateTask;
import com.velnenor.helpapp7.configuration.device.DeviceConfiguration;
import com.velnenor.helpapp7.configuration.device.DeviceConfigurationDao;
import com.velnenor.helpapp7.exception.BackendConfigurationLoaderException;
import com.velnenor.helpapp7.exception.ContactUsUpdateException;
import com.velnenor.helpapp7.fragments.FragmentAlertDialog;
import com.velnenor.helpapp7.fragments.FragmentAlertDialogListener;
import com.velnenor.helpapp7.fragments.FragmentBase;
import com.velnenor.helpapp7.fragments.FragmentLocalFile;
import com.velnenor.helpapp7.onlinewebview.OnlineWebViewHandlerListener;
import com.velnenor.helpapp7.utils.ConnectionUtil;
import com.velnenor.helpapp7.utils.ContactUsUtil;
import com.velnenor.helpapp7.utils.FileTypeUtil;
import com.velnenor.helpapp7.utils.HelpUtil;
import com.velnenor.helpapp7.utils.analytics.GaGtmExceptionParser;
import com.velnenor.helpapp7.utils.analytics.GaGtmUtils;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * The main activity class for the help application.
 */
public class MainActivity extends Activity implements BackendConfigurationLoaderListener,
        ContactUsUpdateListener, OnlineWebViewHandlerListener, FragmentAlertDialogListener {

    /**
     * Name of the private SharedPreferences file opened in onCreate; the MIIT skip flag is stored
     * in it.
     */
    private static final String sKEY_PREFERENCES_HELPAPP7 = "com.velnenor.helpapp7";

    /**
     * Preference key set to true when the user ticks the skip box and presses OK; while it is
     * true, the container callback goes straight to startApplication.
     */
    private static final String sKEY_PREFERENCES_HELPAPP7_MIIT_DIALOG =
            "com.velnenor.helpapp7.miit_dialog";

    /**
     * Used only as a Bundle key: onSaveInstanceState writes mIsHelpURL under it, and onStartImpl
     * and onRestart read it back.
     */
    private static final String sKEY_PREFERENCES_HELPAPP7_IS_HELPURL =
            "com.velnenor.helpapp7.is_help_url";

    /** The tag for online webview fragments. */
    private static final String sTAG_FRAGMENT_ONLINE = "ONLINE";

    /** The tag for splash webview fragment. */
    private static final String sTAG_FRAGMENT_SPLASH = "SPLASH";

    /** The tag for the offline webview fragment. */
    private static final String sTAG_FRAGMENT_OFFLINE = "OFFLINE";

    /** The tag for the in app dialog that is shown if there is no pdf viewer installed. */
    private static final String sTAG_FRAGMENT_NO_PDF_VIEWER = "NO_PDF_VIEWER";

    /** The tag for the in app dialog that is shown if there is no SD card found. */
    private static final String sTAG_FRAGMENT_NO_SD_CARD = "NO_SD_CARD";

    /** Preference key for saved url. */
    private static final String sKEY_PREFERENCES_HELPAPP7_CURRENT_URL = "com.velnenor.helpapp7.current_url";

    /** The tag for log output. */
    private static final String TAG = "HELPAPP: " + MainActivity.class.getName();

    /** Shorter string for debug log output. */
    private static final String HA7 = "HA7";

    /**
     * Container id passed to TagManager together with R.raw.container, which is the bundled
     * default container.
     */
    private static final String CONTAINER_ID = "GTM-XXXXXX";

    /**
     * How long to wait for the open container request to finish, in milliseconds.
     */
    private static final long MY_WANTED_TIMEOUT_MILLISECONDS = 2000;

    /**
     * Serves as both the total time and the tick interval of the timer in addDelayForOffline.
     * onTick is empty, so only onFinish acts, one second after each call.
     */
    private static final int iSHOW_SPLASH_SCREEN_IN_MILIS = 1000;

    /**
     * Delay before the horizontal progress bar is hidden and reset, so that a full bar is still
     * visible briefly.
     */
    private static final int iHIDE_PROGRESSBAR_IN_MILIS = 1000;

    /**
     * Every verbose Log.v call in this class is guarded by this flag.
     */
    private boolean mDebugOutput = false; // flag, if true extra log output will be shown.

    /**
     * Built from R.string.default_url. It becomes mCurrentURL in loadUrls, and again when the
     * backend configuration fails while the network is up.
     */
    private URL mFallBackURL = null;

    /**
     * Page to open or restore. It holds the fallback first, then the backend start URL, then each
     * page started in the web view via handleOnPageStart. It is saved across recreation.
     * startApplication treats null as "first-time setup has not run yet".
     */
    private URL mCurrentURL = null;

    /**
     * config_url with the device request parameters appended; reloadFragments starts a
     * configuration load only while this is non-null.
     */
    private URI mConfigURL = null;

    /**
     * Built from the launch intent's data. When non-null it takes precedence over mCurrentURL in
     * initOnlineFragment; it stays null if building it throws.
     */
    private URL mHelpURL = null;

    /**
     * Address handed to ContactUsUpdateTask when the contact-us page must be refreshed.
     */
    private URI mContactUsURI = null;

    /**
     * Read once in onStartAppImpl and passed to the configuration loader and to every online and
     * offline fragment created here.
     */
    private DeviceConfiguration mDeviceConfiguration;

    /**
     * Set by both loader callbacks, including on failure to whatever the loader supplied.
     * startContactUsUpdate, contactUsUpdated and fragment creation read it.
     */
    private BackendConfiguration mBackendConfiguration;

    /**
     * Kept so that onDestroy can cancel a configuration load that is still running.
     */
    private BackendConfigurationLoaderTask mBackendConfigurationLoaderTask = null;

    /**
     * Kept so that onDestroy can cancel a contact-us download that is still running.
     */
    private ContactUsUpdateTask mContactUsUpdateTask = null;

    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the activity is
     * resumed. On a connectivity change it first lets reloadFragments load or rebuild online
     * content. It then switches to the offline page if the network is gone while the online
     * fragment is visible.
     */
    private BroadcastReceiver mNetworkStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDebugOutput) {
                Log.v(HA7, "registerNetworkStateChangedReceiver: intent = " + intent.getAction());
            }

            // The filter registers only this action, so other broadcasts are not expected here.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                reloadFragments();
                checkNetworkStatus(null);
            }
        }
    };

    /**
     * Last fragment passed to showFragment. onBackPressed offers the back key to it first when it
     * is a FragmentBase.
     */
    private Fragment mCurrentFragment = null;

    /**
     * Online web fragment. preloadOnlineFragment creates it hidden and startPageLoaded shows it;
     * after recreation it is recovered by tag in onCreate.
     */
    private Fragment mFragmentOnline = null;

    /**
     * Created only for launches without a help URL; showFragment replaces it once another fragment
     * is shown.
     */
    private Fragment mFragmentSplash;

    /**
     * Local offline page; openContactUs casts it to FragmentLocalFile.
     */
    private Fragment mFragmentOffline = null;

    /**
     * Created by the object factory in onStartAppImpl; fileDownloadStarted enqueues file downloads
     * here.
     */
    private DownloadManager mDownloadManager = null;

    /**
     * Null until onStartAppImpl runs. This is why timers, the receiver and the progress callback
     * check it for null before asking about the network.
     */
    private ConnectionUtil mConnectionUtil;

    /**
     * Created in onStartAppImpl; decides whether the stored contact-us page needs refreshing and
     * saves new content.
     */
    private ContactUsUtil mContactUsUtil;

    /**
     * Spinner shown only for help-URL launches and hidden by the offline timer when there is no
     * network.
     */
    private ProgressBar mProgressbarHelp;

    /**
     * Startup and page-load progress bar, reset to 0 in onStartAppImpl and after each automatic
     * hide.
     */
    private ProgressBar mProgressbarHorizontal;

    /**
     * Set true by startApplication. It gates onStartImpl in onStart, the fragment back handling
     * and the cleanup in onDestroy. While it is false, onResume may show the dialog again.
     */
    private boolean mPassedMIITDialogs = false;

    /**
     * Set by onStartImpl and cleared in onPause, so each resume cycle runs onStartImpl at most
     * once from onStart. It also makes onRestoreInstanceState ignore bundles that arrive later.
     */
    private boolean mRanOnStartImpl = false;

    /**
     * True when the activity was launched with intent data. It suppresses the splash screen and
     * the startup progress milestones, and makes the offline timer undim the window.
     */
    private boolean mIsHelpURL = false;

    private SharedPreferences mPreferences = null;

    /**
     * Set true by startApplication, onResume and onStartImpl, and false in onPause. Nearly every
     * fragment change checks it, so no transaction is started while the activity is paused.
     */
    private boolean mActivityVisible = true;

    /**
     * Tracks registration of the receiver so that onPause and onResume unregister and register it
     * exactly once per cycle.
     */
    private boolean mIsReceiverRegistered = false;

    /**
     * Bundle from onCreate or onRestoreInstanceState. onStartImpl consumes it and sets it to null;
     * onRestart reads it without clearing it.
     */
    private Bundle mSavedInstanceState = null;

    /**
     * Kept so that onResume can show the dialog again when startup has not passed it and it is no
     * longer showing.
     */
    private AlertDialog mMIITAlertDialog = null;

    //Code to resolve any Google API connection issues
    private static final int RC_SIGN_IN = 0;
    /**
     * Stops onConnectionFailed from launching a second resolution while one is pending; it is
     * cleared only when sending the intent fails.
     */
    private boolean mIntentInProgress;

    /**
     * loadConfigurations sets LOADING and the two loader callbacks set OK or FAILED.
     * reloadFragments and the offline timer choose their action from this value.
     */
    private enum CONFIG_LOADSTATUS {
        /**Initialization value of this enum*/
        IDLE,
        /**For when process starts for extracting startUrl from configURL*/
        LOADING,
        /**For when extracting startUrl from configURL fails and fallback URLloaded instead*/
        FAILED,
        /**For when configURL is correctly processed loaded startUrl is loaded correctly*/
        OK
    }

    /**
     * handleOnPageFinished sets OK and pageLoadingFailed sets FAILED. A FAILED page lets
     * reloadFragments and the offline timer retry once the network is back.
     */
    private enum PAGE_LOADSTATUS {
        /**Initialization value of this enum*/
        IDLE,
        LOADING,
        /**For when loading a page failed*/
        FAILED,
        /**For when a page finished loading while the online fragment is visible*/
        OK
    }
    
    private CONFIG_LOADSTATUS mConfigLoadStatus = CONFIG_LOADSTATUS.IDLE;

    private PAGE_LOADSTATUS mPageLoadStatus = PAGE_LOADSTATUS.IDLE;

    /**
     * Set true after a successful load and false after a failure. While it is false on a non-help
     * launch, the milestones 10, 25 and 50 are pushed to the progress bar.
     */
    private boolean mIsConfigFetched = false;
    
    /**
     * Set by startPageLoaded. Before it is set, web view progress is mapped into the upper half of
     * the bar.
     */
    private boolean mIsStartPageLoaded = false;

    /**
     * Only sets up the layout, window styling, preferences and help-URL flag, then starts the
     * container load. The rest of startup waits for that callback, so the first onStart and
     * onResume run with mPassedMIITDialogs still false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (mDebugOutput) {
            Log.v(HA7, "onCreate: mPassedMIITDialogs = " + mPassedMIITDialogs
                    + ", mConfigLoadStatus = " + mConfigLoadStatus);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_activity);              // getting the view layout
        // Kept for onStartImpl, which runs only once startup has passed the dialog, well after
        // this call.
        mSavedInstanceState = savedInstanceState;
        // A recreated activity, after a rotation for instance, gets the retained online fragment back.
        mFragmentOnline = getFragmentManager().findFragmentByTag(sTAG_FRAGMENT_ONLINE);
        View view = findViewById(android.R.id.content);
        SystemUiVisibilityWrapper.newInstance(view)
                .setLightBackground(true)
                .setRoundedCorners(true)
                .apply();                                           // apply the parameters
        // Mode private keeps the stored MIIT choice to this app.
        mPreferences = getSharedPreferences(sKEY_PREFERENCES_HELPAPP7, Context.MODE_PRIVATE);

        // Any data URI counts as a help link. It suppresses the splash screen, and onStartAppImpl
        // dims the window behind a spinner instead.
        if (getIntent().getData() != null) {
            mIsHelpURL = true; // note that we got a startup with help URL
        }

        loadGtmContainer();
    }

    /**
     * Load the Google Tag Manager container.
     */
    private void loadGtmContainer() {
        // The result callback below is the only path into startApplication or the dialog, so
        // startup proceeds even when the container fails or times out.
        TagManager tagManager = TagManager.getInstance(this);
        tagManager.setVerboseLoggingEnabled(true);
        PendingResult<ContainerHolder> pending =
                tagManager.loadContainerPreferNonDefault(
                        CONTAINER_ID, R.raw.container);

        // The onResult method will be called as soon as one of the following happens:
        //     1. a saved container is loaded
        //     2. if there is no saved container, a network container is loaded
        //     3. the MY_WANTED_TIMEOUT_MILLISECONDS expires
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                Log.d(TAG, "onResult:");
                // Startup is driven from this callback. When the status is not a success, the
                // container is not used, but the MIIT dialog or startApplication still runs.
                if (!containerHolder.getStatus().isSuccess()) {
                    Log.e(TAG, "failure loading container");
                } else {
                    Container container = containerHolder.getContainer();
                    if (container != null) {
                        Log.d(TAG, "container is default = " + container.isDefault());
                    }
                    // The holder is handed to GaGtmUtils before defaults are pushed, so that the
                    // analytics helpers can use this container.
                    GaGtmUtils.setContainerHolder(containerHolder);
                    GaGtmUtils.pushInitDefaultsToDataLayer(getApplicationContext());
                    GaGtmUtils.setContainerDefaults(MainActivity.this.getApplicationContext());
                    GaGtmExceptionParser.enableExceptionParsing(getApplicationContext());
                }
                // Example: the resource flag is true and the stored flag is false, so the dialog
                // is shown. If either the resource flag is false or the user chose to skip it,
                // startApplication runs immediately.
                boolean miitDialogShown =
                        mPreferences.getBoolean(sKEY_PREFERENCES_HELPAPP7_MIIT_DIALOG, false);
                boolean showMiitDialog = getResources().getBoolean(R.bool.show_chinese_miit_dialog);
                if (mDebugOutput) {
                    Log.v(HA7, "onCreate: miitDialogShown = " + miitDialogShown
                            + ", showMiitDialog = " + showMiitDialog);
                }
                if (showMiitDialog && !miitDialogShown) {
                    showMIITInvokeDialog();
                } else {
                    startApplication();
                }
            }
        }, MY_WANTED_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    /**
     * Called from the container callback or from the dialog's OK button. One-time setup runs only
     * while mCurrentURL is null; a later call, for example after the dialog is shown again from
     * onResume, finds the URL set by loadUrls and skips setup. onStartImpl then applies any saved
     * state.
     */
    private void startApplication() {
        if (mDebugOutput) {
            Log.v(HA7, "startApplication");
        }
        mActivityVisible = true;
        // Must be set before onStartImpl, which reads it, and before lifecycle methods that check
        // it run again.
        mPassedMIITDialogs = true;
        
        if (mCurrentURL == null) {
            onStartAppImpl();
        }
        onStartImpl();
    }
    
    /**
     * Builds helpers from the factory, prepares either the help spinner or the splash screen, and
     * reads the device configuration. It then loads URLs and calls reloadFragments. With the
     * status still IDLE, that call starts the configuration load when the network is available.
     * Finally it arms the offline timer and pushes the first progress milestone.
     */
    private void onStartAppImpl() {
        if (mDebugOutput) {
            Log.v(HA7, "onStartAppImpl");
        }
        GaGtmUtils.readAndSetGaEnabled(this);
        mConnectionUtil = getObjectFactory().createConnectionUtil();
        mContactUsUtil = getObjectFactory().createContactUsUtil();
        mDownloadManager = getObjectFactory().createDownloadManager(this);
        Intent intent = getIntent();
        Uri data = intent.getData();

        GaGtmUtils.pushInitDefaultsToDataLayer(getApplicationContext());

        mProgressbarHelp = (ProgressBar) findViewById(R.id.progressbarHelp);
        mProgressbarHorizontal = (ProgressBar) findViewById(R.id.progressbarHorizontal);
        // Reset to 0 so that the Math.max in onProgressChanged starts from the bottom.
        mProgressbarHorizontal.setProgress(0);

        if (data != null) {
            mProgressbarHelp.setVisibility(View.VISIBLE);
            // The dim amount only takes effect together with FLAG_DIM_BEHIND, so both are set.
            getWindow().getAttributes().dimAmount = 0.75f;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // Any exception leaves mHelpURL null after being reported; initOnlineFragment then
            // opens mCurrentURL instead of the help page.
            try {
                mHelpURL = HelpUtil.constructHelpUrlFromUri(this, data);
            } catch (Exception e) {
                GaGtmUtils.pushException(getApplicationContext(), e.getMessage());
                mHelpURL = null;
            }
        } else {
            showSplashFragment();
        }

        // The device configuration must exist before loadUrls, which appends its request parameter
        // string to the config URL.
        DeviceConfigurationDao deviceConfigurationDao = getObjectFactory().createDeviceConfigurationDao();
        mDeviceConfiguration = deviceConfigurationDao.getDeviceConfiguration(this);

        if(mCurrentURL == null) {
            loadUrls();
            reloadFragments();
        }

        // First milestone: the bar shows 10 on a normal launch before any configuration is
        // fetched.
        addDelayForOffline();
        if (!mIsHelpURL && !mIsConfigFetched) {
            onProgressChanged(null, 10);
        }
    }

    /**
     * Builds a non-cancelable dialog whose Exit button finishes the activity. Its OK button
     * optionally stores the skip flag and continues startup. A new dialog replaces the stored
     * reference on each call, and the method returns false in every case.
     */
    private boolean showMIITInvokeDialog() {
        if (mDebugOutput) {
            Log.v(HA7, "showMIITInvokeDialog");
        }
        mMIITAlertDialog = new AlertDialog.Builder(this).create();
        final LayoutInflater layoutInflater = LayoutInflater.from(this);
        View miitLayout = layoutInflater.inflate(R.layout.miit_dialog, null);

        final CheckBox dontShowAgain = (CheckBox) miitLayout.findViewById(R.id.skip);

        mMIITAlertDialog.setView(miitLayout);
        mMIITAlertDialog.setTitle(getString(R.string.miit_dialog_title));
        mMIITAlertDialog.setMessage(getString(R.string.miit_dialog_message));

        mMIITAlertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.miit_dialog_button_exit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        mMIITAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.miit_dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // commit writes synchronously, so the choice is stored before startup
                        // continues.
                        if (dontShowAgain.isChecked()) {
                            SharedPreferences.Editor editor = mPreferences.edit();
                            editor.putBoolean(sKEY_PREFERENCES_HELPAPP7_MIIT_DIALOG, true);
                            editor.commit();
                        }
                        startApplication();
                    }
                });
        // Not cancelable, so back or an outside touch cannot bypass the choice.
        mMIITAlertDialog.setCancelable(false);
        mMIITAlertDialog.show();
        return false;
    }

    /** Loads urls used by the application. */
    private void loadUrls() {
        if (mDebugOutput) {
            Log.v(HA7, "loadUrls");
        }
        // Fields are assigned in order, so a parse failure leaves the earlier ones set.
        // mCurrentURL is assigned last and is therefore changed only when all three addresses
        // parse; a failure is reported as fatal.
        try {
            mFallBackURL = new URL(getString(R.string.default_url));
            // The parameter string is appended directly to the resource string, so it must already
            // carry its own separator.
            mConfigURL = new URI(getString(R.string.config_url) + mDeviceConfiguration.getRequestParamString());
            mContactUsURI = new URI(getString(R.string.contacts_url));
            mCurrentURL = mFallBackURL;
        } catch (MalformedURLException e) {
            trackFatalException(new BackendConfigurationLoaderException("Error when reading configuration urls due to MalformedURLException."));
        } catch (URISyntaxException e) {
            trackFatalException(new BackendConfigurationLoaderException("Error when reading configuration urls due to URISyntaxException."));
        }
    }

    /**
     * Clears the visibility flag so that pending timers and callbacks skip fragment transactions.
     * It clears mRanOnStartImpl so that the next onStart runs onStartImpl again. It also
     * unregisters the receiver; an IllegalArgumentException from an unregistered receiver is
     * caught and only logged.
     */
    @Override
    protected void onPause() {
        if (mDebugOutput) {
            Log.v(HA7, "onPause: mRanOnStartImpl = " + mRanOnStartImpl
                    + ", mActivityVisible = " + mActivityVisible);
        }
        super.onPause();
        mRanOnStartImpl = false;
        mActivityVisible = false;
        if (mIsReceiverRegistered) {
            try {
                unregisterReceiver(mNetworkStateChangedReceiver);
            } catch (IllegalArgumentException exc) {
                if (mDebugOutput) {
                    Log.e(HA7, "error: ", exc);
                }
            }
            mIsReceiverRegistered = false;
        }
    }

    /**
     * Shows the dialog again if startup is still waiting on it and it was dismissed without
     * passing. It then registers the receiver, arms the offline timer and pushes the 25 milestone
     * on a normal launch.
     */
    @Override
    protected void onResume() {
        if (mDebugOutput) {
            Log.v(HA7, "onResume: mActivityVisible = " + mActivityVisible);
        }
        super.onResume();
        mActivityVisible = true;
        if (!mPassedMIITDialogs && mMIITAlertDialog != null
                && !mMIITAlertDialog.isShowing() && mActivityVisible) {
            showMIITInvokeDialog();
        }

        if (!mIsReceiverRegistered) {
            registerNetworkStateChangedReceiver();
            mIsReceiverRegistered = true;
        }

        addDelayForOffline();
        if (!mIsHelpURL && !mIsConfigFetched) {
            onProgressChanged(null, 25);
        }
    }

    /**
     * One second after each call, the timer shows the offline page if helpers exist, the network
     * is down and the activity is visible. For help launches it also hides the spinner, removes
     * the dim and lets touches outside reach windows behind. With the network up and a failed
     * config or page load, it retries through reloadFragments; otherwise it does nothing. Each
     * call starts an independent timer.
     */
    private void addDelayForOffline() {
        new CountDownTimer(iSHOW_SPLASH_SCREEN_IN_MILIS, iSHOW_SPLASH_SCREEN_IN_MILIS) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (mConnectionUtil != null && !mConnectionUtil.isNetworkAvailable(MainActivity.this)
                        && mActivityVisible) {
                    if (mIsHelpURL) {
                        mProgressbarHelp.setVisibility(View.INVISIBLE);
                        getWindow().getAttributes().dimAmount = 0f;
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    }
                    showOfflineFragment();
                } else if (mConnectionUtil != null && mConnectionUtil.isNetworkAvailable(MainActivity.this)
                        && mActivityVisible && (mConfigLoadStatus == CONFIG_LOADSTATUS.FAILED
                        || mPageLoadStatus == PAGE_LOADSTATUS.FAILED)) {
                    reloadFragments();

                }
            }
        }.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mDebugOutput) {
            Log.v(HA7, "onSaveInstanceState");
        }

        // URL is Serializable, so the current page survives recreation. It is read back once, in
        // onStartImpl or onRestart.
        if (outState != null) {
            outState.putBoolean(sKEY_PREFERENCES_HELPAPP7_IS_HELPURL, mIsHelpURL);
            outState.putSerializable(sKEY_PREFERENCES_HELPAPP7_CURRENT_URL, mCurrentURL);
        }

        // Called after the custom keys are written so that they are saved with the framework's own
        // state.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (mDebugOutput) {
            Log.v(HA7, "onRestoreInstanceState");
        }
        // A null bundle keeps the one from onCreate, and one onStartImpl has read is not read again.
        if (savedInstanceState != null && !mRanOnStartImpl) {
            mSavedInstanceState = savedInstanceState;
        }
        // The framework restores view and fragment state regardless of whether the bundle was
        // kept.
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Applies any saved URL and help flag once, marks the activity visible and records that it ran
     * for this start cycle.
     */
    private void onStartImpl() {
        if (mDebugOutput) {
            Log.v(HA7, "onStartImpl: mPassedMIITDialogs = " + mPassedMIITDialogs
                    + ", mActivityVisible = " + mActivityVisible + ", mRanOnStartImpl = " + mRanOnStartImpl);
        }
        // The restored URL and help-URL flag overwrite the values set during startup, once, so
        // that later starts keep the pages visited since.
        if (mSavedInstanceState != null) {
            mCurrentURL = (URL) mSavedInstanceState.getSerializable(
                    sKEY_PREFERENCES_HELPAPP7_CURRENT_URL);
            mIsHelpURL = mSavedInstanceState.getBoolean(sKEY_PREFERENCES_HELPAPP7_IS_HELPURL);
            mSavedInstanceState = null;
        }

        // Set here too because onStartImpl may run from onStart before onResume.
        mActivityVisible = true;
        mRanOnStartImpl = true;
        
        if(mPassedMIITDialogs && mNetworkStateChangedReceiver == null) {
            registerNetworkStateChangedReceiver();
        }
    }

    /**
     * Runs onStartImpl before super.onStart once startup has passed the dialog. Before that,
     * startApplication calls it instead.
     */
    @Override
    protected void onStart() {
        if (mDebugOutput) {
            Log.v(HA7, "onStart: mRanOnStartImpl = " + mRanOnStartImpl
                    + ", mPassedMIITDialogs = " + mPassedMIITDialogs);
        }
        if (!mRanOnStartImpl && mPassedMIITDialogs) {
            onStartImpl();
        }
        super.onStart();
    }

    /**
     * A bundle still present here means onStartImpl has not consumed it yet.
     */
    @Override
    protected void onRestart() {
        if (mDebugOutput) {
            Log.v(HA7, "onRestart: mRanOnStartImpl = " + mRanOnStartImpl
                    + ", mPassedMIITDialogs = " + mPassedMIITDialogs);
        }

        // Restores the URL and help-URL flag when returning from a stopped state before
        // onStartImpl has read them, then rechecks the network after one second.
        if (mSavedInstanceState != null) {
            mCurrentURL = (URL) mSavedInstanceState.getSerializable(sKEY_PREFERENCES_HELPAPP7_CURRENT_URL);
            mIsHelpURL = mSavedInstanceState.getBoolean(sKEY_PREFERENCES_HELPAPP7_IS_HELPURL);
        }

        // Re-checks the network one second after returning from the stopped state.
        addDelayForOffline();
        super.onRestart();
    }

    /**
     * Forwards the level to the online fragment before the framework handles it; onDestroy and
     * onConfigurationChanged call this with TRIM_MEMORY_COMPLETE.
     */
    @Override
    public void onTrimMemory(int level) {
        if (mDebugOutput) {
            Log.v(HA7, "onTrimMemory");
        }

        if (mFragmentOnline != null) {
            mFragmentOnline.onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }

    @Override
    protected void onStop() {
        if (mDebugOutput) {
            Log.v(HA7, "onStop");
        }

        super.onStop();
    }

    /**
     * Cleanup runs only once startup has passed the dialog, since the tasks and fragments exist
     * only after that. cancel(true) is requested on both tasks if they were created.
     */
    @Override
    public void onDestroy() {
        if (mDebugOutput) {
            Log.v(HA7, "onDestroy");
        }

        if (mPassedMIITDialogs) {
            onTrimMemory(TRIM_MEMORY_COMPLETE);
            if (mBackendConfigurationLoaderTask != null) {
                mBackendConfigurationLoaderTask.cancel(true);
            }
            if (mContactUsUpdateTask != null) {
                mContactUsUpdateTask.cancel(true);
            }
        }
        
        super.onDestroy();
    }

    /**
     * Every configuration change handled by the activity itself first trims the online fragment
     * with the strongest level.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mDebugOutput) {
            Log.v(HA7, "onConfigurationChanged");
        }
        onTrimMemory(TRIM_MEMORY_COMPLETE);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The current fragment gets the back key first, for example to move back in its own history.
     * The default behaviour runs when goBack returns false, when no FragmentBase is current, or
     * while the dialog stage has not been passed.
     */
    @Override
    public void onBackPressed() {
        if (mDebugOutput) {
            Log.v(HA7, "onBackPressed: mPassedMIITDialogs = " + mPassedMIITDialogs);
        }

        boolean backHandled = false;
        if (mPassedMIITDialogs) {
            if (mCurrentFragment != null && mCurrentFragment instanceof FragmentBase) {
                backHandled = ((FragmentBase) mCurrentFragment).goBack();
            }
        }
        
        if (!backHandled) {
            super.onBackPressed();
        }
    }

    /**
     * Helper method to get the current object factory.
     *
     * @return The object factory.
     */
    private ObjectFactory getObjectFactory() {
        if (mDebugOutput) {
            Log.v(HA7, "getObjectFactory");
        }
        // The Application class must implement ObjectFactory, otherwise this cast throws
        // ClassCastException. Every helper, task and fragment in this class is created through it.
        return (ObjectFactory) getApplication();
    }
    
    /**
     * Acts only with the network up and the activity visible, choosing at most one of three
     * actions in order. With the config OK, a URL set and the page IDLE or FAILED, it opens
     * online. With the config IDLE, or FAILED with no online fragment, and a config URL, it loads
     * the configuration. With the offline page visible and an online fragment present, it rebuilds
     * that fragment hidden at mCurrentURL.
     */
    private void reloadFragments() {
        if (mDebugOutput) {
            Log.v(HA7, "reloadFragments");
        }
        if (mConnectionUtil != null && mConnectionUtil.isNetworkAvailable(this)
                && mActivityVisible) {
            if (mDebugOutput) {
                Log.v(HA7, "reloadFragments: mConnectionUtil.isNetworkAvailable(this) = "
                        + mConnectionUtil.isNetworkAvailable(this));
            }
            if (mDebugOutput) {
                Log.v(HA7, "reloadFragments: mConfigLoadStatus = " + mConfigLoadStatus);
            }
            // Since && binds tighter than ||, this reads as: config OK and URL non-null and page
            // IDLE or FAILED.
            if (mConfigLoadStatus == CONFIG_LOADSTATUS.OK && (mPageLoadStatus == PAGE_LOADSTATUS.IDLE &&
                    mCurrentURL != null || mPageLoadStatus == PAGE_LOADSTATUS.FAILED && mCurrentURL != null)) {
                if (mDebugOutput) {
                    Log.v(HA7, "reloadFragments: mCurrentURL = " + mCurrentURL.toString());
                }
                initOnlineFragment();
            } else if ((mConfigLoadStatus == CONFIG_LOADSTATUS.IDLE || mConfigLoadStatus == CONFIG_LOADSTATUS.FAILED
                    && mFragmentOnline == null) && mConfigURL != null) {
                // A configuration that failed with no online page to fall back on is loaded again.
                loadConfigurations();
            } else if (isFragmentActive(sTAG_FRAGMENT_OFFLINE) && mFragmentOnline != null) {
                preloadOnlineFragment(mCurrentURL);
            }
        }
    }

    /**
     * Fed by web fragments, with a non-null view, and by startup milestones, with a null view. It
     * always runs on the UI thread. Before the start page loads, web progress p is mapped to 50 +
     * p/2. For example, 40 becomes 70 and 100 becomes 100, continuing from the 50 milestone.
     */
    @Override
    public void onProgressChanged(final WebView view, final int newProgress) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressbarHorizontal != null) {
                    // Without a network the value is still updated, but the bar is not made
                    // visible.
                    if (mConnectionUtil != null && mConnectionUtil.isNetworkAvailable(MainActivity.this)) {
                        mProgressbarHorizontal.setVisibility(View.VISIBLE);
                    }
                    int progress = newProgress;
                    if (!mIsStartPageLoaded && view != null) {
                        progress = (int)(newProgress * 0.5f) + 50;
                    }
                    // Non-zero values never move the bar backwards; for example, 30 after 70
                    // leaves 70. A zero is applied as is.
                    if (progress != 0) {
                        progress = Math.max(progress, mProgressbarHorizontal.getProgress());
                    }
                    mProgressbarHorizontal.setProgress(progress);
                    // Reaching the bar's maximum schedules a hide one second later.
                    if (mProgressbarHorizontal.getMax() == progress) {
                        // Add small delay so that the progress realy is visible in the ui before hiding it
                        new CountDownTimer(iHIDE_PROGRESSBAR_IN_MILIS, iHIDE_PROGRESSBAR_IN_MILIS) {
                            public void onTick(long millisUntilFinished) {}
                            public void onFinish() {
                                // The check avoids resetting a bar that is already hidden, for
                                // example after an earlier timer fired.
                                if (mProgressbarHorizontal.getVisibility() != View.INVISIBLE) {
                                    mProgressbarHorizontal.setVisibility(View.INVISIBLE);
                                    mProgressbarHorizontal.setProgress(0);
                                }
                            }
                        }.start();
                    } else if (mIsStartPageLoaded && mConfigLoadStatus == CONFIG_LOADSTATUS.OK
                            || (mIsStartPageLoaded && mPageLoadStatus == PAGE_LOADSTATUS.OK)) {
                        new CountDownTimer(iHIDE_PROGRESSBAR_IN_MILIS, iHIDE_PROGRESSBAR_IN_MILIS) {
                            public void onTick(long millisUntilFinished) {}
                            public void onFinish() {
                                if (mProgressbarHorizontal.getVisibility() != View.INVISIBLE) {
                                    mProgressbarHorizontal.setVisibility(View.INVISIBLE);
                                    mProgressbarHorizontal.setProgress(0);
                                }
                            }
                        }.start();
                    }
                }
            }
        });
    }
    
    /**
     * Register network state change receiver to detect connectivity change
     */
    private void registerNetworkStateChangedReceiver() {
        if (mDebugOutput) {
            Log.v(HA7, "registerNetworkStateChangedReceiver mNetworkStateChangedReceiver");
        }
        // Only connectivity broadcasts are received; callers track registration through
        // mIsReceiverRegistered.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateChangedReceiver, filter);
    }

    /**
     * This method checks if the Fragment with the given tag is added and shown.
     *
     * @param tag The tag.
     * @return True if it is added and shown, otherwise False.
     */
    private boolean isFragmentActive(String tag) {
        // Fragment.isVisible is true only when the fragment is added, not hidden and has its view
        // attached, so a hidden preloaded fragment counts as inactive.
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment.isVisible()) {
            if (mDebugOutput) {
                Log.v(HA7, "isFragmentActive(" + tag + "): " + true);
            }
            return true;
        } else {
            if (mDebugOutput) {
                Log.v(HA7, "isFragmentActive(" + tag + "): " + false);
            }
            return false;
        }
    }

    /** Load configurations. */
    private void loadConfigurations() {
        if (mDebugOutput) {
            Log.v(HA7, "loadConfigurations");
        }
        // Setting LOADING first means reloadFragments, while the load runs, no longer matches its
        // load branch, so no second load starts. Results arrive through backEndConfigurationLoaded
        // or backEndConfigurationLoadFailed.
        mConfigLoadStatus = CONFIG_LOADSTATUS.LOADING;
        String backendHostName = getString(R.string.backend_url);
        mBackendConfigurationLoaderTask = getObjectFactory().createBackendConfigurationLoaderTask(
                this, mDeviceConfiguration, mConfigURL, backendHostName);
        mBackendConfigurationLoaderTask.execute();
    }

    /** Initiate the online fragment. */
    private void initOnlineFragment() {
        if (mDebugOutput) {
            Log.v(HA7, "initOnlineFragment");
        }
        // Nothing is created while the online fragment is already visible or the activity is
        // paused. The screen view is still pushed to analytics on every call.
        if (!isFragmentActive(sTAG_FRAGMENT_ONLINE) && mActivityVisible) {
            URL startUrl = mCurrentURL;

            if (mHelpURL != null) {
                startUrl = mHelpURL;
            }
            preloadOnlineFragment(startUrl);
        }

        GaGtmUtils.pushAppView(getApplicationContext(), "Online pages");
    }

    /**
     * With no online fragment, it adds one hidden at startUrl; startPageLoaded shows it later.
     * With one that exists but is not visible, it removes it and adds a new hidden one in a
     * separate transaction. A visible fragment is left alone. commitAllowingStateLoss lets the
     * commit happen after state is saved, at the cost of not restoring that change.
     */
    private void preloadOnlineFragment(URL startUrl) {
        if (mDebugOutput) {
            Log.v(HA7, "preloadOnlineFragment");
        }
        if (mDebugOutput) {
            Log.v(HA7, "preloadOnlineFragment: startUrl = " + startUrl);
        }
        if (mDebugOutput) {
            Log.v(HA7, "preloadOnlineFragment: mBackendConfiguration = " + mBackendConfiguration);
        }
        if (mDebugOutput) {
            Log.v(HA7, "preloadOnlineFragment: mDeviceConfiguration = " + mDeviceConfiguration);
        }
        if (mFragmentOnline == null && mActivityVisible) {
            if (mDebugOutput) {
                Log.v(HA7, "preloadOnlineFragment 1");
            }
            mFragmentOnline = getObjectFactory().createFragmentOnline(startUrl, mBackendConfiguration, mDeviceConfiguration);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransation = fragmentManager.beginTransaction();
            fragmentTransation.add(R.id.fragment_content, mFragmentOnline, sTAG_FRAGMENT_ONLINE);
            fragmentTransation.hide(mFragmentOnline);
            fragmentTransation.commitAllowingStateLoss();
        } else if (!isFragmentActive(sTAG_FRAGMENT_ONLINE) && mActivityVisible) {
            if (mDebugOutput) {
                Log.v(HA7, "preloadOnlineFragment 2");
            }
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // The removal is committed on its own before the replacement is added under the same
            // tag.
            fragmentTransaction.remove(mFragmentOnline);
            fragmentTransaction.commitAllowingStateLoss();

            mFragmentOnline = getObjectFactory().createFragmentOnline(startUrl, mBackendConfiguration, mDeviceConfiguration);
            FragmentTransaction fragmentTransation = fragmentManager.beginTransaction();
            fragmentTransation.add(R.id.fragment_content, mFragmentOnline, sTAG_FRAGMENT_ONLINE);
            fragmentTransation.hide(mFragmentOnline);
            fragmentTransation.commitAllowingStateLoss();
        }
    }

    /** Shows the offline fragment. */
    private void showOfflineFragment() {
        if (mDebugOutput) {
            Log.v(HA7, "showOfflineFragment");
        }
        // Hides the progress bar first. Nothing else happens when the offline page is already
        // visible; otherwise a new offline fragment is created and shown each time.
        if (mProgressbarHorizontal.isShown()) {
            mProgressbarHorizontal.setVisibility(View.INVISIBLE);
        }

        // The offline page is chosen by the layout direction of the current configuration.
        if (mFragmentOffline == null && mActivityVisible){
            String offlineHtmlFile;
            if (mDebugOutput) {
                Log.v(HA7, "showOfflineFragment 1");
            }
            // Layout direction is available only from API 17, so older devices always get the
            // left-to-right page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Configuration config = getResources().getConfiguration();
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    offlineHtmlFile = "file:///android_asset/offline_page_rtl.html";
                    mFragmentOffline = getObjectFactory().createFragmentOffline(mDeviceConfiguration, offlineHtmlFile);
                } else {
                    offlineHtmlFile = "file:///android_asset/offline_page_ltr.html";
                    mFragmentOffline = getObjectFactory().createFragmentOffline(mDeviceConfiguration, offlineHtmlFile);
                }
            } else {
                offlineHtmlFile = "file:///android_asset/offline_page_ltr.html";
                mFragmentOffline = getObjectFactory().createFragmentOffline(mDeviceConfiguration, offlineHtmlFile);
            }
            showFragment(mFragmentOffline, sTAG_FRAGMENT_OFFLINE);
        } else if (!isFragmentActive(sTAG_FRAGMENT_OFFLINE) && mActivityVisible) {
            if (mDebugOutput) {
                Log.v(HA7, "showOfflineFragment 2");
            }
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransation = fragmentManager.beginTransaction();
            fragmentTransation.remove(mFragmentOffline);
            fragmentTransation.commitAllowingStateLoss();

            String offlineHtmlFile;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Configuration config = getResources().getConfiguration();
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    offlineHtmlFile = "file:///android_asset/offline_page_rtl.html";
                    mFragmentOffline = getObjectFactory().createFragmentOffline(mDeviceConfiguration, offlineHtmlFile);
                } else {
                    offlineHtmlFile = "file:///android_asset/offline_page_ltr.html";
                    mFragmentOffline = getObjectFactory().createFragmentOffline(mDeviceConfiguration, offlineHtmlFile);
                }
            } else {
                offlineHtmlFile = "file:///android_asset/offline_page_ltr.html";
                mFragmentOffline = getObjectFactory().createFragmentOffline(mDeviceConfiguration, offlineHtmlFile);
            }
            showFragment(mFragmentOffline, sTAG_FRAGMENT_OFFLINE);
        }
    }


    /** Shows the Splash Screen fragment. */
    private void showSplashFragment() {
        if (mDebugOutput) {
            Log.v(HA7, "showSplashFragment");
        }
        // Never shown for help-URL launches. A splash fragment that exists but is not visible is
        // removed and replaced by a new one.
        if (mFragmentSplash == null && mActivityVisible && !mIsHelpURL) {
            mFragmentSplash = getObjectFactory().createFragmentSplash();
            showFragment(mFragmentSplash, sTAG_FRAGMENT_SPLASH);
        } else if (!isFragmentActive(sTAG_FRAGMENT_SPLASH) && mActivityVisible && !mIsHelpURL) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransation = fragmentManager.beginTransaction();
            fragmentTransation.remove(mFragmentSplash);
            fragmentTransation.commitAllowingStateLoss();
            mFragmentSplash = getObjectFactory().createFragmentSplash();
            showFragment(mFragmentSplash, sTAG_FRAGMENT_SPLASH);
        }
    }

    /**
     * Show the given fragment.
     *
     * @param fragment The fragment that should be shown.
     * @param tag      The tag for the given fragment.
     */
    private void showFragment(Fragment fragment, String tag) {
        if (mDebugOutput) {
            Log.v(HA7, "showFragment(" + tag + ")");
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransation = fragmentManager.beginTransaction();

        // Animation on screen transition
        fragmentTransation.setCustomAnimations(R.anim.animate_in, R.anim.animate_out);

        // If the tag belongs to the hidden online fragment, that fragment is shown in place, and
        // the current fragment is removed if it is still added. Otherwise replace removes every
        // fragment in the container, including a hidden online fragment whose field still refers
        // to it, and adds the given one. mCurrentFragment is updated in both cases.
        Fragment alreadyAddedFragment = fragmentManager.findFragmentByTag(tag);

        if (alreadyAddedFragment != null && alreadyAddedFragment.equals(mFragmentOnline) && !alreadyAddedFragment.isVisible()) {
            if (mCurrentFragment != null && !alreadyAddedFragment.equals(mCurrentFragment))
                if (fragmentManager.findFragmentByTag(mCurrentFragment.getTag()) != null)
                    fragmentTransation.remove(mCurrentFragment);
            fragmentTransation.show(alreadyAddedFragment);
        } else if (fragment != null) {
            fragmentTransation.replace(R.id.fragment_content, fragment, tag);
        }

        fragmentTransation.commitAllowingStateLoss();
        mCurrentFragment = fragment;
    }

    /** Shows the FragmentAlertDialog to promote Google Play if there is not pdf viewer found. */
    private void showNoPdfDialogFragment() {
        // The user's choice comes back through onOkButtonClicked or onCancelButtonClicked with
        // this tag.
        FragmentAlertDialog fragmentOkCancelAlertDialog = FragmentAlertDialog.createInstance(
                FragmentAlertDialog.DialogType.ok_cancel,
                getString(R.string.dialog_pdf_help_title),
                getString(R.string.dialog_pdf_help_text),
                getString(R.string.dialog_pdf_help_google_play_button),
                getString(R.string.dialog_pdf_help_cancel_button));
        fragmentOkCancelAlertDialog.show(getFragmentManager(), sTAG_FRAGMENT_NO_PDF_VIEWER);
    }

    /** Shows the FragmentAlertDialog to inform no SD card is found. */
    private void showNoSDCardDialogFragment(String sFileName) {
        // The file name is appended to the message after a space; the dialog has only an OK
        // button.
        String sMessage = getString(R.string.dialog_no_sdcard_text) + " " + sFileName;
        FragmentAlertDialog fragmentOkAlertDialog = FragmentAlertDialog.createInstance(
                FragmentAlertDialog.DialogType.ok,
                getString(R.string.dialog_no_sdcard_title),
                sMessage,
                getString(R.string.ok),
                null);
        fragmentOkAlertDialog.show(getFragmentManager(), sTAG_FRAGMENT_NO_SD_CARD);
    }

    /**
     * Stores the configuration and takes its start URL, pushes the 50 milestone on the first
     * successful fetch, and opens online if a URL is present. It then starts the contact-us check
     * and sets the status to OK last. A null start URL leaves mCurrentURL null, so reloadFragments
     * will not open online later.
     */
    @Override
    public void backEndConfigurationLoaded(BackendConfiguration backendConfiguration) {
        if (mDebugOutput) {
            Log.v(HA7, "backEndConfigurationLoaded");
        }
        mBackendConfiguration = backendConfiguration;
        mCurrentURL = backendConfiguration.getStartURL();
        if (!mIsHelpURL && !mIsConfigFetched && mActivityVisible) {
            onProgressChanged(null, 50);
        }
        if (mCurrentURL != null && mActivityVisible) {
            initOnlineFragment();
        }
        mIsConfigFetched = true;
        startContactUsUpdate();
        mConfigLoadStatus = CONFIG_LOADSTATUS.OK;
    }

    /**
     * Keeps the configuration the loader supplied and marks the load as FAILED. With the network
     * up, it switches to the fallback URL. A message mentioning a socket timeout or an IOException
     * shows the offline page; any other message opens online at the fallback and starts the
     * contact-us check. Without a network it shows the offline page. The offline timer later
     * retries through reloadFragments once the network is up.
     */
    @Override
    public void backEndConfigurationLoadFailed(BackendConfigurationLoaderException e, BackendConfiguration backendConfiguration) {
        if (mDebugOutput) {
            Log.v(HA7, "backEndConfigurationLoadFailed: " + e.getMessage());
        }
        trackException(e);
        mBackendConfiguration = backendConfiguration;
        mConfigLoadStatus = CONFIG_LOADSTATUS.FAILED;
        if (!mIsHelpURL && !mIsConfigFetched) {
            onProgressChanged(null, 50);
        }
        mIsConfigFetched = false;
        if (mConnectionUtil.isNetworkAvailable(this) && mActivityVisible) {
            mCurrentURL = mFallBackURL;
            if (e.getMessage().contains("SocketTimeoutException") || e.getMessage().contains("IOException")) {
                showOfflineFragment();
            } else {
                if (mCurrentURL != null) {
                    initOnlineFragment();
                    startContactUsUpdate();
                }
            }
        } else if (mActivityVisible){
            showOfflineFragment();
        }
    }

    private void startContactUsUpdate() {
        if (mDebugOutput) {
            Log.v(HA7, "startContactUsUpdate");
        }

        // mBackendConfiguration must be non-null here. A download starts only when the util
        // reports that the stored page is out of date for the backend's contacts version.
        if (mContactUsUtil.contactUsNeedsToBeUpdate(mBackendConfiguration.getContactsVersion(), this)) {
            mContactUsUpdateTask = getObjectFactory().createContactUsUpdateTask(this, mContactUsURI);
            mContactUsUpdateTask.execute();
        }
    }

    /**
     * Setting the flag switches onProgressChanged to raw web progress. The preloaded online
     * fragment is then shown unless it is already visible.
     */
    @Override
    public void startPageLoaded() {
        if (mDebugOutput) {
            Log.v(HA7, "startPageLoaded");
        }
        mIsStartPageLoaded = true;
        if (!isFragmentActive(sTAG_FRAGMENT_ONLINE) && mActivityVisible) {
            showFragment(mFragmentOnline, sTAG_FRAGMENT_ONLINE);
        }
    }

    @Override
    public void startPageNotAllowedToOpen(String url) {
        // A start page that may not open in the app is handled like any other page: it goes to an
        // external viewer.
        pageNotAllowedToOpen(url);
    }

    @Override
    public void pageLoadingFailed(int errorCode, String failingUrl) {
        if (mDebugOutput) {
            Log.v(HA7, "pageLoadingFailed");
        }
        // Marking FAILED lets reloadFragments and the offline timer rebuild the online fragment
        // once the network is available; meanwhile the offline page is shown.
        mPageLoadStatus = PAGE_LOADSTATUS.FAILED;
        if (mActivityVisible) {
            showOfflineFragment();
        }
    }

    @Override
    public void fileDownloadStarted(String sUrl, String sFileName, String sMimetype, long lContentLength) {
        FileTypeUtil fileTypeUtil = getObjectFactory().createFileTypeUtil();

        // A PDF with no installed viewer only triggers the dialog, and nothing is downloaded.
        // Anything else is queued only when external storage is mounted.
        if ("application/pdf".equals(sMimetype) && !fileTypeUtil.deviceCanViewMimeType(this, "application/pdf")) {
            showNoPdfDialogFragment();
        } else {
            Uri uriSource = Uri.parse(sUrl);
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                DownloadManager.Request requestDownload = new DownloadManager.Request(uriSource);
                requestDownload.setTitle(sFileName);
                requestDownload.setDescription(uriSource.getHost());
                // Saved under the given file name in the public Downloads folder, with a
                // notification that stays after completion.
                requestDownload.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);
                requestDownload.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                mDownloadManager.enqueue(requestDownload);
            } else {
                showNoSDCardDialogFragment(sFileName);
            }
        }
    }

    @Override
    public void pageNotAllowedToOpen(String sUrl) {
        // Push event to GA
        GaGtmUtils.pushEvent(this, "online_action", "opening default browser", sUrl, null);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
        // NEW_TASK with CLEAR_TASK opens the page in a fresh task outside this activity's stack.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        try {
            // Without an app able to handle the URL, the user sees a toast and the exception is
            // reported.
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Toast toast = Toast.makeText(this, getString(R.string.toast_error_launching_app), Toast.LENGTH_LONG);
            toast.show();
            trackException(e);
        }
    }

    @Override
    public void contactUsUpdated(String contactUsUpdate) {
        if (mDebugOutput) {
            Log.v(HA7, "contactUsUpdated");
        }
        try {
            // Saved under the same contacts version that decided the update was needed; a write
            // failure is reported as a ContactUsUpdateException.
            mContactUsUtil.saveContactUsPage(mBackendConfiguration.getContactsVersion(), contactUsUpdate, this);
        } catch (IOException e) {
            trackException(new ContactUsUpdateException("Could not save contact us page due to IOException."));
        }
    }

    @Override
    public void contactUsUpdateFailed(ContactUsUpdateException e) {
        if (mDebugOutput) {
            Log.v(HA7, "contactUsUpdateFailed");
        }
        // A failed update only gets reported; the previously stored contact-us page stays in use.
        trackException(e);
    }

    @Override
    public void onOkButtonClicked(String sTag) {
        if (mDebugOutput) {
            Log.v(HA7, "onOkButtonClicked");
        }
        // Only the no-PDF dialog acts on OK, by opening a store search for PDF viewers; the OK of
        // the SD-card dialog only closes it.
        if (sTAG_FRAGMENT_NO_PDF_VIEWER.equals(sTag)) {
            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
            googlePlayIntent.setData(Uri.parse("market://search?q=pdf"));
            googlePlayIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                startActivity(googlePlayIntent);
            } catch (ActivityNotFoundException e) {
                Toast toast = Toast.makeText(
                        this, getString(R.string.toast_error_launching_app), Toast.LENGTH_LONG);
                toast.show();
                trackException(e);
            }
        }
    }

    @Override
    public void onCancelButtonClicked(String sTag) {
        // Do nothing when the cancel button is clicked.
    }

    private void trackException(Exception e) {
        // Reports only the exception's message to analytics.
        GaGtmUtils.pushException(getApplicationContext(), e.getMessage());
    }

    private void trackFatalException(Exception e) {
        // Used for setup failures in loadUrls; it reports through the deep exception call instead
        // of pushException.
        GaGtmUtils.pushDeepException(getApplicationContext(), e.getMessage());
    }
    /**
     * Acts only while the offline page is visible. The cast requires the factory's offline
     * fragment to be a FragmentLocalFile.
     */
    public void openContactUs() {
        if (isFragmentActive(sTAG_FRAGMENT_OFFLINE) && mActivityVisible) {
            ((FragmentLocalFile) mFragmentOffline).openContactUs();
        }
    }

    /**
     * Return an URL from the input string. If it is malformed, it returns null.
     *
     * @param str       The string to be transformed into URL.
     * @return          The URL, if it is malformed return null.
     */
    private URL stringToUrl(String str) {
        URL ret = null;
        try {
            ret = new URL(str);
        } catch (MalformedURLException e) {
            // A malformed string is only logged, and null is returned.
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void handleOnPageStart(String url, String tag) {
        // Every page start becomes the page saved and reopened later; a malformed URL stores null.
        mCurrentURL = stringToUrl(url);
    }

    @Override
    public void checkNetworkStatus(String url) {
        // The url argument is not read. The switch to offline happens only when the network is
        // down while the online fragment is visible; the receiver also calls this with null.
        if (mConnectionUtil != null && !mConnectionUtil.isNetworkAvailable(this)
                && isFragmentActive(sTAG_FRAGMENT_ONLINE) && mActivityVisible) {
            showOfflineFragment();
        }
    }

    @Override
    public void handleOnPageFinished(String url, String tag) {
        // mFragmentOnline must exist when this is called. Pages that finish while it is hidden or
        // paused leave the status unchanged.
        if (mFragmentOnline.isVisible() && mActivityVisible) {
            mPageLoadStatus = PAGE_LOADSTATUS.OK;

        }
    }

    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "Google api connection failed");
        // Only a result with a resolution starts the intent sender, using RC_SIGN_IN as the
        // request code. The flag stays set after a successful send.
        if (!mIntentInProgress && result.hasResolution()) {
            try {
                mIntentInProgress = true;
                startIntentSenderForResult(result.getResolution().getIntentSender(),
                        RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;

            }
        }
    }
}
