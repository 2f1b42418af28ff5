package com.selbero.azimov.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.selbero.azimov.AzimovBase_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.services.AttendeeApi;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Small helpers shared across the app: threads, device and build facts, units, intents.
 */
public class Util {
    private static final String TAG = "Util";

    /** The main thread's handler, for posting from other threads */
    private static Handler sMainHandler;

    public static boolean isDebugBuild() {
        return (Controller.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True on large and extra large screens.
     */
    public static boolean isTablet() {
        int size = Controller.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Runs the runnable at once when called on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            synchronized (Util.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
            sMainHandler.post(runnable);
        }
    }

    /**
     * Runs the runnable on the main thread while the fragment is still attached; a fragment that
     * has been detached meanwhile drops it.
     */
    public static void runOnUiThread(final Fragment fragment, final Runnable runnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded() && fragment.getActivity() != null) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Whether an event DB (pid) has been chosen; the bundled pid resource does not count.
     */
    public static boolean isPidSelected() {
        return PrefsGlobal.getInstance().contains("currentDbName");
    }

    /**
     * The app's version code, or 0 if the package cannot be read.
     */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(Controller.getContext());
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The app's version as "name (code)", e.g. "1.0 (1)".
     */
    public static String version(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName + " (" + info.versionCode + ")";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageInfo", e);
            return null;
        }
    }

    /**
     * Opens this app's page in the store, letting the user pick the store app.
     *
     * @param title the title of the chooser
     */
    public static void market(Activity activity, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "market", e);
        }
    }

    /**
     * Opens the url in the browser.
     */
    public static void browser_intent(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "browser_intent", e);
        }
    }

    /**
     * True if the device supports OpenGL ES 2.0, which the maps need.
     */
    public static boolean isOpenGlV2Ready(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x20000;
    }

    /**
     * Finishes the activity and starts a fresh one of the given class.
     */
    public static void recreateActivity(Activity activity, Class activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.finish();
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Converts pixels to scaled pixels (sp).
     */
    public static float pixelsToSp(int pixels) {
        DisplayMetrics metrics = Controller.getContext().getResources().getDisplayMetrics();
        return pixels / metrics.scaledDensity;
    }

    /**
     * @return true when the screen is a tablet's wide, dual pane one (R.bool.is_dual) and the
     * fragment has a whole pane of its own (not the details pane of another screen)
     */
    public static boolean isTabletInDualPane(Activity activity, FragmentPlacement placement) {
        return activity.getResources().getBoolean(R.bool.is_dual)
                && placement != FragmentPlacement.SLAVE;
    }

    /**
     * Converts density independent pixels to pixels.
     */
    public static int dpToPixel(int dp) {
        DisplayMetrics metrics = Controller.getContext().getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    /**
     * A new random 256 bit AES key.
     */
    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, new SecureRandom());
        return generator.generateKey();
    }

    /**
     * True if the string holds more than white space.
     */
    public static boolean hasValue(String s) {
        return !isEmptyOrWhiteSpaces(s);
    }

    /**
     * True if the string is null, empty or only white space.
     */
    public static boolean isEmptyOrWhiteSpaces(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * @return the attendees' names, comma separated
     */
    public static String createNameList(List<Attendee> attendees) {
        final List<String> names = new ArrayList<>();
        for (Attendee attendee : attendees) {
            names.add(attendee.name());
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Hides the soft keyboard shown for the window of the token.
     */
    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Hides the soft keyboard of the fragment's view.
     */
    public static void hideKeyboard(android.support.v4.app.Fragment fragment) {
        if (fragment.getActivity() != null && fragment.getView() != null) {
            hideKeyboard(fragment.getActivity(), fragment.getView().getWindowToken());
        }
    }

    /**
     * True if the device has Bluetooth and it is on.
     */
    public static boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            Log.e(TAG, "isBluetoothEnabled", e);
            return false;
        }
    }

    /**
     * Turns Bluetooth on when it is off, off when it is on.
     *
     * @param listener told true once Bluetooth reached the new state, false when it can't change
     */
    public static void flipBluetoothState(final OnFinishListener listener) {
        final BluetoothAdapter adapter;
        final boolean turnOn;
        final boolean started;
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                listener.onFinish(false);
                return;
            }
            turnOn = !adapter.isEnabled();
            started = turnOn ? adapter.enable() : adapter.disable();
        } catch (SecurityException e) {
            Log.e(TAG, "flipBluetoothState", e);
            listener.onFinish(false);
            return;
        }
        if (!started) {
            listener.onFinish(false);
        } else if (adapter.isEnabled() == turnOn) {
            listener.onFinish(true);
        } else {
            // the change takes a moment: wait for the adapter's state broadcast
            final Context context = Controller.getContext();
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        context.unregisterReceiver(this);
                        listener.onFinish((state == BluetoothAdapter.STATE_ON) == turnOn);
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * Builds the fragment named by className, or one of the default class when the name is empty
     * or cannot be built as a fragment.
     */
    public static Fragment getFragmentFromString(String className, Class<? extends Fragment> defaultClass) {
        if (!TextUtils.isEmpty(className)) {
            try {
                Object fragment = Class.forName(className).newInstance();
                if (fragment instanceof Fragment) {
                    return (Fragment) fragment;
                }
            } catch (Exception e) {
                Log.e(TAG, "getFragmentFromString " + className, e);
            }
        }
        try {
            return defaultClass.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "getFragmentFromString " + defaultClass, e);
            return null;
        }
    }

    /**
     * Opens the mail app to write an e-mail, letting the user pick the app.
     *
     * @param to         the addresses
     * @param cc         the copy addresses, or null
     * @param subject    the subject, or null
     * @param body       the text, or null
     * @param attachment a file to attach, or null
     */
    public static void email(Context context, String[] to, String[] cc, String subject,
            String body, File attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        }
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "email", e);
        }
    }

    /**
     * Opens a web page: in the browser, or in a dialog over the screen. In a guide that needs a
     * login, nobody logged in is asked to log in first, unless the check is disabled (pages the
     * login form itself opens).
     */
    public static class OpenWebSite {
        private final FragmentActivity mActivity;
        private final String mUrl;
        private boolean mOpenExternal;
        private boolean mAsDialog;
        private boolean mLoginCheck = true;
        /** The context to open the browser from when there is no activity */
        private Context mContext;

        private OpenWebSite(FragmentActivity activity, String url) {
            mActivity = activity;
            mUrl = url;
        }

        public static OpenWebSite with(FragmentActivity activity, String url) {
            return new OpenWebSite(activity, url);
        }

        /**
         * For a caller holding only a context (e.g. the application's): the page opens over the
         * activity in the foreground, or in the browser as a new task when none is.
         */
        public static OpenWebSite with(Context context, String url) {
            if (context instanceof FragmentActivity) {
                return new OpenWebSite((FragmentActivity) context, url);
            }
            final OpenWebSite openWebSite = new OpenWebSite(AzimovBase_Activity.getForegroundActivity(), url);
            openWebSite.mContext = context;
            return openWebSite;
        }

        /**
         * Open the page in the browser app.
         */
        public OpenWebSite setOpenExternal(boolean openExternal) {
            mOpenExternal = openExternal;
            return this;
        }

        /**
         * Open the page in a dialog over the screen (unless it opens externally).
         */
        public OpenWebSite openAsDialog() {
            mAsDialog = true;
            return this;
        }

        public OpenWebSite disableLoginCheck() {
            mLoginCheck = false;
            return this;
        }

        public void open() {
            if (mActivity == null) {
                if (mContext != null && !TextUtils.isEmpty(mUrl)) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "OpenWebSite", e);
                    }
                }
                return;
            }
            final AttendeeApi api = AttendeeApi.getInstance();
            if (mLoginCheck && AttendeeApi.needsLoginOnAppStart(mActivity) && !api.isLoggedIn()) {
                api.authenticate(mActivity, new OnFinishListener() {
                    @Override
                    public void onFinish(Boolean success) {
                        if (success != null && success) {
                            show();
                        }
                    }
                });
            } else {
                show();
            }
        }

        private void show() {
            if (mAsDialog && !mOpenExternal) {
                WebView webView = new WebView(mActivity);
                webView.loadUrl(mUrl);
                new AlertDialog.Builder(mActivity)
                        .setView(webView)
                        .setPositiveButton(R.string.close, null)
                        .show();
            } else {
                browser_intent(mActivity, mUrl);
            }
        }
    }
}
