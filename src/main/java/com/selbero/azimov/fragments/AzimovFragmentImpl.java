package com.selbero.azimov.fragments;

import com.selbero.azimov.model.otto.BusProvider;

/**
 * A content screen that can listen on the bus from its creation until its view is destroyed.
 */
public class AzimovFragmentImpl extends Azimov_F {

    private boolean mRegisteredForBus;

    /**
     * Registers this fragment on the bus; Azimov_F unregisters it in onDestroyView.
     */
    protected void registerForBus() {
        BusProvider.getInstance().register(this);
        mRegisteredForBus = true;
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return mRegisteredForBus;
    }
}
