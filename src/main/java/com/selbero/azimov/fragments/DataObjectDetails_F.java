package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.controllers.DetailsControllerImpl;
import com.selbero.azimov.interfaces.DetailsController;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.listeners.SectionUpdateListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.DetailsUtil;
import com.selbero.azimov.util.Util;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The details screen of an object (route /details?type=TYPE&amp;serial=SERIAL): the sections of
 * its details_display rows, top to bottom in a scroll view, the header first. A section with a
 * title gets it as a small title above it. Sections that follow the lifecycle get the screen's
 * lifecycle calls; the sections are refreshed when the user comes back to the screen and when the
 * event DB was updated. The screen is titled with the object's name.
 */
public class DataObjectDetails_F extends Details_F implements DetailsView {

    private DetailsController mController;

    private final List<LifeCycleObserver> mLifeCycleObservers = new ArrayList<LifeCycleObserver>();

    /**
     * The small title above each section that has one
     */
    private final Map<DetailsSection, TextView> mSectionTitles = new HashMap<DetailsSection, TextView>();

    /**
     * The view of each section shown
     */
    private final Map<DetailsSection, View> mSectionViews = new HashMap<DetailsSection, View>();

    /**
     * True from a pause until the next resume, and from a stop until the next start: the
     * observers registered meanwhile got their start and resume from the controller
     */
    private boolean mPaused;
    private boolean mStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_object_details, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        mGAPageUri = getNav().getAnalytics();
        mGATrackPage = true;
    }

    /**
     * The sections are made once the screen's view is in the activity: the map section looks up
     * the scroll view there.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mController = new DetailsControllerImpl(this);
        if (mController.getDataObject() != null) {
            mController.createSections();
            showSections();
        }

        if (savedInstanceState != null) {
            for (LifeCycleObserver observer : getLifeCycleObservers()) {
                observer.onRestore(savedInstanceState);
            }
        }
    }

    /**
     * Adds the header, then each section, to the screen.
     */
    private void showSections() {
        final LinearLayout container = (LinearLayout) getView().findViewById(R.id.details_sections);
        if (mController.getHeaderSection() != null) {
            addSection(container, mController.getHeaderSection());
        }
        for (DetailsSection section : mController.getSections()) {
            addSection(container, section);
        }
    }

    private void addSection(LinearLayout container, final DetailsSection section) {
        final View view = section.createView();
        if (view == null) {
            return;
        }

        if (section.hasHeader() && !TextUtils.isEmpty(section.getHeaderTitle())) {
            final TextView title = createSectionTitle(section.getHeaderTitle());
            container.addView(title);
            mSectionTitles.put(section, title);
        }

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (section.hasPadding()) {
            final int padding = getResources().getDimensionPixelSize(R.dimen.details_section_padding);
            params.setMargins(padding, 0, padding, 0);
        }
        container.addView(view, params);
        mSectionViews.put(section, view);
        showSectionTitle(section);

        section.setSectionUpdateListener(new SectionUpdateListener() {
            @Override
            public void onSectionUpdate(final DetailsSection updated) {
                Util.runOnUiThread(DataObjectDetails_F.this, new Runnable() {
                    @Override
                    public void run() {
                        updated.onRefresh();
                        showSectionTitle(updated);
                    }
                });
            }
        });
    }

    private TextView createSectionTitle(String text) {
        final TextView title = new TextView(getActivity());
        final int padding = getResources().getDimensionPixelSize(R.dimen.details_section_padding);
        title.setPadding(padding, padding, padding, padding / 4);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setText(text);
        DetailsUtil.applyTheme(title, Collections.singletonList(title), null);
        return title;
    }

    /**
     * The section's title shows when the section does.
     */
    private void showSectionTitle(DetailsSection section) {
        final TextView title = mSectionTitles.get(section);
        final View view = mSectionViews.get(section);
        if (title != null && view != null) {
            title.setVisibility(view.getVisibility());
        }
    }

    /**
     * Refreshes the header and sections, and the titles with them.
     */
    private void reloadSections() {
        mController.reloadSections();
        for (DetailsSection section : mSectionViews.keySet()) {
            showSectionTitle(section);
        }
    }

    /**
     * The inline Google map of the venue, for the map section: inert until tapped, then full
     * screen until its button is tapped.
     *
     * @return the map's layout
     */
    public View createVenueMapView(Venue venue) {
        mVenue = venue;
        final View mapLayout = createMapView();
        setupMapView();
        return mapLayout;
    }

    /**
     * The event DB was updated: the sections show its data.
     */
    @Subscribe
    public void onNewDatabaseOpen(Model.OnNewDatabaseOpen event) {
        if (mController != null) {
            reloadSections();
        }
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    @Override
    public CharSequence getTitle() {
        final DataObject object = mController != null ? mController.getDataObject() : getNav().obj();
        return object != null ? object.name() : super.getTitle();
    }

    @Override
    public WeakReference<Fragment> getFragment() {
        return new WeakReference<Fragment>(this);
    }

    @Override
    public void addLifeCycleObserver(LifeCycleObserver observer) {
        mLifeCycleObservers.add(observer);
    }

    /**
     * @return the observers, copied: an observer may register another while it is called
     */
    private List<LifeCycleObserver> getLifeCycleObservers() {
        return new ArrayList<LifeCycleObserver>(mLifeCycleObservers);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mStopped) {
            mStopped = false;
            for (LifeCycleObserver observer : getLifeCycleObservers()) {
                observer.onRestart();
                observer.onStart();
            }
        }
    }

    /**
     * Coming back to the screen refreshes the sections: what they show may have changed on the
     * screens in between.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mPaused) {
            mPaused = false;
            for (LifeCycleObserver observer : getLifeCycleObservers()) {
                observer.onResume();
            }
            if (mController != null) {
                reloadSections();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        for (LifeCycleObserver observer : getLifeCycleObservers()) {
            observer.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mStopped = true;
        for (LifeCycleObserver observer : getLifeCycleObservers()) {
            observer.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (LifeCycleObserver observer : getLifeCycleObservers()) {
            observer.onSave(outState);
        }
    }

    @Override
    public void onDestroy() {
        for (LifeCycleObserver observer : getLifeCycleObservers()) {
            observer.onDestroy();
        }
        if (mController != null) {
            mController.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Back takes the inline map out of full screen first, then goes to the sections.
     */
    @Override
    public boolean onBackPress() {
        if (isFullScreenMap()) {
            hideFullScreenMap();
            return true;
        }
        for (LifeCycleObserver observer : getLifeCycleObservers()) {
            if (observer.onBackPress()) {
                return true;
            }
        }
        return super.onBackPress();
    }
}
