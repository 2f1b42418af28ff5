package com.pritelor.core.model;

import android.app.Activity;

import com.pritelor.core.log.LogTracker;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.beacons.BeaconService;
import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.interfaces.AccessRestrictionValidator;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.IExternalOptInApi;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.BeaconMessageParser;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.store.ShareMyScheduleStore;
import com.selbero.azimov.pojo.validators.SimpleValidator;

/**
 * The product this build is: the hooks that the core calls where a product may differ.
 */
public class Product {
    private static Product sInstance;

    private final LogTracker mLogTracker = new LogTracker();
    private BeaconService mBeaconService;

    public static synchronized Product getInstance() {
        if (sInstance == null) {
            sInstance = new Product();
        }
        return sInstance;
    }

    public LogTracker getLogTracker() {
        return mLogTracker;
    }

    /**
     * A loading step of the product's own, run first by the Loader. This product has none and goes
     * straight on.
     *
     * @param next continues the loading; must be run once the step is done
     */
    public void customLoadingStep(Runnable next, Activity activity) {
        next.run();
    }

    /**
     * Work to run after an event DB was opened or updated, or null for none.
     */
    public Runnable runAfterDatabaseUpdate() {
        return new Runnable() {
            @Override
            public void run() {
                // the beacon service runs from the start when the user opted in
                BeaconService.start();
            }
        };
    }

    /**
     * Whether an event (pid) may carry its own login settings that replace the app's: in a
     * multi-event guide, whose catalogue says which events need a login.
     */
    public boolean allowsPerPidLoginOverride() {
        return Controller.getContext().getResources().getBoolean(R.bool.CONFIG_multi_db_picker);
    }

    /**
     * Whether this product resets access restrictions on every login.
     */
    public boolean isGartner() {
        return false;
    }

    /**
     * Decides which access-restricted events the user may see.
     */
    public AccessRestrictionValidator getAccessRestrictionValidator() {
        return new SimpleValidator();
    }

    /**
     * The outside service that keeps the attendee-list opt-in, or null when the guide's backend
     * keeps it.
     */
    public IExternalOptInApi getExternalOptInApi() {
        return null;
    }

    /**
     * The beacon service (opt-in, feature checks); its members are static.
     */
    public BeaconService getBeaconService() {
        if (mBeaconService == null) {
            mBeaconService = new BeaconService();
        }
        return mBeaconService;
    }

    /**
     * A new parser for each beacon message: it keeps the message while it is worked out.
     */
    public BeaconMessageParser getBeaconMessageParser() {
        return new BeaconMessageParser();
    }

    /**
     * The source of the friends' shared schedules.
     */
    public ShareMyScheduleStore getShareScheduleSource() {
        return ShareMyScheduleStore.getInstance();
    }

    /**
     * The push service of this product.
     */
    public PushServiceAdapter getPushService() {
        return PushServiceAdapter.getInstance();
    }

    /**
     * The favourites sync of this product (a product may return a subclass).
     */
    public FavoriteSyncApi getFavoriteSyncApi() {
        return new FavoriteSyncApi();
    }

    /**
     * Makes the sections of an object's details screen.
     */
    public DetailsSectionFactory getDetailsSectionFactory(DataObject dataObject, DetailsView view) {
        return new DetailsSectionFactory(dataObject, view);
    }
}
