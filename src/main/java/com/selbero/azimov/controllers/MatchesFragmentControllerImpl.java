/*
 * Backs a list screen of matches: it loads matches from a local cache on a background thread, asks
 * the server for fresh ones, groups the results into rows for a shared adapter, and falls back to
 * an empty view chosen by login and permission state. The constructor wires the adapter to the
 * same mMatchGroups list that later loads clear and refill in place. populateData starts each
 * load, and bus events reload the list; these arrive only between onResume and onPause.
 * createHeaderView must run before createEmptyView, and createEmptyView before populateData,
 * because those paths use mHeaderView and mEmptyView without null checks. A long press starts an
 * action mode in which taps toggle selection, and the delete item hides the selected matches and
 * reloads.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.config.SEMANTICS;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.MatchesAdapter;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.factories.MatchRowFactory;
import com.selbero.azimov.factories.MatchViewFactory;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.IApiMatch;
import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.interfaces.MatchesController;
import com.selbero.azimov.interfaces.MatchesFragmentController;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.MatchFilter;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.MatchesDownloaded;
import com.selbero.azimov.pojo.MatchGroup;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.MatchesApiRegistry;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.BottomBarView;
import com.selbero.azimov.view.MatchView;
import com.selbero.azimov.view.emptyview.EmptyView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MatchesFragmentControllerImpl implements MatchesFragmentController {

    private static final String TAG = MatchesFragmentControllerImpl.class.toString();
    /**
     * Hosting activity; it is cast to FragmentActivity for login and to AppCompatActivity for the
     * action mode, so the host must be both.
     */
    protected final Activity mActivity;
    private final FragmentPlacement mFragmentPlacement;
    private final MatchesAdapter mAdapter;
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread.
     */
    private final Handler mHandler;
    private final Nav mNav;
    /**
     * Cached dual-pane flag; populateData pushes changes to the row factory, and each new
     * MatchGroup is built with it.
     */
    private boolean mIsLandscape;

    /* List of Match Types */
    protected List<IApiMatch.Type> mMatchTypes = new ArrayList<>();

    /* List of Match Groups created from the Matches received from the controller */
    private List<MatchGroup> mMatchGroups;


    /**
     * Non-null only while the contextual bar is shown; the click listener uses it as the
     * selection-mode flag.
     */
    private ActionMode mActionMode;
    /**
     * Stays null until createBottomBar receives a view; updateBottomBar does nothing until then.
     */
    private BottomBarView mBottomBarView;

    private MatchViewFactory mMatchViewFactory;
    private MatchRowFactory mMatchRowFactory;
    private String mApiSource;
    /**
     * This single instance is handed to every background load. Its show-on-now flag is toggled by
     * the bottom bar, and its has-on-now flag is reset before each filtering and read when the bar
     * is rebuilt.
     */
    private MatchFilter mMatchFilter;
    private MatchesController mMatchesController;

    /* Each MatchView that user has activated with ActionMode */
    private Set<MatchView> mSelectedMatchViews = new HashSet<>();

    /* Header view */
    protected View mHeaderView;

    /**
     * Empty View
     */
    protected EmptyView mEmptyView;

    /**
     * Context
     */
    protected Context mContext = Controller.getContext();

    @Override
    public void populateData() {
        // Re-evaluated on each call because the pane layout can differ from the one seen at
        // construction; the row factory is told only when the value changes.
        boolean isLandscape = Util.isTabletInDualPane(mActivity, mFragmentPlacement);
        if (isLandscape != mIsLandscape) {
            mIsLandscape = isLandscape;
            mMatchRowFactory.updateOrientation(mIsLandscape);
        }

        // Shown before the load; the load then switches it to its loading state through the
        // handler.
        mEmptyView.setVisibility(View.VISIBLE);
        loadSavedRecommendations();
        // The request runs alongside the cache load; new data reaches the list only through
        // onMatchesDownload, which reloads the cache.
        sendRequest();
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void createHeaderView(ViewGroup header) {

        // With attachToRoot true, inflate returns the header container itself, so mHeaderView
        // refers to that container and later visibility changes hide or show all of it.
        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.header_matches, header, true);

        TextView txtInstructionsTitle = (TextView) mHeaderView.findViewById(R.id.txt_instructions_title);
        txtInstructionsTitle.setText(SEMANTICS.matchesInstructionsTitle());

        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if we are already logged in...
                Attendee currentAttendee = AttendeeApi.getInstance().getCurrentAttendee();
                // A logged-in user with a known attendee goes to tag selection keyed by the
                // attendee serial; everyone else is sent to the profile form.
                if (AttendeeApi.getInstance().isLoggedIn() && currentAttendee != null) {
                    Nav nav = new Nav("/tags_selection");
                    // Note: the serial needs to be a String
                    nav.setSerial("" + currentAttendee.serial());

                    ReplaceInfoUtil.post(nav);

                } else {
                    // We aren't logged in, so send to my profile form
                    ReplaceInfoUtil.post(new Nav("/my_profile"));
                }
            }
        });


    }

    @Override
    public void createBottomBar(BottomBarView utilityView) {

        // A null view is ignored, and the bottom bar stays unset.
        if (utilityView != null) {
            mBottomBarView = utilityView;
            mBottomBarView.style();
            updateBottomBar();
        }


    }

    private void updateBottomBar() {

        if (mBottomBarView != null) {
            // Load the filter button into the bottom bar
            mBottomBarView.removeItemViews();

            String label;
            // The label names the mode a tap switches to: while only on-now matches are shown, it
            // offers show-all.
            if (mMatchFilter.isShowOnNow()) {

                label = SEMANTICS.matchesBottomBarShowAll();
            } else {
                label = SEMANTICS.matchesBottomBarOnNow();
            }

            // filter toggle button
            new BarItem.BarItemBuilder(label, null)
                    .addToBar(mBottomBarView)
                    .onClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggle the filter
                            mMatchFilter.setShowOnNow(!mMatchFilter.isShowOnNow());

                            // reload all matches and this time the filter will be applied
                            loadSavedRecommendations();

                        }
                    }).build();

            /*  Simply hide the bottom bar if there is nothing on now */
            mBottomBarView.setVisibility(mMatchFilter.hasOnNow() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public EmptyView createEmptyView() {

        // updateDefaultEmptyView hides mHeaderView, so the header must already exist when this
        // runs.
        mEmptyView = new EmptyView.Builder().build();
        updateDefaultEmptyView();

        return mEmptyView;
    }

    @Override
    public void setScrollState(int scrollState) {

    }

    /**
     * A mutable holder for the empty view settings. Its field defaults are a login icon, the login
     * string resource, no texts and no button handler, and state keeps the int default of 0 until
     * buildDefaultEmptyView sets it.
     */
    public class DefaultEmptyView {
        public int state;
        public int iconResId = R.drawable.attendee_list_login;
        public String title = null;
        public String subTitle = null;
        public int buttonText = R.string.login;
        public View.OnClickListener buttonOnclick = null;
    }

    /**
     * Applies the empty view settings based on the state of the login process
     */
    protected void updateDefaultEmptyView() {
        // The settings are recomputed on each call, so login, badge or permission changes show up
        // whenever a load ends empty or a download fails.
        DefaultEmptyView defaults = buildDefaultEmptyView();

        // Only the message state gets its icon, texts and button configured
        if (defaults.state == EmptyView.STATE_MESSAGE) {

            View v = mEmptyView.getStateView(EmptyView.STATE_MESSAGE);

            // Update the image
            ImageView imgIcon = (ImageView) v.findViewById(R.id.empty_picture);
            imgIcon.setImageResource(defaults.iconResId);
            imgIcon.setVisibility(View.VISIBLE);

            // Update the title and text
            TextView txtTitle = (TextView) v.findViewById(R.id.empty_title);
            TextView txtSubtitle = (TextView) v.findViewById(R.id.empty_subtitle);
            txtTitle.setText(defaults.title);
            txtTitle.setVisibility(View.VISIBLE);
            txtSubtitle.setText(defaults.subTitle);
            txtSubtitle.setVisibility(View.VISIBLE);


            // configure the login button
            Button btnLogin = (Button) v.findViewById(R.id.btn_utility);

            // show the button only when it has a click handler
            if (defaults.buttonOnclick != null) {
                // buttonText is a string resource id, not literal text.
                btnLogin.setText(defaults.buttonText);
                btnLogin.setOnClickListener(defaults.buttonOnclick);
                btnLogin.setVisibility(View.VISIBLE);
            } else {
                btnLogin.setVisibility(View.GONE);
            }

        }

        mEmptyView.setState(defaults.state);
        // The header is hidden in every empty-view state, loading included; only createMatchRows
        // shows it again.
        mHeaderView.setVisibility(View.GONE);

    }

    /**
     * Builds the defaults for the empty view
     *
     * @return the empty view settings
     */
    protected DefaultEmptyView buildDefaultEmptyView() {

        // The two attendee-list permission checks below apply only when type A is among the
        // configured types; other lists skip straight to the database check.
        boolean showsAttendees = mMatchTypes.contains(IApiMatch.Type.A);

        // resolve the defaults by logged in state
        DefaultEmptyView defaults = new DefaultEmptyView();

        // The checks run in order and the first that applies wins: guest, badge activation,
        // attendee list restriction, attendee list permission, database present. With no database
        // the state falls back to loading with no button set up.
        defaults.state = EmptyView.STATE_MESSAGE;

        // guest state
        if (!AttendeeApi.getInstance().isLoggedIn()) {
            defaults.iconResId = R.drawable.attendee_list_login;
            // A tap starts the login flow through mNotLoggedInClickListener.
            defaults.buttonOnclick = mNotLoggedInClickListener;
            defaults.buttonText = R.string.login;
            defaults.title = SEMANTICS.emptyViewNoResultsTitle();
            defaults.subTitle = SEMANTICS.tagLoginTitle();


        } else if (AttendeeApi.getInstance().needsBadgeActivation()) {
            defaults.iconResId = R.drawable.link_badge;
            defaults.buttonOnclick = mNoBadgeClickListener;
            defaults.buttonText = R.string.btn_link_badge;
            defaults.title = SEMANTICS.emptyViewNoResultsTitle();
            defaults.subTitle = SEMANTICS.tagBadgeTitle();

        } else if (showsAttendees
                && !Restrictions.getInstance().isAllowed(Restrictions.Permission.attendee_list)) {

            // This branch sets no click handler, so updateDefaultEmptyView hides the button and
            // the user only sees the message.
            defaults.iconResId = R.drawable.attendee_list_login;
            defaults.title = SEMANTICS.emptyViewNoResultsTitle();
            defaults.subTitle = SEMANTICS.noPermissionAttendeeList();

        } else if (showsAttendees && !AttendeeApi.getInstance().hasAttendeeListPermission()) {

            defaults.iconResId = R.drawable.attendee_list_login;
            defaults.buttonText = R.string.attendee_my_profile_settings;
            defaults.buttonOnclick = mSettingsClickListener;
            defaults.title = SEMANTICS.emptyViewNoResultsTitle();
            defaults.subTitle = SEMANTICS.attendeesPermissionViewSubtitle();

        } else if (AttendeeApi.getInstance().isDBPresent()) {

            // The user is logged in and allowed, and the database exists, but nothing matched, so
            // the view invites adding tags.
            defaults.iconResId = R.drawable.networking_tags;
            defaults.buttonOnclick = editTagsOnClick;
            defaults.buttonText = R.string.ADD_TAGS;
            defaults.title = SEMANTICS.emptyViewNoResultsTitle();
            defaults.subTitle = SEMANTICS.descriptionMatches();

        } else {

            // No database yet: the view keeps loading, and the onAttendeeDbReady event later
            // repopulates.
            defaults.state = EmptyView.STATE_LOADING;

        }

        return defaults;
    }


    @Override
    public void onCreate(Bundle savedState) {

    }

    @Override
    public void onRestore(Bundle savedState) {

    }

    @Override
    public void onSave(Bundle stateToSave) {

    }

    @Override
    public void onStop() {

        // Finishing runs onDestroyActionMode, which deactivates and clears the selection, so
        // stopping never leaves views highlighted.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }


    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        // Otto subscriptions for downloads, database readiness and login apply only while resumed;
        // events posted while paused are not delivered here.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
    }

    @Override
    public void onDestroy() {
        // Only the controller's references are dropped; the adapter was given the row factory at
        // construction and keeps its own reference.
        mMatchRowFactory = null;
        mMatchViewFactory = null;

    }

    @Override
    public boolean onBackPress() {
        // Returning false leaves back handling to the caller.
        return false;
    }

    /**
     * Call to "getMatches" is made on a background thread by the {@link AsyncTask}
     */
    protected void loadSavedRecommendations() {
        // THREAD_POOL_EXECUTOR lets loads run in parallel rather than on the serial default
        // executor, so rapid reloads (filter toggle, delete, events) can overlap, and the last to
        // finish decides the list.
        new AsyncTask<MatchFilter, Void, List<Match>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The loading state is posted rather than set directly, and is guarded because a
                // load can start before createEmptyView.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mEmptyView != null) {
                            mEmptyView.setState(EmptyView.STATE_LOADING);
                        }

                    }
                });

            }

            @Override
            protected List<Match> doInBackground(MatchFilter... params) {

                // Load the data
                mMatchesController.createMatchesFromLocalCache();

                // Create the filter
                MatchFilter filter = null;

                if (params != null && params.length > 0) {
                    // This is the shared mMatchFilter, so clearing hasOnNow here changes what
                    // updateBottomBar later reads.
                    filter = params[0];

                    /* Reset the on now flag before the matches are filtered */
                    filter.setHasOnNow(false);
                }

                // A null filter would reach getMatches only if no argument were passed;
                // executeOnExecutor always passes mMatchFilter.
                return mMatchesController.getMatches(filter);

            }

            @Override
            protected void onPostExecute(final List<Match> matches) {

                // get back on ui thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // With no matches the rows are cleared and the empty view is refreshed.
                        if (matches.size() > 0) {
                            // A non-empty result is regrouped into rows, which also shows the
                            // header and rebuilds the bottom bar.
                            createMatchRows(matches);
                        } else {
                            // With no matches, any rows left from an earlier load are removed
                            // before the adapter is notified, and then the empty view message is
                            // chosen.
                            mMatchGroups.clear();
                            mAdapter.notifyDataSetChanged();
                            updateDefaultEmptyView();
                        }
                    }
                });

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMatchFilter);
    }

    @Subscribe
    public void onMatchesDownload(MatchesDownloaded response) {

        // On success the list is rebuilt from the cache the download refreshed; on failure the
        // existing rows stay and only the empty view settings are recomputed on the UI thread.
        if (response.success) {
            loadSavedRecommendations();
        } else {
            NetworkUtil.internetConnectedOrAlert();
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDefaultEmptyView();
                }
            });

        }
    }

    /**
     * Creating Match Rows!
     */
    @UiThread
    private void createMatchRows(Collection<Match> matches) {

        // Clear data to create Match Rows
        mMatchGroups.clear();

        // Matches fill the current group until add refuses one; that group is then stored and a
        // new one starts with the refused match. If a group took two matches, m1, m2 and m3 would
        // give the rows [m1, m2] and [m3].
        MatchGroup matchGroup = new MatchGroup(mIsLandscape);

        for (Match match : matches) {

            boolean isDetailDisplayType = false;
            DataObject dataObject = match.getDataObject();
            if (dataObject != null) {
                IApiMatch.Type detailDisplayType = IApiMatch.Type.fromString(match.getDetailsDisplayType());
                // A match with a data object is kept when its details type is EMPTY or one of the
                // configured types; without a data object it passes only when no types are
                // configured.
                if (IApiMatch.Type.EMPTY.equals(detailDisplayType) || mMatchTypes.contains(detailDisplayType)) {
                    isDetailDisplayType = true;
                }
            }

            if (mMatchTypes.size() == 0 || isDetailDisplayType) {
                boolean added = matchGroup.add(match);
                if (!added) {
                    mMatchGroups.add(matchGroup);
                    matchGroup = new MatchGroup(mIsLandscape);
                    // A fresh group is assumed to accept the match, so this add's result is not
                    // checked.
                    matchGroup.add(match);
                }
            }
        }

        // Stores the last, partly filled group; with no kept matches no empty group is added.
        if (matchGroup.size() > 0) {
            mMatchGroups.add(matchGroup);
        }

        mAdapter.notifyDataSetChanged();

        // Rows now exist, so the header hidden by updateDefaultEmptyView is shown again.
        mHeaderView.setVisibility(View.VISIBLE);
        updateBottomBar();
    }

    /**
     * Drives the contextual bar started by a long press; its only action hides the selected
     * matches.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after creation, so nothing is redrawn.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;

            // Each selected match is logged as hidden and collected, the batch is deleted in the
            // background, and the list is reloaded after that.
            if (item.getItemId() == R.id.menu_item_delete) {
                List<Match> selectedToDelete = new ArrayList<>();

                // For each selected MatchView
                for (MatchView matchView : mSelectedMatchViews) {
                    Match match = matchView.getMatch();
                    selectedToDelete.add(match);
                    Analytics.getInstance().trackEvent(mNav.getAnalytics(), "Hide Match", match.getTitle());
                }

                deleteMatches(selectedToDelete);

                // Finishing triggers onDestroyActionMode, which clears the selection; the delete
                // task already holds its own list of matches.
                mActionMode.finish();

                handled = true;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so that later taps go back to opening matches instead of toggling
            // selection.
            mActionMode = null;

            for (MatchView matchView : mSelectedMatchViews) {
                matchView.setActivated(false);
            }
            mSelectedMatchViews.clear();
        }
    };

    @Subscribe
    public void onAttendeeDbReady(AttendeeApi.OnAttendeeDbReady event) {
        // A ready database can move the empty view off its loading state, so the whole load runs
        // again.
        populateData();
    }

    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin login) {
        // After login the permission-based empty view and the match data can both differ, so
        // everything reloads.
        populateData();
    }

    protected View.OnClickListener mNotLoggedInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Login failure or cancel returns to the message; nothing is done here on success.
            mEmptyView.setState(EmptyView.STATE_LOADING);
            // On success the onAttendeeLogin subscriber repopulates, as long as it is registered.
            AttendeeApi.getInstance().login((FragmentActivity) mActivity,
                    new AttendeeApi.OnAttendeeActivatedListener() {
                        @Override
                        public void onAttendeeActivated(boolean profileJustCreated) {


                        }

                        @Override
                        public void onFail() {
                            mEmptyView.setState(EmptyView.STATE_MESSAGE);
                        }

                        @Override
                        public void onCancel() {
                            mEmptyView.setState(EmptyView.STATE_MESSAGE);
                        }
                    });
        }
    };

    /* Editing existing tags */
    private View.OnClickListener editTagsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.getInstance().trackEvent(mNav, "Edit Tags Opened", null);

            Nav nav = new Nav("/tags_selection");
            // The attendee id is passed as a String, built by concatenation.
            nav.setSerial("" + AttendeeApi.getInstance().getCurrentAttendeeId());
            ReplaceInfoUtil.post(nav);
        }
    };

    protected View.OnClickListener mNoBadgeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AttendeeApi.getInstance().activateBadge(mActivity, new OnFinishListener() {
                @Override
                public void onFinish(Boolean attach) {

                    // Repopulates only on an explicit true; false or null leaves the current empty
                    // view unchanged.
                    if (attach != null && attach) {
                        // Repopulate the data
                        populateData();
                    }

                }
            });
        }
    };

    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ReplaceInfoUtil.post(new Nav("/settings"));
        }
    };

    /**
     * Construct the controller
     *
     * @param azimovFragment the fragment this controller belongs to
     */
    public MatchesFragmentControllerImpl(AzimovFragment azimovFragment) {
        // Created before the adapter so the adapter and createMatchRows share this one list
        // instance; loads clear and refill it in place and then notify.
        mMatchGroups = new CopyOnWriteArrayList<>();

        mFragmentPlacement = azimovFragment.getFragmentPlacement();
        mActivity = azimovFragment.getActivity();
        // The activity's main looper gives a handler for posting UI work from background
        // callbacks.
        mHandler = new Handler(mActivity.getMainLooper());
        mNav = azimovFragment.getNav();

        mIsLandscape = Util.isTabletInDualPane(mActivity, mFragmentPlacement);

        mMatchViewFactory = new MatchViewFactory(mActivity, mNav);
        // The row factory builds its rows through the view factory and starts in the current
        // dual-pane mode.
        mMatchRowFactory = new MatchRowFactory(mMatchViewFactory, mIsLandscape);

        // OnLongClickListener for MatchViews (ActionMode)
        View.OnLongClickListener onMatchViewLongPress = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                boolean handled = false;

                // During an action mode a long press is not consumed and starts no new mode.
                if (mActionMode != null) {
                    // Do nothing
                } else {
                    // Start the CAB using the ActionMode.Callback defined above
                    mActionMode = ((AppCompatActivity) mActivity).startSupportActionMode(mActionModeCallback);

                    // Set current view as selected
                    setViewActivated(view);

                    handled = true;
                }

                return handled;
            }
        };

        // Toggles selection while in ActionMode, otherwise defers to the MatchView
        View.OnClickListener onMatchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mActionMode != null) {
                    // While selecting, a tap only toggles that view.
                    setViewActivated(v);
                } else {
                    // Defer to MatchView.onClick
                    ((MatchView) v).onClick(v);
                }
            }
        };

        // Set up the list adapter.  Create empty lists since nothing has been downloaded.
        mAdapter = new MatchesAdapter(mMatchGroups, onMatchViewLongPress, onMatchClickListener, mMatchRowFactory);

        // Each configured detail display type is parsed; entries that parse to INVALID are
        // skipped, and duplicates are kept.
        List<String> detailDisplayTypes = mNav.getDetailDisplayTypes();
        for (String displayType : detailDisplayTypes) {
            IApiMatch.Type type = IApiMatch.Type.fromString(displayType);
            if (IApiMatch.Type.INVALID != type) {
                mMatchTypes.add(type);
            }
        }
        // The same source value keys the filter, the local controller and each server request.
        mApiSource = mNav.getSource();
        mMatchFilter = new MatchFilter(mApiSource);
        mMatchesController = new MatchesControllerImpl(mApiSource, mMatchTypes);
    }

    private void setViewActivated(View v) {
        // Toggle current view
        v.setActivated(!v.isActivated());

        // Add to our set so we keep track what user has selected (via long-press or click)
        MatchView matchView = (MatchView) v;
        // Set membership follows the activation toggle: the first tap activates and adds the view,
        // and a second tap deactivates it, gets false from add, and removes it.
        boolean added = mSelectedMatchViews.add(matchView);

        // If the view was already selected, the add returns false and the user 'unactivated' it,
        // so remove it from the selection.
        if (!added) {
            mSelectedMatchViews.remove(matchView);
        }
    }

    private void sendRequest() {

        // Request a fresh set of data from the server
        MatchesApiRegistry.getInstance().getMatches(mApiSource, mMatchTypes);
    }

    public void deleteMatches(final List<Match> selectedToDelete) {
        // The delete runs off the UI thread and always reports true; onPostExecute then reloads
        // from the updated cache on the UI thread.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                mMatchesController.deleteMatches(selectedToDelete);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean load) {

                loadSavedRecommendations();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
