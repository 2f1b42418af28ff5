/*
 * Builds a scrolling settings screen whose rows appear only when configuration and the current
 * feature or permission checks allow them. Each row shows its current state, read from the service
 * behind it, and has a handler that writes changes back. onCreateView creates the row views and
 * leaves the fields of hidden rows null; onViewCreated then runs one update method per row, and
 * each does nothing for a null row. Rows are configured through SettingsItemViewUpdater, which
 * applies all values in one update call. The attendee-list row drives the direct-message and email
 * rows, and the location and beacon rows share one fine-location permission helper whose results
 * return through onRequestPermissionsResult.
 */
package com.selbero.azimov.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.interfaces.IExternalOptInApi;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.DualScreenUtils;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.view.AzimovButton;
import com.selbero.azimov.view.SettingsItemView;

/**
 * Fragment whose views are built entirely in code, without an XML layout.
 */
public class Settings_Fragment extends AzimovFragmentImpl {
    /**
     * One field per optional row; each stays null when its check was false in onCreateView, and
     * every update method tests for null before touching it.
     */
    private SettingsItemView mAttendeeListOptInBtn;
    private SettingsItemView mDirectMessageBtn;
    private SettingsItemView mEmailBtn;
    private SettingsItemView mPushNotifOptInBtn;
    private SettingsItemView mAnalyticsOptInBtn;
    private SettingsItemView mAnalyticsOptInUserIdBtn;
    private SettingsItemView mLocationOptInBtn;
    private SettingsItemView mBeaconsOptInBtn;

    /**
     * Created only when an attendee is logged in and configuration shows logout; otherwise it is
     * null and updateLogoutBtn skips it.
     */
    private Button mLogoutBtn;

    /**
     * Shared by the location and beacon rows, since both need the fine-location permission; it
     * checks the grant and issues the request on behalf of this fragment.
     */
    private DangerousPermissionHelper dangerousPermissionLocationHelper;

    /**
     * Request codes that tell onRequestPermissionsResult which row asked: 1 for the push location
     * row, 2 for the beacon row, so they must stay distinct.
     */
    private static final int PERMISSION_REQUEST_LOCATION_PUSH = 1;
    private static final int PERMISSION_REQUEST_LOCATION_BEACON = 2;

    public Settings_Fragment() {
        // Created in the constructor so it exists before any view or listener uses it.
        dangerousPermissionLocationHelper = new DangerousPermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Layout is a padded ScrollView holding one vertical LinearLayout, with one full-width row
        // per enabled setting in the order added below.
        Context context = getActivity();

        ScrollView scrollView = new ScrollView(context);
        int padding = Util.dpToPixel(8);
        scrollView.setPadding(0, padding, 0, padding);

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rows);

        // All setting rows are full width and as tall as their content.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Each row is created only if its static check passes; the same checks, without the logout
        // button, make up hasSettings, so both places must change together.
        if(hasAttendeeListOptInSetting()) {
            mAttendeeListOptInBtn = new SettingsItemView(getActivity());
            rows.addView(mAttendeeListOptInBtn, rowParams);
        }

        if(hasDirectMessagingOptInSetting(getApplicationContext())) {
            mDirectMessageBtn = new SettingsItemView(getActivity());
            rows.addView(mDirectMessageBtn, rowParams);
        }

        if(hasEmailOptInSetting(getApplicationContext())) {
            mEmailBtn = new SettingsItemView(getActivity());
            rows.addView(mEmailBtn, rowParams);
        }

        if (hasPushNotificationOptInSetting()) {
            mPushNotifOptInBtn = new SettingsItemView(getActivity());
            rows.addView(mPushNotifOptInBtn, rowParams);
        }

        if (hasAnalyticsOptInSetting()) {
            mAnalyticsOptInBtn = new SettingsItemView(getActivity());
            rows.addView(mAnalyticsOptInBtn, rowParams);
        }

        if (hasAnalyticsOptInUserIdSetting()) {
            mAnalyticsOptInUserIdBtn = new SettingsItemView(getActivity());
            rows.addView(mAnalyticsOptInUserIdBtn, rowParams);
        }

        // Beacons are added above location, so screen order differs from the update order in
        // onViewCreated, which does not matter since each update stands alone.
        if (hasBeaconsSettings()) {
            mBeaconsOptInBtn = new SettingsItemView(getActivity());
            rows.addView(mBeaconsOptInBtn, rowParams);
        }

        if (hasLocationSettings()) {
            mLocationOptInBtn = new SettingsItemView(getActivity());
            rows.addView(mLocationOptInBtn, rowParams);
        }

        // The logout button is not counted by hasSettings, so a screen can have it without any
        // setting row.
        if (AttendeeApi.getInstance().isLoggedIn() && CONFIG.settingsShowLogout()) {
            mLogoutBtn = new AzimovButton(getActivity());
            // Margins are set after the first layout pass, once the button's params are in use,
            // and the listener removes itself first so it runs only once.
            mLogoutBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older releases
                    // only have the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mLogoutBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mLogoutBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // This runs after updateLogoutBtn has set margins of 0, 8 dp, 0, 0 in
                    // onViewCreated, so after the first layout the button ends up with 8 dp on
                    // left, top and right instead.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLogoutBtn.getLayoutParams();
                    int margin = Util.dpToPixel(8);
                    params.setMargins(margin, margin, margin, 0);
                }
            });

            LinearLayout.LayoutParams logoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rows.addView(mLogoutBtn, logoutParams);
        }

        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Rows are filled only once the view exists; each update method is a no-op for a row that
        // was not created.
        super.onViewCreated(view, savedInstanceState);

        updateAttendeeListOptInBtn();
        updateDirectMessageOptInBtn();
        updateEmailOptInBtn();
        updatePushNotifOptInBtn();
        updateAnalyticsOptInBtn();
        updateAnalyticsOptInUserIdBtn();
        updateLocationOptInBtn();
        updateBeaconsOptInBtn();
        updateLogoutBtn();
    }

    /**
     * Checked means the attendee has not opted out of the attendee list; a change runs
     * attendeeOptInOut, whose completion rebuilds this row and the two rows that depend on it.
     */
    private void updateAttendeeListOptInBtn() {
        if (null != mAttendeeListOptInBtn) {
            (new SettingsItemViewUpdater(mAttendeeListOptInBtn))
                    .setTitle(SEMANTICS.settingsAttendeeOptin())
                    .setSubtitle(SEMANTICS.settingsAttendeeOptinSubtitle())
                    .setChecked(! AttendeeApi.getInstance().hasAttendeeListOptOut())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // The direct message and email rows depend on the attendee-list
                            // opt-out, so they are rebuilt once the change finishes. Opting out
                            // disables them and clears their click listeners. This row is rebuilt
                            // too, without its listener first, so a change that was not saved is
                            // shown undone.
                            attendeeOptInOut(isChecked, new Runnable() {
                                @Override
                                public void run() {

                                    mAttendeeListOptInBtn.setOnCheckedChangeListener(null);
                                    updateAttendeeListOptInBtn();
                                    updateDirectMessageOptInBtn();
                                    updateEmailOptInBtn();
                                }
                            });

                        }
                    })
                    .update();
        }
    }

    /**
     * Static, so it can run without this fragment. It shows a loading dialog and runs the change
     * either directly through AttendeeApi or, when the product has one, through the external
     * opt-in API. It stores the new opt-out flag only on success. completed must not be null: it
     * runs on the UI thread after every finish, successful or not.
     */
    public static void attendeeOptInOut(final boolean isOptIn, final Runnable completed) {
        final DialogFragment loadingDialog;

        String message = isOptIn ? SEMANTICS.settingsAttendeeOptin() : SEMANTICS.settingsAttendeeOptout();
        loadingDialog = DialogController.showLoadingDialog(message, 0);
        // Not cancelable, so the user cannot leave while the request is pending; only the finish
        // listener closes it.
        loadingDialog.setCancelable(false);


        final OnFinishListener listener = new OnFinishListener() {
             public void onFinish(Boolean result) {
                 // A null or false result leaves the stored flag unchanged, so the rebuild in
                 // completed shows the old state. Example: isOptIn false with result true stores
                 // opt-out true; result false stores nothing.
                 if(result != null && result.booleanValue()) {
                     // sync call completed, save the user preferences
                     Sync.setHasAttendeeListOptOut(!isOptIn);
                 }

                 // Dismissing the dialog and the completion touch views, so they are posted to the
                 // UI thread; onFinish may be called from another thread.
                 Util.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         // A dialog that is no longer attached has no FragmentManager, and
                         // dismissing is skipped then; dismissAllowingStateLoss lets it close even
                         // after the activity saved its state.
                         FragmentManager fm = loadingDialog.getFragmentManager();
                         if(fm != null) {
                             loadingDialog.dismissAllowingStateLoss();
                         }

                         completed.run();
                     }
                 });

                // The profile-updated event is posted right after the UI work is scheduled, not
                // after it runs, and it is posted on failure too.
                BusProvider.getInstance().post(new AttendeeApi.OnAttendeeProfileUpdated());
            }
        };

        // When the product supplies an external opt-in API, it receives the choice and the
        // attendee call as a Runnable, and whether and when that call runs is up to it; otherwise
        // the attendee call runs at once.
        IExternalOptInApi externalOptInApi = Product.getInstance().getExternalOptInApi();
        final Runnable ebOptIn = new Runnable() {
            @Override
            public void run() {

                AttendeeApi api = AttendeeApi.getInstance();

                // Opt-in needs only the listener; opt-out also passes the context from Controller.
                if (isOptIn) {
                    api.optInAttendeeList(listener);
                } else {
                    api.optOutAttendeeList(Controller.getContext(), listener);
                }
            }
        };
        if (externalOptInApi == null) {
            ebOptIn.run();
        }
        else {
            externalOptInApi.sync(isOptIn, ebOptIn);
        }
    }

    /**
     * Disabled and unchecked while the attendee has opted out of the attendee list; otherwise it
     * shows whether direct messages are allowed and sends changes on click.
     */
    private void updateDirectMessageOptInBtn() {
        if (null != mDirectMessageBtn) {
            final String settingsDirectMessageOptin = SEMANTICS.settingsDirectMessageOptin();

            SettingsItemViewUpdater builder = (new SettingsItemViewUpdater(mDirectMessageBtn))
                    .setTitle(settingsDirectMessageOptin)
                    .setSubtitle(SEMANTICS.settingsDirectMessageOptinSubtitle());


            // With setEnabled(false) and no listeners, update shows the row unchecked and clears
            // both of its listeners, so a rebuild after opting out leaves nothing clickable.
            if (AttendeeApi.getInstance().hasAttendeeListOptOut()) {
                builder.setEnabled(false);

            } else {
                builder.setChecked(AttendeeMessagingApi.hasCurrentAttendeeAllowedDirectMessages());
                // A click listener, not a checked-change listener, is used, and update leaves the
                // checked-change listener null, so reverting the row with setChecked on failure
                // sends no second request.
                builder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The row's state after the click is taken as the user's choice.
                        final boolean isChecked =((SettingsItemView) v).isChecked();
                        String message = isChecked ?
                                settingsDirectMessageOptin :
                                SEMANTICS.settingsDirectMessageOptout();

                        final DialogFragment loadingDialog = DialogController
                                .showLoadingDialog(message, 0);

                        AttendeeMessagingApi.getInstance().optInOutDirectMessages(isChecked, new OnFinishListener() {
                             public void onFinish(final Boolean result) {
                                // Posted to the UI thread for this fragment, because it shows an
                                // alert and changes the row.
                                Util.runOnUiThread(Settings_Fragment.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure or a null result the row is set back to its
                                        // state before the click, so it shows the setting as
                                        // unchanged.
                                        if (null == result || !result) {
                                            AlertUtil.getPopupAlert().text(R.string.generic_error_msg).show();
                                            ((SettingsItemView) v).setChecked(!isChecked);
                                        }
                                        // The dialog closes on success and on failure alike.
                                        loadingDialog.dismissAllowingStateLoss();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            builder.update();
        }
    }

    /**
     * Same flow as the direct message row, for email messages: disabled while opted out of the
     * attendee list, otherwise a click sends the change and a failure reverts the row.
     */
    private void updateEmailOptInBtn() {
        if (null != mEmailBtn) {
            final String settingsEmailOptin = SEMANTICS.settingsEmailOptin();

            SettingsItemViewUpdater builder = (new SettingsItemViewUpdater(mEmailBtn))
                    .setTitle(settingsEmailOptin)
                    .setSubtitle(SEMANTICS.settingsEmailOptinSubtitle());


            if (AttendeeApi.getInstance().hasAttendeeListOptOut()) {
                builder.setEnabled(false);

            } else {
                // The email state is read with the application context, unlike the direct message
                // state.
                builder.setChecked(AttendeeMessagingApi.hasCurrentAttendeeAllowedEmailMessages(getApplicationContext()));
                builder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final boolean isChecked = ((SettingsItemView) v).isChecked();
                        String message = isChecked ?
                                settingsEmailOptin :
                                SEMANTICS.settingsEmailOptout();

                        final DialogFragment loadingDialog = DialogController
                                .showLoadingDialog(message, 0);

                        AttendeeMessagingApi.getInstance().optInOutEmails(isChecked, new OnFinishListener() {
                             public void onFinish(final Boolean result) {
                                Util.runOnUiThread(Settings_Fragment.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed email change shows the generic error and
                                        // restores the previous state.
                                        if (null == result || !result) {
                                            AlertUtil.getPopupAlert().text(R.string.generic_error_msg).show();
                                            ((SettingsItemView) v).setChecked(!isChecked);
                                        }
                                        loadingDialog.dismissAllowingStateLoss();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            builder.update();
        }
    }

    /**
     * Checked follows whether push is enabled; every change goes straight to PushServiceAdapter,
     * with no dialog and no failure handling.
     */
    private void updatePushNotifOptInBtn() {
        if (null != mPushNotifOptInBtn) {
            (new SettingsItemViewUpdater(mPushNotifOptInBtn))
                    .setTitle(SEMANTICS.settingsPushOptin())
                    .setSubtitle(SEMANTICS.settingsPushOptinSubtitle())
                    .setChecked(PushServiceAdapter.getInstance().isPushEnabled())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            PushServiceAdapter.getInstance().optInPushNotifications(isChecked);
                        }
                    })
                    .update();
        }
    }

    /**
     * Checked means analytics is enabled, the inverse of isDisabled.
     */
    private void updateAnalyticsOptInBtn() {
        if (null != mAnalyticsOptInBtn) {
            (new SettingsItemViewUpdater(mAnalyticsOptInBtn))
                    .setTitle(SEMANTICS.settingsAnalyticsOptin())
                    .setSubtitle(SEMANTICS.settingsAnalyticsOptinSubtitle())
                    .setChecked(!Analytics.getInstance().isDisabled())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                Analytics.getInstance().enable();
                            } else {
                                Analytics.getInstance().disable();
                            }
                        }
                    })
                    .update();
        }
    }

    /**
     * Checked means the user ID is tracked; the change is stored as its inverse through
     * setIsUserIdDisabled.
     */
    private void updateAnalyticsOptInUserIdBtn() {
        if (null != mAnalyticsOptInUserIdBtn) {
            (new SettingsItemViewUpdater(mAnalyticsOptInUserIdBtn))
                    .setTitle(SEMANTICS.settingsAnalyticsUserTrackingOptIn())
                    .setSubtitle(SEMANTICS.settingsAnalyticsUserTrackingOptInSubtitle())
                    .setChecked(!Analytics.getInstance().isUserIdDisabled())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Analytics.getInstance().setIsUserIdDisabled(!isChecked);
                        }
                    })
                    .update();
        }
    }

    /**
     * Shown on only when the fine-location permission is granted and the push service has location
     * turned on by the user; if either is off the row is off.
     */
    private void updateLocationOptInBtn() {
        if (null != mLocationOptInBtn) {
            (new SettingsItemViewUpdater(mLocationOptInBtn))
                    .setTitle(SEMANTICS.settingsPushLocation())
                    .setSubtitle(SEMANTICS.settingsPushLocationSubtitle())
                    .setChecked(dangerousPermissionLocationHelper.isPermissionEnabledByUser()
                            && Product.getInstance().getPushService().isLocationUserEnabled())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Turning on with permission enables location at once; without it the
                            // row is reset to off and permission is requested with code 1, so
                            // onRequestPermissionsResult can turn the row on after a grant.
                            if (isChecked) {
                                if(dangerousPermissionLocationHelper.isPermissionEnabledByUser()) {
                                    Product.getInstance().getPushService().enableLocation();
                                }
                                else {
                                    // reset button status
                                    buttonView.setChecked(false);

                                    dangerousPermissionLocationHelper.requestPermission(R.string.error_message_location_require_push,
                                            Settings_Fragment.this,
                                            PERMISSION_REQUEST_LOCATION_PUSH);
                                }
                            } else {
                                // Turning off needs no permission check.
                                Product.getInstance().getPushService().disableLocation();
                            }
                        }
                    })
                    .update();
        }
    }

    /**
     * Like the location row, but for the beacon service: on only when permission is granted and
     * beacons are user-enabled.
     */
    private void updateBeaconsOptInBtn() {
        if (null != mBeaconsOptInBtn) {
            (new SettingsItemViewUpdater(mBeaconsOptInBtn))
                    .setTitle(SEMANTICS.settingsBeacons())
                    .setSubtitle(SEMANTICS.settingsBeaconsSubtitle())
                    .setChecked(dangerousPermissionLocationHelper.isPermissionEnabledByUser()
                            && Product.getInstance().getBeaconService().isUserEnabled())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Without permission the row is reset to off and permission is
                            // requested with code 2, with the bluetooth message.
                            if (isChecked) {

                                if(dangerousPermissionLocationHelper.isPermissionEnabledByUser()) {
                                    Product.getInstance().getBeaconService().enable();
                                }
                                else {
                                    // reset button status
                                    buttonView.setChecked(false);

                                    dangerousPermissionLocationHelper.requestPermission(R.string.error_message_location_required_bluetooth,
                                            Settings_Fragment.this,
                                            PERMISSION_REQUEST_LOCATION_BEACON);
                                }

                            } else {
                                // Turning beacons off needs no permission check.
                                Product.getInstance().getBeaconService().disable();
                            }
                        }
                    })
                    .update();
        }
    }

    /**
     * Maps a permission result back to its row by request code. Both rows exist here, because only
     * their own listeners make these requests. A denied request leaves the row off, as its
     * listener already reset it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == PERMISSION_REQUEST_LOCATION_BEACON) {

            if(dangerousPermissionLocationHelper.isPermissionRequestGranted(grantResults)) {
                mBeaconsOptInBtn.setChecked(true);
            }
        }
        else if(requestCode == PERMISSION_REQUEST_LOCATION_PUSH) {

            if(dangerousPermissionLocationHelper.isPermissionRequestGranted(grantResults)) {
                mLocationOptInBtn.setChecked(true);
            }
        }
    }

    /**
     * Styles the logout button as a secondary button and asks for confirmation before logging out.
     */
    private void updateLogoutBtn() {
        if (null != mLogoutBtn) {
            Reflect.setViewBackgroundDrawable(mLogoutBtn, ContextCompat.getDrawable(getActivity(), R.drawable.btn_default_secondary_normal));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLogoutBtn.getLayoutParams();
            // This top margin is replaced by the global layout listener from onCreateView after
            // the first layout.
            params.setMargins(0, Util.dpToPixel(8), 0, 0);

            mLogoutBtn.setText(R.string.logout);

            // The theme color may be null, and then the button keeps its default text color.
            Integer color = Theme.GetColor.with(getContext()).res(R.color.default_btn_secondary_text_color).getColor();
            if (null != color) {
                mLogoutBtn.setTextColor(color);
            }

            mLogoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only OK logs out; Cancel has a null listener, so it just closes the dialog.
                    new AlertDialog.Builder(Settings_Fragment.this.getActivity())
                            .setTitle(R.string.logout)
                            .setMessage(R.string.logout_prompt)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Logout is started first, then the app goes back to the
                                    // previous screen; both use this fragment's activity.
                                    AttendeeApi.getInstance().logout(Settings_Fragment.this.getActivity());
                                    DualScreenUtils.goToPreviousScreen(Settings_Fragment.this.getActivity());
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Tells callers, without creating the fragment, whether at least one setting row would be
     * shown; it uses the same checks as onCreateView but ignores the logout button. Example: if
     * configuration hides every row except analytics, the result is still true.
     */
    public static boolean hasSettings(Context context) {
        return hasAttendeeListOptInSetting() ||
                hasDirectMessagingOptInSetting(context) ||
                hasEmailOptInSetting(context) ||
                hasPushNotificationOptInSetting() ||
                hasAnalyticsOptInSetting() ||
                hasAnalyticsOptInUserIdSetting() ||
                hasLocationSettings() ||
                hasBeaconsSettings();
    }

    /**
     * Each check pairs a configuration flag with a runtime condition where one exists; all are
     * static so hasSettings can use them.
     */
    private static Boolean hasAttendeeListOptInSetting() {
        return CONFIG.settingsShowAttendeeOptin()
                && Restrictions.getInstance().isAllowed(Restrictions.Permission.attendee_list);
    }

    private static Boolean hasDirectMessagingOptInSetting(Context context) {
        return CONFIG.settingsShowDirectMessageOptin()
                && AttendeeMessagingApi.hasCurrentAttendeeDirectMessagePermission(context);
    }

    private static Boolean hasEmailOptInSetting(Context context) {
        return CONFIG.settingsShowEmailOptin()
                && AttendeeMessagingApi.hasCurrentAttendeeEmailPermission(context);
    }

    private static boolean hasPushNotificationOptInSetting() {
        return CONFIG.settingsShowPushNotifOptin()
                && PushServiceAdapter.getInstance().isFeatureEnabled();
    }

    private static boolean hasAnalyticsOptInSetting() {
        // Both analytics rows depend only on configuration.
        return CONFIG.settingsShowAnalyticsOptin();
    }

    private static boolean hasAnalyticsOptInUserIdSetting() {
        return CONFIG.settingsShowAnalyticsTrackUserId();
    }

    private static boolean hasLocationSettings() {
        return CONFIG.settingsShowPushLocation()
                && Product.getInstance().getPushService().isLocationFeatureEnabled();
    }

    private static boolean hasBeaconsSettings() {
        return CONFIG.settingsShowIbeacon()
                && Product.getInstance().getBeaconService().isFeatureEnabled();
    }

    /**
     * Collects a row's title, subtitle, checked and enabled state and listeners, then applies them
     * together in update.
     */
    private static class SettingsItemViewUpdater {
        // FIELDS.
        private final SettingsItemView mSettingsItemView;
        /**
         * Defaults are null text, unchecked, enabled and no listeners, so a value that is not set
         * still overwrites the view, and update clears listeners left from an earlier build.
         */
        private String mTitle = null;
        private String mSubtitle = null;
        private boolean mChecked =  false;
        private boolean mEnabled = true;
        private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = null;
        private View.OnClickListener mOnClickListener = null;

        // CONSTRUCTORS.
        SettingsItemViewUpdater(SettingsItemView settingsItemView) {
            mSettingsItemView = settingsItemView;
        }

        // PUBLIC.
        public SettingsItemViewUpdater setTitle(String title) {
            mTitle = title;
            return this;
        }

        public SettingsItemViewUpdater setSubtitle(String subtitle) {
            mSubtitle = subtitle;
            return this;
        }

        public SettingsItemViewUpdater setChecked(boolean checked) {
            mChecked = checked;
            return this;
        }

        public SettingsItemViewUpdater setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            mOnCheckedChangeListener = onCheckedChangeListener;
            return this;
        }

        public SettingsItemViewUpdater setOnClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return this;
        }

        public SettingsItemViewUpdater setEnabled(boolean enabled) {
            mEnabled = enabled;
            return this;
        }

        public void update() {
            mSettingsItemView.setTitle(mTitle);
            mSettingsItemView.setSubtitle(mSubtitle);
            mSettingsItemView.setEnabled(mEnabled);
            // A disabled row is always shown unchecked, whatever mChecked holds.
            mSettingsItemView.setChecked(mEnabled && mChecked);
            // Listeners are attached after the checked state is set, so the new listeners are not
            // yet in place when the state is applied; a caller that must keep an old listener from
            // firing clears it first, as the attendee-list completion does.
            mSettingsItemView.setOnCheckedChangeListener(mOnCheckedChangeListener);
            mSettingsItemView.setOnClickListener(mOnClickListener);
        }
    }
}
