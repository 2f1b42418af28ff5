/*
 * Runs app startup as a chain of steps. Each step, callback, timer or dialog button passes the
 * next LoaderStepsEnum value to loadSteps, which posts it to the UI thread, stores it in
 * mLoaderSteps and dispatches it through one switch; a case with nothing to do falls through to
 * the next. Along the way it shows the terms of use and a splash fragment, may open the event
 * picker or a login, waits for the database to be found or downloaded and opened, checks the
 * security provider and Google Play services, asks for an app password, and shows an interstitial
 * and intros. It ends by starting DualPanelActivity and finishing. The lifecycle flags mIsStopped,
 * mIsSavedInstanceStateCalled, mBeginStepsAtStart and mFragmentCannotLoad decide whether onStart
 * begins the chain again from START after a stop cut it short.
 */
package com.selbero.azimov;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.INFO;
import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.dialogs.NetworkDownloadDialogFragment;
import com.selbero.azimov.fragments.EmptyFragmentWithCallbackOnResume;
import com.selbero.azimov.fragments.Interstitial_F;
import com.selbero.azimov.fragments.Splash_F;
import com.selbero.azimov.fragments.VideoPlayer_F;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.multievent.MultiEventMode;
import com.selbero.azimov.multievent.MultiEventPicker;
import com.selbero.azimov.otto.DbInitTaskedFinished;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.StringDownloader;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Umbel;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.util.alert.IAlertBuilder;
import com.selbero.azimov.view.LoginDialog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Representation of the Application's Loader Activity.
 *
 * This is the first screen the user will see when launching the app. It runs
 * the loading steps that prepare the application for use.
 */
public class Loader extends AzimovBase_Activity implements Database.OnModelInitializeListener,
        MediaPlayer.OnCompletionListener, EmptyFragmentWithCallbackOnResume.OnFragmentAttachedListener,
        Splash_F.OnSplashAttachedListener, Interstitial_F.OnSkipListener, NetworkDownloadDialogFragment.Callback {

	private static final String TAG = "Loader";

    public static final String LAUNCH_PARAMS = "launchParams";

    /**
     * Set to true just before routing to DualPanelActivity; nothing in this class resets it, and
     * being static it is shared by every Loader instance.
     */
    public static boolean sAppStarted = false;

	/**
	 * The Terms of Use preference
	 */
	public final static String PREF_TERMS_OF_USE_ACCEPTED = "com.selbero.azimov.Loader.PREF_TERMSOFUSE_ACCEPTED";

	/** The preference interstitial last time shown */
	protected final String LAST_TIME_INTERSTITIAL_SHOWN = "PREF_interstitial_last_shown";

	/** Download progress dialog */
	private ProgressDialog mProgressDialogDownload;

	/** Is the database available on the device */
	protected boolean mDatabaseAvailable = true;

	/** Interstitial has been shown time out is set */
	protected boolean mInterstitialShown;

	/** Interstitial skipped */
	protected boolean mInterstitialSkipped = false;

	/** True iff onSaveInstanceState has been called */
	private boolean mIsSavedInstanceStateCalled = false;

	/** True iff in the stopped state */
	private boolean mIsStopped = true;

	/** True iff the steps begin at the next start: the first one, or one after a stop cut them short */
	private boolean mBeginStepsAtStart = true;

	/** The alert shown when the database cannot be downloaded or opened */
	private AlertDialog mDatabaseErrorDialog;

	/** TermsOfUseDialog */
	private Dialog mTermsDialog;

    /** The controller responsible for handling Dialogs correctly */
    private DialogController mDialogController;

	/**
	 * An enum representing the loader steps in sequence
	 */
	protected enum LoaderStepsEnum {
		/**
		 * The flow is set by the switch in loadSteps and by the explicit next-step calls, not by
		 * declaration order: SHOW_SPLASH runs before SHOW_MULTI_EVENT_PICKER although it is
		 * declared after it. Several names are only entry points that share a case with a
		 * neighbour, such as SPLASH_DISPLAYING and WAIT_FOR_SPLASH.
		 */
		START, SHOW_TERMS_OF_USE, TERMS_OF_USE_ACCEPTED, SHOW_MULTI_EVENT_PICKER, LOGIN, SHOW_SPLASH, SPLASH_DISPLAYING, INIT_APP, APP_INITIATED, CHECK_APP_UPDATE, CHECK_DATABASE_AVAILABLE, DATABASE_AVAILABILITY_CHECKED, DATABASE_READY_TO_OPEN, DATABASE_OPEN, CHECK_SECURITY_UPDATE, CHECK_GOOGLE_MAPS_AVAILABLE, GOOGLE_MAPS_AVAILABLE_CHECKED, WAIT_FOR_SPLASH, SHOW_PASSWORD, SHOW_INTERSTITIAL_VIDEO, SHOW_INTERSTITIAL_PICTURE, SAVE_INTERSTITIAL_SHOW_TIME, INTRO, INTRO_DONE, PRELOAD_ASSETS, ROUTE_TO_FIRST_ACTIVITY
	}

	/**
	 * The preference for the video played state
	 */
	private static final String PREF_VIDEO_PLAYED = "com.selbero.azimov.Loader.PREF_VIDEO_PLAYED";

    /**
     * Request code for the intro Activity, followed by the two result codes it may return.
     * onActivityResult matches these, and any other result code runs the INTRO step again.
     */
    public static final int REQUEST_CODE_INTRO = 213;
    public static final int RESULT_CODE_INTRO_DONE = 342;
    public static final int RESULT_CODE_INTRO_EXIT_APP = 300;

	/** Represents the current step index */
	protected LoaderStepsEnum mLoaderSteps = LoaderStepsEnum.START;

	/** Represents the time when splash was applied to the loader */
	protected long mSplashStartTime;
    /**
     * Set when a fragment commit throws IllegalStateException. onStart then begins the steps again
     * from START, and OnFragmentAttached clears the flag.
     */
    private boolean mFragmentCannotLoad = false;

    /**
     * When the download prompt is cancelled, the Activity closes only if Database.isDbPackaged();
     * otherwise no step is scheduled from here.
     */
    @Override
    public void onCancel() {
        if(Database.isDbPackaged()) {
            finish();
        }
    }

    @Override public void onAccept() {

    }

    /**
     * Returns the loader class configured in CONFIG; the multi-event database error dialog
     * recreates this class after clearing the chosen event.
     */
    public static Class getLoaderClass() {
        return CONFIG.loaderClassname();
    }

    /**
     * Bus handler for DbInitTaskedFinished, and the only way the chain reaches DATABASE_OPEN after
     * openAndPrepareDatabase. Theme files are downloaded first. The success flag is ignored, and a
     * synchronous exception also continues, so a theme download failure does not stop startup.
     */
    @Subscribe public void onAppDbInitTasksComplete(DbInitTaskedFinished event) {
        try {
            Theme.downloadThemeFiles(new OnFinishListener() {
                @Override
                public void onFinish(Boolean success) {
                    loadSteps(LoaderStepsEnum.DATABASE_OPEN);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error while downloading theme files from the db", e);
            loadSteps(LoaderStepsEnum.DATABASE_OPEN);
        }
    }

	/**
	 * Sets the orientation lock, registers on the bus, leaves multi-event mode, reads an optional
	 * debug deep link and adds a headless fragment. The steps themselves are started from onStart,
	 * not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Lock the device orientation if configured.
        if(CONFIG.lockDeviceOrientation()) {
            // With the lock configured, tablets follow the sensor in landscape only and other
            // devices in portrait only.
            if (Util.isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

		super.onCreate(savedInstanceState);
        // Registration lets DbInitTaskedFinished reach onAppDbInitTasksComplete;
        // launchNavigationActivity and onDestroy both unregister.
        BusProvider.register(this);

        MultiEventMode.exitMultieventMode(this);

		// As default start with the loader layout.
		setContentView(R.layout.loader_layout);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		// stagingCheck becomes true only when the launch URI's host equals R.string.debug_host,
		// its staging query parameter is exactly "1" and the current database was deleted. Only
		// then does the API root switch to R.string.debug_api_root; for example staging=0, or a
		// failed delete, leaves debug mode off.
		boolean stagingCheck = false;
		Uri data = getIntent().getData();
		if (data != null) {
			String host = data.getHost();
			if (host != null && host.equals(getString(R.string.debug_host))) {
				String staging = data.getQueryParameter("staging");
				if ("1".equals(staging)) {
					if (Database.deleteCurrentDatabase(this)) {
						stagingCheck = true;
						XomoAPI.DEBUG_API_ROOT = getString(R.string.debug_api_root);
					}
				}
			}
		}
		// Populate the Model.DEBUG_MODE
		if (stagingCheck) {
			// Both static values are set on every create, so a normal launch clears any debug API
			// root left by an earlier staging launch.
			Model.DEBUG_MODE = true;
		} else {
			Model.DEBUG_MODE = false;
			// Sets the API_root back to default.
			XomoAPI.DEBUG_API_ROOT = null;
		}

		// The empty fragment is added without a container, so it has no view. The Activity
		// implements its OnFragmentAttachedListener, whose OnFragmentAttached clears
		// mFragmentCannotLoad.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// Create an Empty Fragment and Add it to the FragmentManager
		Fragment emptyFragment = new EmptyFragmentWithCallbackOnResume();
		ft.add(emptyFragment, "Empty Fragment");
		ft.commit();

		// Tag umbel with page view event
		Umbel.getInstance(this).tag(new String[]{ "Apps", "Go" });

        // Begin all non-deferrable dialog management
        mDialogController = new DialogController(this);

	} // onCreate()

    /**
     * Pause and resume are forwarded to the DialogController created in onCreate, so it must exist
     * before the first onPause.
     */
    @Override protected void onPause() {
        super.onPause();
        mDialogController.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        mDialogController.onResume();
    }

    /**
     * Resets the stopped and saved-state flags first, because promptDownloadDatabase reads them
     * while the steps run.
     */
    @Override
	protected void onStart() {
		super.onStart();
		mIsStopped = false;
		mIsSavedInstanceStateCalled = false;
		// A build whose codename is "N" gets only the unsupported dialog, and no step runs.
		if (isSupportedVersion()) {
			// The steps begin at the first start; a later one begins them again only where a stop cut
			// them short: steps under way, or awaited from a screen the Loader opened, go on by themselves.
			if (mBeginStepsAtStart || mFragmentCannotLoad) {
				loadSteps(LoaderStepsEnum.START);
			}
		} else {
			showUnsupportedVersionDialog();
		}
	}

    /**
     * Clears the failed-commit flag once the headless fragment reports back; a later refused
     * commit sets it again.
     */
    @Override
    public void OnFragmentAttached() {
        if (mFragmentCannotLoad)
        { mFragmentCannotLoad = false; }
    }

    /**
     * Returns false when the commit is refused, as putFragmentInLayout explains.
     */
    private boolean putFragmentInContentLayout(Fragment contentFragment) {
        return putFragmentInLayout(contentFragment, R.id.container);
    }

    /**
     * Replaces whatever is in layoutId with the fragment. commit() throws IllegalStateException
     * once state has been saved; that is caught, recorded in mFragmentCannotLoad so onStart
     * restarts the steps, and reported as false. showInterstitialPicture checks the result before
     * starting its timer.
     */
    private boolean putFragmentInLayout(Fragment contentFragment, int layoutId) {
        boolean fragmentAdded = false;

        // Get the fragment manager
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Add the content fragment to the fragment transaction
        ft.replace(layoutId, contentFragment);
        try {
            // Commit the fragment transaction
            ft.commit();
            fragmentAdded = true;
        } catch (IllegalStateException ex) {
            mFragmentCannotLoad = true;
        }

        return fragmentAdded;
    }

	/**
	 * Splash_F calls this when attached. The time stamp lets waitForSplash hold a first-ever
	 * splash for at least 1500 ms from this moment.
	 */
	@Override
	public void OnSplashAttached() {
		mSplashStartTime = System.currentTimeMillis();
		loadSteps(LoaderStepsEnum.SPLASH_DISPLAYING);
	}

	/**
	 * Sets the step passed to this method and runs it on the UI thread.
	 * 
	 * @param loaderStepsEnum
	 *            the {@link LoaderStepsEnum}
	 */
	protected void loadSteps(final LoaderStepsEnum loaderStepsEnum) {
		// Posting lets worker threads, timers and network callbacks advance the chain. The step is
		// stored and run in the same UI-thread task, so the switch sees the step this call passed.
		Util.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mLoaderSteps = loaderStepsEnum;
				loadSteps();
			}
		});
	}

	/** Loads the steps based on the class Enum */
	protected void loadSteps() {

		// A finishing Activity runs no more steps; for example, a splash or interstitial timer
		// that fires after the user backed out stops here.
		if (isFinishing()) {
			finish();
			return;
		}
		// Running any step clears the flag, so onStart does not restart a chain already under way.
		// onStop, promptDownloadDatabase and the interstitial timer set it again when they cut a
		// step short.
		mBeginStepsAtStart = false;

        Log.i(TAG, "load step: " + mLoaderSteps);
		switch (mLoaderSteps) {
			// The Product's custom loading step runs first and calls back to continue with the
			// terms of use.
			case START:
                Product.getInstance().customLoadingStep(new Runnable() {
                    @Override
                    public void run() {
                        loadSteps(LoaderStepsEnum.SHOW_TERMS_OF_USE);
                    }
                }, this);
                break;
			// With no terms text, or terms already accepted, this falls through and shows the
			// splash. Otherwise the chain waits for the Agree button.
			case SHOW_TERMS_OF_USE:
				if (hasTermOfUse() && !isTermOfUseAccepted()) {
					showTermsOfUse();
					return;
				}
			case TERMS_OF_USE_ACCEPTED:
			case SHOW_SPLASH:
				showSplash();
				break;
			// SPLASH_DISPLAYING comes from OnSplashAttached, so the minimum splash time is
			// measured from the attach time.
			case SPLASH_DISPLAYING:
			case WAIT_FOR_SPLASH:
				waitForSplash(LoaderStepsEnum.SHOW_MULTI_EVENT_PICKER);
				return;
			// In a multi-event build with no event chosen, the picker Activity is launched and the
			// loader finishes. Database.init runs before the check after an app update. Otherwise
			// this falls through to the login check.
			case SHOW_MULTI_EVENT_PICKER:
				if (isMultiEventGuide()) {

                    if(Database.isNewAppUpdate()) {
                        Database.init(this);
                    }

					final boolean hasPid = Util.isPidSelected();
					// show multi event picker on startup if no event is selected.
					if (!hasPid) {
						showMultiEventPicker();
						finish();
						return;
					}
				}

			// When a login is needed, loginOnAppStart takes over. After a successful login the
			// chain returns through SHOW_SPLASH to here, and loginOnAppStart then sees
			// api.isLoggedIn() and moves on to INIT_APP.
			case LOGIN:
				if (AttendeeApi.needsLoginOnAppStart(this)) {
					loginOnAppStart();
					return;
				}
			// The encryption key is made on a separate thread, and the chain waits until
			// generateDbEncKey returns. loadSteps then reposts APP_INITIATED to the UI thread.
			case INIT_APP:
				// delete old dbs
				deleteOldDBs();
				// generate enc key in background.
				new Thread() {
					@Override
					public void run() {
						UserData.generateDbEncKey(Controller.getContext());
						loadSteps(LoaderStepsEnum.APP_INITIATED);
					}

				}.start();
				return;
			case APP_INITIATED:
			case CHECK_APP_UPDATE:
				checkAppUpdate();
				return;
			// Model answers through the Database.OnModelInitializeListener methods below, starting
			// with databaseAvailableLocally.
			case CHECK_DATABASE_AVAILABLE:
				Model.step1_initDatabaseAndCache(this, this);
				return;
			// Without a local database, checkForUpdate is asked for one, and its callbacks
			// (progress, prompt, new database ready, error, old app) resume the chain. With one,
			// this falls through to opening it.
			case DATABASE_AVAILABILITY_CHECKED:
				if (!mDatabaseAvailable) {
					Database.checkForUpdate(getApplicationContext(), this);
					return;
				}
			// openAndPrepareDatabase advances nothing itself on success; DATABASE_OPEN is reached
			// from onAppDbInitTasksComplete.
			case DATABASE_READY_TO_OPEN:
				openAndPrepareDatabase();
				return;
			case DATABASE_OPEN:
			case CHECK_SECURITY_UPDATE:
                updateSecurityProvider();
				return;
            case CHECK_GOOGLE_MAPS_AVAILABLE:
                checkGoogleMapsAvailability();
				return;
			// GOOGLE_MAPS_AVAILABLE_CHECKED is the exit of both the security and the maps checks,
			// whatever their outcome.
			case GOOGLE_MAPS_AVAILABLE_CHECKED:
			case SHOW_PASSWORD:
				showPassword();
				return;
			case SHOW_INTERSTITIAL_VIDEO:
				showInterstitialVideo();
				return;
			// The interval is checked again here because this step is also reached from
			// onCompletion after the video. shouldShowInterstitial sets mInterstitialShown as a
			// side effect.
			case SHOW_INTERSTITIAL_PICTURE:
				if (!shouldShowInterstitial()) {
					loadSteps(LoaderStepsEnum.SAVE_INTERSTITIAL_SHOW_TIME);
					return;
				}
				showInterstitialPicture();
				return;
			// The time is recorded only when an interstitial was due, so the next one waits
			// INFO.interstitialIntervalHours() from now. The case falls through to INTRO either
			// way.
			case SAVE_INTERSTITIAL_SHOW_TIME:
				if (mInterstitialShown) {
					// Save the time in the pref
					Prefs.getInstance().put(LAST_TIME_INTERSTITIAL_SHOWN, 
							System.currentTimeMillis());
				}
			// Startup intros open LoaderIntro_Activity, and the chain resumes in onActivityResult.
			// The braces keep introsList local to this case.
			case INTRO: {
                final List<Intro> introsList = Intro.getIntrosForPage(Controller.getContext(), Intro.IntroPage.STARTUP);
                if (introsList != null && !introsList.isEmpty()) {
                    showIntroScreen();
                    return;
                }
            }
            // onPreLoad is the hook for subclasses; its default moves straight to routing.
            case INTRO_DONE:
			case PRELOAD_ASSETS:
				onPreLoad();
				return;
			// Marks the app started, runs the subclass setup, then routes away. Every enum value
			// has a case, so the empty default is never reached.
			case ROUTE_TO_FIRST_ACTIVITY:
                sAppStarted = true;
                runCustomSetup();
				launchNavigationActivity();
			default:
		}
	}

    /**
     * Rejects only builds whose Build.VERSION.CODENAME is exactly "N"; release builds report "REL"
     * there and pass.
     */
    private boolean isSupportedVersion() {
        return ! Build.VERSION.CODENAME.equals("N");
    }

    /**
     * A session already present skips straight to INIT_APP. Otherwise a launch Nav that asks for
     * passwordless login supplies its token and refresh value, and any other case goes through the
     * interactive authenticate flow.
     */
    private void loginOnAppStart() {
        final AttendeeApi api = AttendeeApi.getInstance();
        if(api.isLoggedIn()) {
            loadSteps(LoaderStepsEnum.INIT_APP);
        } else {
            final Nav nav = buildNav();
            if(nav != null && nav.isPasswordlessLogin()) {
                passwordLessAuthenticate(nav);
            } else {
                authenticate();
            }
        }
    }

    /**
     * The navigation extra is removed once the attempt finishes, so later buildNav calls no longer
     * find it there. Intent data, if any, is left in place.
     */
    private void passwordLessAuthenticate(Nav nav) {
        final AttendeeApi api = AttendeeApi.getInstance();
        final boolean isMulti = getResources().getBoolean(R.bool.CONFIG_multi_db_picker);
        api.passwordLessAuthenticate(nav.getToken(), nav.getRefresh(), new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                getIntent().removeExtra("navigation");
                final boolean isLoggedIn = api.isLoggedIn();

                // A null result with no session in a multi-event build clears the chosen database
                // and opens the picker. A true result or an existing session continues at
                // SHOW_SPLASH. Anything else, for example false with no session, shows a failure
                // alert and restarts from START.
                if (success == null && !isLoggedIn && isMulti) {
                    PrefsGlobal.getInstance().remove("currentDbName");
                    showMultiEventPicker();
                } else if ((success != null && success) || isLoggedIn) {
                    loadSteps(LoaderStepsEnum.SHOW_SPLASH);
                } else {
                    //show that we failed the login.
                    AlertUtil.getPopupAlert().text(R.string.api_generic_failure_message).show();
                    loadSteps(LoaderStepsEnum.START);
                }
            }
        });
    }

    /**
     * A null result with no session means the login was left: multi-event builds return to the
     * picker with the chosen database cleared, and other builds finish. A true result or a session
     * continues at SHOW_SPLASH; a false result with no session matches neither branch, so no step
     * is scheduled from here.
     */
    private void authenticate() {
        final AttendeeApi api = AttendeeApi.getInstance();
        final boolean isMulti = getResources().getBoolean(R.bool.CONFIG_multi_db_picker);
        api.authenticate(this, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                final boolean isLoggedIn = api.isLoggedIn();
                if (success == null && !isLoggedIn) {
                    if( isMulti ) {
                        PrefsGlobal.getInstance().remove("currentDbName");
                        showMultiEventPicker();
                    } else {
                        finish();
                    }

                } else if ((success != null && success) || isLoggedIn) {
                    loadSteps(LoaderStepsEnum.SHOW_SPLASH);
                }
            }
        });
    }

    /**
     * The dialog is not cancellable, so OK, which finishes the Activity, is the only way out.
     * Showing it is posted to the UI thread.
     */
    private void showUnsupportedVersionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.unsupported_os_title).setMessage(R.string.unsupported_os_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Delete old databases that aren't needed
     */
	private void deleteOldDBs() {
		Database.cleanUpOldDBs();
	}

	/**
	 * Returns true iff the current app is a multi event guide
	 * 
	 * @return true iff the current app is a multi event guide
	 */
	protected boolean isMultiEventGuide() {
		return getResources().getBoolean(R.bool.CONFIG_multi_db_picker);
	}

	/**
	 * Gets the version the current application.
	 * 
	 * @return the version of the current application
	 */
	public int getVersion() {
		// Reads versionCode from PackageManager and returns 0 when the package lookup throws
		// NameNotFoundException.
		final PackageManager pm = getPackageManager();
		int version = 0;
		try {
			final PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			version = pi.versionCode;
		} catch (NameNotFoundException e) {
			Log.e(TAG, "getVersion", e);
		}

		return version;
	}

    /**
     * Run any custom setup operations that are needed before handing
     * control to the first {@link Activity}.
     */
    protected void runCustomSetup() {
        // child specific implementations
    }

	/** Checks for a new update on the play store */
	protected void checkAppUpdate() {
		// Check if internet is connected and if the version check url exists
		if (NetworkUtil.isInternetConnected() && !TextUtils.isEmpty(CONFIG
                .PLAYSTOREVERSIONURL())) {

			// The version check runs only when online and with a PLAYSTOREVERSIONURL set;
			// otherwise loading goes straight to CHECK_DATABASE_AVAILABLE. The reply must be JSON
			// with an integer version and string title and description.
			HttpQueue.addTask(new StringDownloader(CONFIG.PLAYSTOREVERSIONURL(), new OnStringListener() {
						@Override
						public void onStringReady(boolean success, String response, boolean onNewThread) {
							// The title and description are one-element arrays so the inner
							// listeners can read values assigned inside the try. update is set
							// only after version, title and description all parse, so a failed
							// download or a malformed reply (a null response, or one missing
							// description) continues loading as if no update exists.
							boolean update = false;
							final String[] title = new String[]{"App Update Available"};
							final String[] description = new String[]{"There is a "
									+ "new update available. Please click upgrade "
									+ "to be directed to the Play store."};
							try {
								final JSONObject versionObject = new JSONObject(response);
								final int versionNo = versionObject.getInt("version");
								title[0] = versionObject.getString("title");
								description[0] = versionObject.getString(
								        "description");
								// Example: a reply version of 42 against an installed code of 41
								// offers the update; 41 or lower continues loading.
								if (versionNo > Util.getVersionCode()) {
									update = true;
								}
							} catch (Exception e) {
								Log.e(TAG, "checkAppUpdate", e);
							}
							if (update) {
								// Debug builds only show a short alert and continue loading.
								if (Util.isDebugBuild()) {
									Util.runOnUiThread(new Runnable() {
											public void run() {
												AlertUtil.getPopupAlert().text
														(title[0] + " - " + description[0])
														.duration(IAlertBuilder.Duration.SHORT)
														.show();
											}
										});
									loadSteps(LoaderStepsEnum.CHECK_DATABASE_AVAILABLE);
								} else {
									// Release builds get a non-cancellable dialog: Upgrade calls
									// Util.market and finishes the loader, and Later continues
									// with the database check.
									final AlertDialog.Builder builder = new AlertDialog.Builder(
                                            Loader.this);
									builder.setCancelable(false);
									builder.setTitle(title[0])
											.setMessage(description[0]);
									builder.setPositiveButton(R.string.upgrade,
															  new DialogInterface.OnClickListener() {
																  public void onClick(
																		  DialogInterface dialog,
																		  int id) {
																	  Util.market(
																			  Loader.this,
																			  getString(
																					  R.string.upgrade)
																					  + "...");
																	  finish();
																  }
															  });
									builder.setNegativeButton(R.string.upgrade_later,
															  new DialogInterface.OnClickListener() {
																  public void onClick(
																		  DialogInterface dialog,
																		  int id) {
																	  loadSteps(LoaderStepsEnum.CHECK_DATABASE_AVAILABLE);
																  }
															  });
									// The string listener may run on a worker thread
									// (onNewThread), so the dialog is shown from a runnable posted
									// to the UI thread.
									Util.runOnUiThread(new Runnable() {
										public void run() {
											builder.create().show();
										}
									});
								}
							} else {
								loadSteps(LoaderStepsEnum.CHECK_DATABASE_AVAILABLE);
							}
						}
					}
			));
		} else {
			loadSteps(LoaderStepsEnum.CHECK_DATABASE_AVAILABLE);
		}
	}

    /**
     * On success the chain goes on to the maps check. A user-resolvable Play services error
     * prompts for an upgrade; any other error skips the maps check and goes to the password step.
     */
    protected void updateSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                loadSteps(LoaderStepsEnum.CHECK_GOOGLE_MAPS_AVAILABLE);
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
                if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
                    // The Google Play services APK is old, disabled, or not
                    // present, show notification to the user
                    // Recoverable error. Show a dialog prompting the user to
                    // install/update/enable Google Play services.
                    askForGooglePlayServicesUpgrade(errorCode);
                } else {
                    loadSteps(LoaderStepsEnum.GOOGLE_MAPS_AVAILABLE_CHECKED);
                }
            }
        });
    }

	/** Checks if google maps is available on this device */
	protected void checkGoogleMapsAvailability() {
		// Without OpenGL ES 2 support the Play services check is skipped. Only a non-SUCCESS
		// result that is user-resolvable stops to ask; every other result continues to the
		// password step.
		if (Util.isOpenGlV2Ready(this)) {
            int playServicesResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                    getApplicationContext());
			if (playServicesResult != ConnectionResult.SUCCESS) {
				if (GoogleApiAvailability.getInstance().isUserResolvableError(
                        playServicesResult)) {
					askForGooglePlayServicesUpgrade(playServicesResult);
				} else {
					loadSteps(LoaderStepsEnum.GOOGLE_MAPS_AVAILABLE_CHECKED);
				}
			} else {
				loadSteps(LoaderStepsEnum.GOOGLE_MAPS_AVAILABLE_CHECKED);
			}
		} else {
			loadSteps(LoaderStepsEnum.GOOGLE_MAPS_AVAILABLE_CHECKED);
		}
	}

    /**
     * The message inserts the app name into the upgrade text. Continue without resumes the chain;
     * Upgrade hands over to showPlayServicesUpgrade, which ends the loader instead of resuming.
     * The dialog is not cancellable, so one of the two buttons must be chosen.
     */
    private void askForGooglePlayServicesUpgrade(final int errorCode) {
        // show dialog to ask user to upgrade and listen to their response.
        AlertDialog googlePlayDialog = new AlertDialog.Builder(
                this).setTitle("").setMessage(String.format(getString(R.string.google_play_services_upgrade_needed), getString(R.string.app_name)))
                .setNegativeButton(R.string.google_play_services_continue_without,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadSteps(LoaderStepsEnum.GOOGLE_MAPS_AVAILABLE_CHECKED);
                    }
                }).setPositiveButton(R.string.google_play_services_upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showPlayServicesUpgrade(errorCode);
                    }
                }).setCancelable(false).create();
        googlePlayDialog.show();
    }

    /**
     * Shows the Play services error dialog with request code 0. Dismissing it in any way finishes
     * the loader rather than returning to the chain.
     */
    private void showPlayServicesUpgrade(int errorCode) {
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, errorCode, 0);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }

	/** Shows the MultiEventPicker */
	protected void showMultiEventPicker() {
		MultiEventPicker.launch(this);
	}

	/** Shows the Splash screen. */
	protected void showSplash() {
		// The chain resumes when Splash_F calls OnSplashAttached. If the commit is refused,
		// mFragmentCannotLoad makes the next onStart restart from START.
		Fragment splash = new Splash_F();
		putFragmentInContentLayout(splash);
	}

	/**
	 * Waits for the splash
	 * @param nextStep the next {@link LoaderStepsEnum}
	 */
	protected void waitForSplash(final LoaderStepsEnum nextStep) {
		// The Timer runs the task on its own thread, and loadSteps reposts the next step to the UI
		// thread.
		final TimerTask waitForSplashNext = new TimerTask() {
			@Override
			public void run() {
				loadSteps(nextStep);
			}
		};
		String PREF_SPLASH_SHOWN = "PREF_splash_shown";
		// If splash not shown already
		if (!PrefsGlobal.getInstance().contains(PREF_SPLASH_SHOWN)) {
			long currentTime = System.currentTimeMillis();
			final long runTime = currentTime - mSplashStartTime;
			int minSplashTime = 1500;
			if (runTime < minSplashTime) {
				new Timer().schedule(waitForSplashNext, minSplashTime - runTime);
			} else {
				waitForSplashNext.run();
			}
			PrefsGlobal.getInstance().put(PREF_SPLASH_SHOWN, true);
		} else {
			waitForSplashNext.run();
		}
	}

	/**
	 * Returns true iff the interstitial should be shown based on if the
	 * expiration time has passed
	 * 
	 * @return true iff the interstitial should be shown based on if the
	 *         expiration time has passed
	 */
	protected boolean shouldShowInterstitial() {
		// An interstitial is due once at least interstitialIntervalHours have passed since the
		// stored time; with nothing stored the default 0 makes it due. Example: with a 24 h
		// interval, last shown 30 h ago gives true and sets mInterstitialShown, while 10 h ago
		// gives false.
		boolean shouldShowInterstitial = true;
		final long lastHadToShowTime = Prefs.getInstance().get(LAST_TIME_INTERSTITIAL_SHOWN, 0L);
		final long expiration = INFO.interstitialIntervalHours() * DateUtils.HOUR_IN_MILLIS;
		// current time
		final long currentTime = System.currentTimeMillis();

		if (currentTime - lastHadToShowTime >= expiration) {
			mInterstitialShown = true;
		} else {
			shouldShowInterstitial = false;
		}
		return shouldShowInterstitial;
	}

	/** Callback method for ModelInitializeListener interface */
	@Override
	public void databaseAvailableLocally(boolean databaseAvailable) {
		// Stores the answer for the DATABASE_AVAILABILITY_CHECKED case, which reads it.
		mDatabaseAvailable = databaseAvailable;
		loadSteps(LoaderStepsEnum.DATABASE_AVAILABILITY_CHECKED);
	}

	/** Callback method for ModelInitializeListener interface */
	@Override
	public void setDatabaseDownloadProgress(final int downloadprogress) {
		// May be called from a download thread, so UI work is posted. The dialog is created on the
		// first report and kept in mProgressDialogDownload; progress of 100 or more dismisses it.
		// For example, reports of 0, 35 and 100 show, update and then close it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					if (mProgressDialogDownload == null) {
						mProgressDialogDownload = new ProgressDialog(Loader.this);
						mProgressDialogDownload
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialogDownload
								.setTitle(R.string.downloading_new_database);
						mProgressDialogDownload.setCancelable(false);
						mProgressDialogDownload.show();
					}
					mProgressDialogDownload.setProgress(downloadprogress);
					if (downloadprogress >= 100) {
						mProgressDialogDownload.dismiss();
					}
				}

			}
		});
	}

	/** Callback method for ModelInitializeListener interface */
	@Override
	public void onNewDatabaseReady() {
		// Closes any leftover progress dialog and moves on to opening the database.
		// onOldAppAlertDismiss also calls this when the file on disk is valid.
		if (mProgressDialogDownload != null) {
			if (!isFinishing()) {
				mProgressDialogDownload.dismiss();
			}
		}
		loadSteps(LoaderStepsEnum.DATABASE_READY_TO_OPEN);
	}

	/**
	 * Attempts to open the database.
	 * If it can't be opened, an error dialog is shown.
	 */
	public void openAndPrepareDatabase() {
        // Any exception from openAvailableDatabase counts as not open, so both a false result and
        // a throw lead to the error dialog.
        boolean isDbOpen = false;
        try {
            isDbOpen = Database.openAvailableDatabase(this);
        } catch (Exception e) {
            Log.e(TAG, "Error opening the database", e);
        }

        if (!isDbOpen) {
            onDatabaseDownloadError(getString(R.string.error_unable_to_open_database));
        }
	}

	/** Callback method for ModelInitializeListener interface */
	@Override
	public void onDatabaseDownloadError(final String message) {
		// Builds the dialog on the UI thread and keeps it in mDatabaseErrorDialog, so onStop can
		// dismiss it and begin the steps again at the next start.
		Util.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Loader.this);
				builder.setMessage(message);
				mDatabaseErrorDialog = builder.create();
				// Multi-event builds offer Try again, which forces an update check by passing
				// true, and OK, which clears the chosen event and recreates the loader.
				// Single-event builds offer Quit and Try again. Cancelling finishes the Activity
				// in both cases.
				if (isMultiEventGuide()) {

					mDatabaseErrorDialog
							.setButton(DialogInterface.BUTTON_NEGATIVE,
									getString(R.string.internet_connection_required_schedule_try_again),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											Database.checkForUpdate(getApplicationContext(),
													Loader.this, true);
										}
									});
					mDatabaseErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									/** When the user clicks ok we ask the user to pick an
                                     * different database. */
                                    Model.clearCurrentPid();
                                    Util.recreateActivity(Loader.this, getLoaderClass());
								}
							});
					mDatabaseErrorDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialogInterface) {
									finish();
								}
							});
				} else {
					mDatabaseErrorDialog
							.setButton(DialogInterface.BUTTON_NEGATIVE,
									getString(R.string.internet_connection_required_schedule_quit),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											finish();
										}
									});
					mDatabaseErrorDialog
							.setButton(DialogInterface.BUTTON_POSITIVE,
									getString(R.string.internet_connection_required_schedule_try_again),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											Database.checkForUpdate(getApplicationContext(),
													Loader.this);
										}
									});
					mDatabaseErrorDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialogInterface) {
									finish();
								}
							});
				}
				// Not shown while finishing, so no window is added for a closing Activity.
				if (!isFinishing()) {
					mDatabaseErrorDialog.show();
				}
			}
		});
	}
	
	/** Callback method for ModelInitializeListener interface */
	@Override
	public void promptDownloadDatabase(final String url) {
		// The prompt is shown only when the Activity can still commit fragment state (started,
		// state not saved) and no prompt with this tag exists, so repeated calls do not stack
		// dialogs. When stopped or state is saved, mBeginStepsAtStart makes the next onStart run
		// the steps again so the prompt is requested anew.
		if (!isFinishing() && !mIsStopped && !mIsSavedInstanceStateCalled &&
                getSupportFragmentManager().findFragmentByTag("network_download_dialog") == null) {
			DialogFragment networkDownloadPrompt = NetworkDownloadDialogFragment.createDialog(url);
			networkDownloadPrompt.show(getSupportFragmentManager(),
					"network_download_dialog");
		} else if (mIsStopped || mIsSavedInstanceStateCalled) {
			mBeginStepsAtStart = true;
		}
	}
	
	/** Callback method for ModelInitializeListener interface */
	@Override
	public void onOldAppError() {
		// Shows the upgrade message. OK, back and any other dismissal all end in
		// onOldAppAlertDismiss through the dismiss listener.
		Util.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Loader.this)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// the dismiss listener goes on with the steps
								dialog.dismiss();
							}
						});
				builder.setMessage(SEMANTICS.upgradeApplication());
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						onOldAppAlertDismiss();
					}
				});
				dialog.show();
			}
		});
	}
	
	/**
	 * Called when the Old App alert has been dismissed by the user.
	 */
	private void onOldAppAlertDismiss() {
		// A valid database already on disk lets loading go on as if a new one were ready;
		// otherwise the loader finishes.
		if (Database.isDbValid(Database.getDatabasePathFile())) {
			// Proceed if the current database is valid
			onNewDatabaseReady();
		} else {
			finish();
		}
	}

	/** Shows the password prompt if needed else continues the loading steps. */
	protected void showPassword() {
		// Prompts only when Settings holds a non-empty app_password that has not been accepted
		// before. Acceptance is stored in PrefsGlobal, so later launches skip the prompt.
		String pass = Settings.getString("app_password", null);
		boolean passwordAccepted = PrefsGlobal.getInstance().get("app_password_accepted",
                false);
		if (!TextUtils.isEmpty(pass) && !passwordAccepted) {
			showLoginDialog();
		} else {
			loadSteps(LoaderStepsEnum.SHOW_INTERSTITIAL_VIDEO);
		}
	}

	/** Shows a login dialog prompting the user to enter a password */
	protected void showLoginDialog() {
		// Only the password is compared with Settings app_password; the username and domain are
		// passed in but not checked. Cancel opens the picker with the event cleared in multi-event
		// builds, and finishes the loader in every build.
		final LoginDialog dialog = new LoginDialog(this,
				new LoginDialog.OnLoginDialogListener() {

					@Override
					public void onLoginClick(String username, String password,
							String domain) {
						if (password.equals(Settings.getString("app_password"))) {
							PrefsGlobal.getInstance().put("app_password_accepted", true);
							loadSteps(LoaderStepsEnum.SHOW_INTERSTITIAL_VIDEO);
						} else {
							showWrongPasswordAlert();
						}
					}

					@Override
					public void onResetPasswordClick() {
						// Do nothing
					}

					@Override
					public void onCreateAccountClick() {
						// Do nothing
					}

					@Override
					public void onEmptyUsernameOrPassword() {
						showEmptyUsernameOrPasswordAlert();
					}

					@Override
					public void onCancelClick() {
						if (isMultiEventGuide()) {
                            Model.clearCurrentPid();
							showMultiEventPicker();
						}
						finish();
					}
				});
		// The username field is shown only when app_username is set. The dialog is not
		// cancellable, so leaving it goes through onCancelClick.
		dialog.setShowAllMessages(false);
		dialog.setUsernameVisible(!TextUtils.isEmpty(Settings
				.getString("app_username")));
		dialog.setTitle(Settings.getString("app_password_title", ""));
		dialog.setMessage(Settings.getString("app_password_subtitle", ""));
		dialog.setCancelable(false);
		dialog.show();
	}

	/** Pops a wrong password alert to the user */
	protected void showWrongPasswordAlert() {
		// Password-only guides (no app_username) get R.string.password_error; guides with a
		// username get the configured login failure message.
		showErrorAlert(TextUtils.isEmpty(Settings.getString("app_username")) ? getString(R.string.password_error)
                : SEMANTICS.loginDialogFailureDialogMessage());
	}

	/** Pops up an empty username/password alert. */
	protected void showEmptyUsernameOrPasswordAlert() {
		showErrorAlert(TextUtils.isEmpty(Settings.getString("app_username")) ? getString(R.string.password_error)
                : getString(R.string.login_password_error));
	}

	/** Pops an error alert to the user. */
	protected void showErrorAlert(String errorMessage) {
		// Try again opens a fresh login dialog, and Close finishes the loader.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(errorMessage);
		alert.setPositiveButton(R.string.login_try_again,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						showLoginDialog();
					}
				});
		alert.setNegativeButton(R.string.close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				});
		alert.create().show();
	}

	/** Shows the interstitial screen */
	protected void showInterstitialVideo() {

		// When the interval has not passed, both the video and the picture are skipped. The video
		// plays only when enabled in resources and never played before (PREF_VIDEO_PLAYED);
		// otherwise the picture step runs. After the video, the chain resumes in onCompletion.
		if (!shouldShowInterstitial()) {
			loadSteps(LoaderStepsEnum.SAVE_INTERSTITIAL_SHOW_TIME);
		} else {
			boolean videoPlayed = Prefs.getInstance().get(PREF_VIDEO_PLAYED, false);
			if (getResources().getBoolean(R.bool.info_interstitial_video_enabled) && !videoPlayed) {
				// VideoPlayer_F receives its source as a Nav with path /video and target video,
				// packed into its arguments.
				Fragment video = new VideoPlayer_F();
				Nav loadingVideo = new Nav("/video");
				loadingVideo.setTargetUrl("video");
				Bundle bundle = new Bundle();
				NavUtil.insertNavToBundle(loadingVideo, bundle);
				video.setArguments(bundle);
				putFragmentInContentLayout(video);
			} else {
				loadSteps(LoaderStepsEnum.SHOW_INTERSTITIAL_PICTURE);
			}
		}
	}

	/** Callback method to detect when media player has finished */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The played flag is stored before moving on, so the video is offered only once.
		Prefs.getInstance().put(PREF_VIDEO_PLAYED, true);
		loadSteps(LoaderStepsEnum.SHOW_INTERSTITIAL_PICTURE);
	}

	/** Shows the interstitial picture */
	protected void showInterstitialPicture() {
		// The timer starts only if the commit succeeded. For example, a duration of 5 seconds
		// schedules it at 5000 ms.
		Fragment interstitial = new Interstitial_F();
		boolean fragmentAdded = putFragmentInContentLayout(interstitial);
		if (fragmentAdded) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					// mInterstitialSkipped lets only the first of the timer and onSkip advance the
					// chain. If the app is in the background when the timer fires, the steps are
					// marked to begin again at the next start instead.
					if (!mInterstitialSkipped && AzimovBase_Activity.isForeground()) {
						mInterstitialSkipped = true;
						loadSteps(LoaderStepsEnum.SAVE_INTERSTITIAL_SHOW_TIME);
					} else if (!mInterstitialSkipped) {
						mBeginStepsAtStart = true;
					}
				}
			}, INFO.interstitialDurationSecs() * 1000);
		}
	}

	/** Interstitial has been skipped */
	@Override
	public void onSkip() {
		// Ignored after the first skip or after the timer has already advanced.
		if (!mInterstitialSkipped) {
			mInterstitialSkipped = true;
			loadSteps(LoaderStepsEnum.SAVE_INTERSTITIAL_SHOW_TIME);
		}
	}

	/**
	 * Pre load and cache the files if need be.
	 */
	protected void onPreLoad() {
		// Proceed to the next loading step by default
		loadSteps(LoaderStepsEnum.ROUTE_TO_FIRST_ACTIVITY);
	}

	
	/**
	 * Whether or not the current guide has terms of use text specified.
	 */
	protected boolean hasTermOfUse() {
		// An empty terms string in resources turns the terms step off.
		return !TextUtils.isEmpty(getString(R.string.loader_terms_of_use_html_message));
	}

	/**
	 * Returns true iff the terms of use has been accepted
	 */
	protected boolean isTermOfUseAccepted() {
		return PrefsGlobal.getInstance().get(PREF_TERMS_OF_USE_ACCEPTED, false);
	}

	/**
	 * Shows the terms of use
	 */
	protected void showTermsOfUse() {
		// Inflate the terms of use view
		final LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with a null parent because it becomes the dialog's custom view.
		final View customView = inflater.inflate(R.layout.terms_of_use, null);
		final TextView htmlMessageTV = (TextView) customView.findViewById(R.id.message);
		ViewUtil.setDescriptionText(getString(R.string.loader_terms_of_use_html_message),
                htmlMessageTV, true);
		// Kept in mTermsDialog so onStop can dismiss it, and both buttons clear the field.
		// Disagree finishes the loader; Agree stores acceptance globally, so later launches skip
		// the terms.
		mTermsDialog = new AlertDialog.Builder(this).setTitle(R.string.loader_terms_of_use_title)
				.setView(customView).setNegativeButton(R.string.Disagree,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mTermsDialog = null;
								finish();
							}
						}).setPositiveButton(R.string.Agree,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mTermsDialog = null;
								PrefsGlobal.getInstance().put(PREF_TERMS_OF_USE_ACCEPTED,
										true);
								loadSteps(LoaderStepsEnum.TERMS_OF_USE_ACCEPTED);
							}
						}).setCancelable(false).create();
		mTermsDialog.show();
	}

    /**
     * Return the {@link Nav} associated with this {@link Loader} initialization (if any).
     */
    @Nullable
    private Nav buildNav() {
        Nav nav = null;
        Uri uri;
        // Intent data takes priority over the navigation extra.
        Uri data = getIntent().getData();
        if (data != null) {
            uri = data;
        } else {
            uri = getIntent().getParcelableExtra("navigation");
        }

        // For a /messages path carrying remote-input results, the reply text from
        // extra_voice_reply is put into the Nav and the URI is rebuilt from it. For example, a
        // notification reply of "ok" yields a Nav whose message is ok.
        if(uri != null && uri.getPath().startsWith("/messages")) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(getIntent());
            if (remoteInput != null) {
                CharSequence reply = remoteInput.getCharSequence("extra_voice_reply");
                Nav tmpNav = new Nav(uri);
                if (reply != null) {
                    tmpNav.setMessage(reply.toString());
                }
                uri = tmpNav.toUri();
            }
        }

        if (uri != null) {
            nav = new Nav(uri);
        }
        return nav;
    }


	/**
	 * Routes to the first activity
	 */
	public void launchNavigationActivity() {
		// The result is null only when the intent has neither data nor a navigation extra.
		Intent launchApp = new Intent(Intent.ACTION_MAIN);
        launchApp.setClass(this, DualPanelActivity.class);

        // If the app was opened from a notification, clear that notification.
        if(getIntent().getData() == null &&
                getIntent().hasExtra("com.selbero.azimov.constants.NOTIFICATION_ID")) {
            int notificationId = getIntent().getIntExtra("com.selbero.azimov.constants.NOTIFICATION_ID", 0);
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }

        Nav nav = buildNav();
		// A launch Nav is passed on as the navigation extra with SINGLE_TOP and CLEAR_TOP. A
		// beacon click-through is tracked only when both the beacon major and the action ID are
		// non-empty.
		if(nav != null) {
			launchApp.putExtra("navigation",nav.toUri());
            launchApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //Beacon "Click Through" GA Event
            String major = nav.getBeaconMajor();
            String actionId = nav.getBeaconActionId();

            if (!TextUtils.isEmpty(major) && !TextUtils.isEmpty(actionId)) {
                String category = "Beacons";
                String action = "Click Throughs";
                String message = String.format("ID:%s Act:%s Btn:%s", major, actionId, nav);

                Analytics.getInstance().trackEvent(category, action, message);
            }
		}
        // Unregistered before leaving so bus events no longer reach this loader; onDestroy also
        // calls unregister.
        BusProvider.unregister(this);
		startActivity(launchApp);
		finish();
		// Zero animations make the switch to DualPanelActivity appear instant.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Recorded so promptDownloadDatabase shows no DialogFragment after state is saved; onStart
		// clears it.
		mIsSavedInstanceStateCalled = true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Dismissing both dialogs avoids leaked windows. If either was showing, mBeginStepsAtStart
		// is set, so the next onStart runs the steps from START and the dialog comes back through
		// its step.
		mIsStopped = true;
        if (mTermsDialog != null) {
            // Prevents dialog window leaks; the steps begin again at the next start to show it again.
            mBeginStepsAtStart |= mTermsDialog.isShowing();
            mTermsDialog.dismiss();
        }
        if (mDatabaseErrorDialog != null) {
            // Prevents dialog window leaks; the steps begin again at the next start to show it again.
            mBeginStepsAtStart |= mDatabaseErrorDialog.isShowing();
            mDatabaseErrorDialog.dismiss();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		BusProvider.unregister(this);
	}

    /**
     * Show the Intro Screen for this app.
     */
    protected void showIntroScreen() {
        // Started for a result so onActivityResult can continue loading or exit.
        Intent intent = new Intent(this, LoaderIntro_Activity.class);
        startActivityForResult(intent, REQUEST_CODE_INTRO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Done continues at INTRO_DONE and exit finishes. Any other result, such as a back press,
        // runs INTRO again, which reopens the intro while startup intros exist. Other request
        // codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_INTRO: {
                if (resultCode == Loader.RESULT_CODE_INTRO_DONE) {
                    // Intro was done. Proceed with loading.
                    loadSteps(LoaderStepsEnum.INTRO_DONE);
                } else if (resultCode == Loader.RESULT_CODE_INTRO_EXIT_APP) {
                    // Exit the app
                    finish();
                } else {
                    loadSteps(LoaderStepsEnum.INTRO);
                }
            }
            break;
        }
    }
}
