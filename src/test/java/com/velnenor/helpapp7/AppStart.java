package com.velnenor.helpapp7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.helpapp7.onlinewebview.OnlineWebViewHandler;
import com.velnenor.helpapp7.utils.ContactUsUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * The app's start under Robolectric, its host here (README): launches the app as a device does,
 * plays the device's WebView by reporting each page the app loads as finished, and prints what the
 * screen then shows. Not part of the test run. The jobs' tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The page each WebView finished last. */
    private static final Map<WebView, String> sFinished = new WeakHashMap<>();

    /** How many of each WebView's loads have been seen. */
    private static final Map<WebView, Integer> sSeen = new WeakHashMap<>();

    @Test
    public void start() throws Exception {
        String helpUri = System.getProperty("help.uri", "");
        MainActivity activity = launch(helpUri.isEmpty() ? null : helpUri).get();
        settle(activity);
        print(activity);
    }

    /** Starts MainActivity from the launcher, or MainActivityHelp with a help URI. */
    static ActivityController<? extends MainActivity> launch(String helpUri) {
        Intent intent;
        Class<? extends MainActivity> activityClass;
        if (helpUri == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            activityClass = MainActivity.class;
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUri));
            activityClass = MainActivityHelp.class;
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), activityClass.getName());
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /**
     * Runs the main looper, its timers and the app's AsyncTasks until nothing more happens,
     * finishing every page that the app loads into a WebView on the way.
     */
    static void settle(Activity activity) throws InterruptedException {
        settle(activity, true);
    }

    /**
     * As settle, with the WebViews' pages left unfinished where finishPages is false. One task at
     * a time, so that a page is finished before the next task can load another over it.
     */
    static void settle(Activity activity, boolean finishPages) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, round = 0; quiet < 3 && round < 5000; round++) {
            boolean busy = true;
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (looper.getNextScheduledTaskTime().toMillis() > 0
                    && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis() + 1000) {
                looper.runToNextTask();
            } else if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                Thread.sleep(20);
            } else {
                looper.idleFor(Duration.ofMillis(500));
                Thread.sleep(20);
                busy = false;
            }
            busy |= finishPages && finishPages(activity);
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** A link clicked in the page: the app's client decides, else the WebView follows it. */
    static void click(WebView webView, String url) {
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
    }

    private static boolean finishPages(Activity activity) {
        boolean finishedAny = false;
        for (WebView webView : webViews(activity)) {
            List<String> loads = ((DeviceWebView) Shadow.extract(webView)).mLoads;
            int seen = sSeen.getOrDefault(webView, 0);
            sSeen.put(webView, loads.size());
            String url = null;
            for (String load : loads.subList(seen, loads.size())) {
                url = load.startsWith("javascript:") ? url : load;
            }
            if (url == null) {
                continue;
            }
            sFinished.put(webView, url);
            ShadowWebView shadow = shadowOf(webView);
            shadow.getWebViewClient().onPageStarted(webView, url, null);
            WebChromeClient chromeClient = shadow.getWebChromeClient();
            if (chromeClient != null) {
                chromeClient.onProgressChanged(webView, 100);
            }
            shadow.getWebViewClient().onPageFinished(webView, url);
            finishedAny = true;
        }
        return finishedAny;
    }

    /** The device's WebView as far as the start needs it: it keeps every URL loaded, in order. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {

        final List<String> mLoads = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            super.loadUrl(url, additionalHttpHeaders);
            mLoads.add(url);
        }
    }

    /** The WebViews of the activity and its dialogs, and a popup that is still loading. */
    static List<WebView> webViews(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        List<WebView> found = new ArrayList<>();
        for (View root : roots) {
            collect(root, found);
        }
        return found;
    }

    private static void collect(View view, List<WebView> found) {
        if (view instanceof WebView && !found.contains(view)) {
            found.add((WebView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
        if (view instanceof OnlineWebViewHandler) {
            try {
                Field popup = OnlineWebViewHandler.class.getDeclaredField("mPopupWebView");
                popup.setAccessible(true);
                if (popup.get(view) != null) {
                    collect((View) popup.get(view), found);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The fragment on screen, by its tag. */
    static Fragment shownFragment(Activity activity) {
        for (String tag : new String[] {"ONLINE", "OFFLINE", "SPLASH"}) {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /** The fragment's WebView. */
    static WebView webViewOf(Fragment fragment) {
        List<WebView> found = new ArrayList<>();
        collect(fragment.getView(), found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The page the fragment's WebView shows: the one it finished last. */
    static String shownUrl(Fragment fragment) {
        WebView webView = webViewOf(fragment);
        return webView == null ? null : sFinished.get(webView);
    }

    private static void print(Activity activity) {
        Fragment fragment = shownFragment(activity);
        System.out.println("fragment shown: " + (fragment == null ? "none" : fragment.getTag()));
        if (fragment != null) {
            System.out.println("  its WebView's URL: " + shownUrl(fragment));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                StringBuilder buttons = new StringBuilder();
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        buttons.append(" [").append(button.getText()).append(']');
                    }
                }
                System.out.println("dialog: " + shadowOf(alert).getTitle() + buttons);
            }
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toasts: " + ShadowToast.shownToastCount() + ", the latest: "
                    + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("intent started: " + started);
        }
        System.out.println("contact-us page: " + new ContactUsUtil().loadContactUsPage(activity));
        System.out.println("data layer: " + TagManager.getInstance(activity).getDataLayer());
    }
}
