package com.selbero.azimov.fragments;

/**
 * A content screen that can listen on the bus from its activity's creation until its view is destroyed.
 */
public class AzimovFragmentImpl extends Azimov_F {

    private boolean mRegisteredForBus;

    /**
     * Has this fragment listen on the bus: Azimov_F registers it in onActivityCreated (once) and
     * unregisters it in onDestroyView.
     */
    protected void registerForBus() {
        mRegisteredForBus = true;
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return mRegisteredForBus;
    }
}
