package com.selbero.azimov.pojo;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.FavoriteSyncApi;

import java.util.List;

/**
 * Bus event: favourites changed by a sync with the server (one event per favourites type).
 */
public class FavoriteChange {

    private final List<FavoriteInfo> mFavoriteInfos;
    private final FavoriteSyncApi mSource;

    public FavoriteChange(List<FavoriteInfo> favoriteInfos, FavoriteSyncApi source) {
        mFavoriteInfos = favoriteInfos;
        mSource = source;
    }

    /**
     * @return the objects whose favourite changed
     */
    public List<FavoriteInfo> getFavoriteInfos() {
        return mFavoriteInfos;
    }

    /**
     * @return the sync that changed them
     */
    public FavoriteSyncApi getSource() {
        return mSource;
    }

    /**
     * One object whose favourite changed.
     */
    public static class FavoriteInfo {
        private final DataObject mObject;

        public FavoriteInfo(DataObject object) {
            mObject = object;
        }

        public DataObject getObject() {
            return mObject;
        }
    }
}
