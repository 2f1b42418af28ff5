/*
 * Drives a details screen for the single data object carried by the view's Nav. The constructor
 * reads that object and, for attendees whose data extensions come from the web, starts an attendee
 * load. createSections reads display rows from a cursor and turns each into a section through the
 * product's factory. A header section is kept apart from the list; other sections join the list
 * only if SectionUtil allows, and lifecycle observers are registered and started on the UI thread.
 * reloadSections and onDestroy then refresh or clean up both the list and the header.
 */
package com.selbero.azimov.controllers;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.pritelor.core.model.Product;
import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.interfaces.DetailsController;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;
import com.selbero.azimov.services.AuxAttendeeSyncApi;
import com.selbero.azimov.util.SectionUtil;
import com.selbero.azimov.util.Util;

import java.util.List;
import java.util.Vector;

/**
 * Implementation of {@link DetailsController}
 *
 */
public class DetailsControllerImpl implements DetailsController {
    // the context
    protected final Context mContext;
    // the data object
    protected final DataObject mDataObject;
    // the view we are connected to
    protected final DetailsView mView;
    // the sections
    protected List<DetailsSection> mSections = new Vector<DetailsSection>();
    // the header
    protected HeaderSectionImpl mHeaderSection;


    /**
     * Constructor
     *
     * @param view the {@link DetailsView}
     */
    public DetailsControllerImpl(DetailsView view) {
        mView = view;
        // Stores the application context rather than the activity itself.
        mContext = mView.getActivity().getApplicationContext();

        // May be null when the Nav carries no object; createSections and getDetailsType use
        // mDataObject without a check, so they need a non-null object.
        mDataObject = getDataObjectFromArgs();

        if (mDataObject != null) {
            getData();
        }
    }

    /**
     * Get the data
     */
    private void getData() {

        // attendee data extensions are loaded from the web
        if (mDataObject.isType("attendee")
                && AuxAttendeeSyncApi.isDataExtensionFromWeb()) {

            // The serial is joined with an empty string so it is passed as a String id.
            AuxAttendeeSyncApi attendeeSyncApi =
                    new AuxAttendeeSyncApi(mDataObject.serial() + "");
            attendeeSyncApi.loadAttendee();
        }

    }

    /**
     * Get the activity
     *
     * @return return our activity
     */
    public FragmentActivity getActivity() {
        return mView.getActivity();
    }

    /**
     * Get the data object
     *
     * @return the data object
     */
    @Nullable
    private DataObject getDataObjectFromArgs() {
        Nav nav = mView.getNav();
        return nav.obj();
    }

    @Override
    public void reloadSections() {
        for (int idx = 0; idx < mSections.size(); idx++) {
            // Each listed section refreshes in list order.
            mSections.get(idx).onRefresh();
        }

        // must reload the header section
        if (mHeaderSection != null) {
            // The header is never stored in mSections, so it needs its own refresh call.
            mHeaderSection.onRefresh();
        }
    }

    /**
     * Mass cleanup
     */
    @Override
    public void onDestroy() {
        // cleanup then the sections
        for (int idx = 0; idx < mSections.size(); idx++) {
            // Sections clean up before the list is emptied, so each gets its cleanUp call.
            mSections.get(idx).cleanUp();
        }
        if (mHeaderSection != null) {
            mHeaderSection.cleanUp();
        }

        // Only the list is emptied; mHeaderSection keeps its reference after cleanup.
        mSections.clear();
    }

    @Override
    public DataObject getDataObject() {
        return mDataObject;
    }

    @Override
    public void createMenu(Menu menu) {

    }

    @Override
    public void createSections() {
        Cursor sectionsCursor = getDetailsDisplaysForDataObjCursor();
        try {
            DetailsSectionFactory sectionFactory = getDetailsSectionFactory();
            // Each cursor row yields at most one section; rows for which the factory returns null
            // are skipped.
            while (sectionsCursor.moveToNext()) {
                DetailsSection section = sectionFactory.getDetailsSectionFrom(sectionsCursor);
                if (section != null) {
                    if (section instanceof HeaderSectionImpl) {
                        // If several rows produce headers, each overwrites the last, so the final
                        // one wins.
                        mHeaderSection = (HeaderSectionImpl) section;
                    } else if (SectionUtil.shouldAdd(section)) {
                        if (section instanceof LifeCycleObserver) {
                            // Registration, onStart and onResume are posted to the UI thread,
                            // while the add below runs at once, so a section can be in the list
                            // before it has started.
                            Util.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LifeCycleObserver observer = (LifeCycleObserver) section;
                                    registerObserver(observer);
                                    observer.onStart();
                                    observer.onResume();
                                }
                            });
                        }

                        mSections.add(section);
                    }
                }
            }
        } finally {
            // The finally block closes the cursor even if the factory throws.
            if (sectionsCursor != null) {
                sectionsCursor.close();
            }
        }
    }

    /**
     * @return the factory to use
     */
    protected DetailsSectionFactory getDetailsSectionFactory() {
        // Protected so subclasses can supply a different factory.
        return Product.getInstance().getDetailsSectionFactory(mDataObject, mView);
    }

    @Override
    public List<DetailsSection> getSections() {
        // Returns the list field itself, so callers see later additions and the clear done in
        // onDestroy.
        return mSections;
    }

    @Override
    public String getDetailsType() {
        return mDataObject.getDetailsDisplayType();
    }

    /**
     * Get the details sections for the cursor
     *
     * @return a cursor
     */
    private Cursor getDetailsDisplaysForDataObjCursor() {
        return DetailsDisplay.getDetailsDisplaysForDataObjCursor(mDataObject, null);
    }

    /**
     * Register an lifecycle observer
     *
     * @param observer the observer
     */
    public void registerObserver(LifeCycleObserver observer) {
        // Hands the observer to the view, which holds the registrations.
        mView.addLifeCycleObserver(observer);
    }

    @Override
    public HeaderSectionImpl getHeaderSection() {
        return mHeaderSection;
    }

}
