/*
 * Collects favorites that have changed locally (events, index entries, venues, attendees, or
 * votes) from the user database, sends them to the favorite_sync endpoint, and writes the server's
 * reply back into local storage. syncFavorites picks a strategy through getSyncStrategy and asks
 * it for a payload. It hands that strategy's response handler the same id map, so the rows that
 * were sent can be flagged as synchronised afterwards. Both strategies turn their cursors into
 * JSON through buildJSONForCursor, which also fills that map. A separate path, externalSyncJson
 * with JSONBuilder and SyncPackage, builds a payload for an external service and leaves the
 * database unchanged until markIdsSyncedExternal is called.
 */
package com.selbero.azimov.services;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.config.CONFIG;
import com.pritelor.core.favorite.FavoriteManager;
import com.pritelor.core.model.Product;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.SyncFavorite;
import com.selbero.azimov.model.userData.UserDataBase;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.pojo.FavoriteChange;
import com.selbero.azimov.util.DataObjectUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.voting.VotingConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API to sync the favorites with the server
 *
 */

public class FavoriteSyncApi {
    /**
     * Cached instance. It stays null until getInstance first runs, and becomes null again after
     * clearInstance.
     */
    protected static FavoriteSyncApi INSTANCE = null;

    private final static String TAG = "FavoriteSyncApi";

    /**
     * This key names the object serial in both directions: in each outgoing entry and in each
     * entry of the server response.
     */
    protected static final String JSON_OBJECT_ID = "object_id";

    /**
     * These two keys are passed to the request in syncFavorites. The version is also read back
     * from Prefs for the POST body, and the timestamp is parsed by getLastSyncDate.
     */
    public static final String PREF_FAVORITES_SYNC_VERSION = "PREF_FAVORITES_SYNC_VERSION";
    public static final String PREF_FAVORITES_SYNC_LAST_TIMESTAMP = "PREF_FAVORITES_SYNC_LAST_TIMESTAMP";

    /**
     * These strings serve as JSON keys in the payload, as JSON keys in the response, and as case
     * labels in the switches below. They are final fields with literal values, so they count as
     * constants, and that is what lets them appear in case labels.
     */
    public final String DEFAULT_SCHEDULE_LIST = "schedule_list", DEFAULT_INDEX_LIST = "index_list", DEFAULT_VENUE_LIST = "venue_list", DEFAULT_ATTENDEE_LIST = "attendee_list";

    // Favorites that should be synced by the API
    private final String[] favoriteTypes = new String[] { DEFAULT_SCHEDULE_LIST, DEFAULT_INDEX_LIST, DEFAULT_VENUE_LIST, DEFAULT_ATTENDEE_LIST };

    /**
     * Get the default instance of this API
     */
    public static FavoriteSyncApi getInstance() {
        if (INSTANCE == null) {
            // The concrete instance comes from Product.getInstance().getFavoriteSyncApi(), not
            // from this class. Later calls reuse the cached value.
            INSTANCE = Product.getInstance().getFavoriteSyncApi();
        }

        return INSTANCE;
    }

    /**
     * Clear the default instance
     */
    public static void clearInstance() {
        // The next getInstance call asks Product for an instance again.
        INSTANCE = null;
    }

    public boolean mIsSyncing;


    /**
     * Check if the favorite sync api has been enabled
     */
    public boolean isEnabled() {
        // Whether sync is enabled is decided entirely by the endpoint's own configuration.
        return EbApiEndpoint.favorite_sync.isEnabled();
    }

    /**
     * Sync the favorites against the server
     */
    public void syncFavorites(final OnFinishListener onFinishListener) {
        // When the endpoint is disabled, the listener is told true. No request is made and no
        // OnFavoriteSyncFinished event is posted.
        if (!isEnabled()) {
            if (onFinishListener != null) {
                onFinishListener.onFinish(true);
            }
            return;
        }

        // Cannot sync favorites if the database is packaged or any of the relevant databases is being downloaded
        if (Database.isDbPackaged() || Database.isDatabaseDownloading() || AttendeeApi.getInstance().isDatabaseDownloading()) {
            // This case is reported as a failure. No request is made and no bus event is posted.
            if (onFinishListener != null) {
                onFinishListener.onFinish(false);
            }
            return;
        }

        // The strategy is chosen again on every call, so a change in the voting configuration
        // takes effect on the next sync.
        final SyncStrategy syncStrategy = getSyncStrategy();

        // Keep track of the favorite ids to set them as synced
        final Map<String, List<Integer>> unSynchronisedFavoritesIds = new HashMap<>();

        // This outer object is sent only when there are favorites. It then carries the stored
        // version plus the per-type favorites object.
        JSONObject jsonObject = new JSONObject();
        // The strategy also fills unSynchronisedFavoritesIds as a side effect. For example, two
        // unsynced index rows with _id 5 and 9 give the map {"index_list": [5, 9]} and the payload
        // {"index_list": [{...}, {...}]}. The same map is passed to processSyncResponse so that
        // exactly those rows get marked.
        JSONObject favorites = syncStrategy.getSyncPayload(unSynchronisedFavoritesIds);

        ApiRequest syncFavoritesRequest = EbApiRequest.with(EbApiEndpoint.favorite_sync);

        // With nothing to send, the request is a plain GET. A successful reply is still passed to
        // the strategy, so server favorites are applied locally.
        if (favorites.length() == 0) {
            syncFavoritesRequest.asGet();
        } else {
            // Get the favorite sync version from preference
            String version = Prefs.getInstance().get(PREF_FAVORITES_SYNC_VERSION, null);

            try {
                jsonObject.put("version", version);
                jsonObject.put("favorites", favorites);
            } catch (JSONException e) {
                // If a put fails, the request is still sent with whatever the object holds.
                e.printStackTrace();
            }

            syncFavoritesRequest.withJSONObject(jsonObject);
        }

        // On success the strategy applies the response. The bus event and the listener fire
        // whether or not the request succeeded, and both receive the same flag.
        ApiRequest.OnJsonObjectListener onJsonObjectListener = new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                if (success) {
                    syncStrategy.processSyncResponse(jsonObject, unSynchronisedFavoritesIds);
                }

                BusProvider.post(new OnFavoriteSyncFinished(success));

                if (onFinishListener != null) {
                    onFinishListener.onFinish(success);
                }
            }
        };

        syncFavoritesRequest.withJsonObjectListener(onJsonObjectListener);
        // The listener and both pref keys must be attached before startRequest, because they are
        // set on the same request object that is then started.
        syncFavoritesRequest.withVersionPrefKey(PREF_FAVORITES_SYNC_VERSION).withLastSuccessfulTimestampPrefKey(PREF_FAVORITES_SYNC_LAST_TIMESTAMP).startRequest();
    }

    /**
     * Event sent when a favorite sync is finished
     */
    public static class OnFavoriteSyncFinished {
        /**
         * This holds the same success flag that is passed to the OnFinishListener.
         */
        private final boolean mSuccess;

        public OnFavoriteSyncFinished(boolean success) {
            mSuccess = success;
        }

        public boolean isSuccess() {
            return mSuccess;
        }
    }


    protected void sendFavoriteChangeEvent(List<FavoriteChange.FavoriteInfo> object) {
        // Posts one FavoriteChange carrying the changed objects, with this API instance as the
        // second constructor argument.
        BusProvider.post(new FavoriteChange(object, this));
    }

    /**
     * Interface for implementing sync strategies
     */
    protected interface SyncStrategy {
        /**
         * The returned object maps each favorite type to an array of {object_id, timestamp, value}
         * entries. For every row it includes, the method must record that row's local _id under
         * the same type key in the given map.
         */
        JSONObject getSyncPayload(Map<String, List<Integer>> unsynchronised);

        /**
         * Receives the map filled by getSyncPayload from the same syncFavorites call.
         */
        void processSyncResponse(JSONObject jsonObject, Map<String, List<Integer>> unsynchronised);
    }

    protected interface FavoriteFilter {
        /**
         * Returning false for a serial keeps that row out of the payload and out of the id map, so
         * the row stays unsynchronised.
         */
        boolean matches(long serial);
    }

    /**
     * Retrieve the right sync strategy instance
     */
    protected SyncStrategy getSyncStrategy() {
        // A new VotingConfiguration is created on each call and read at that moment.
        VotingConfiguration votingConfiguration = new VotingConfiguration();
        if (votingConfiguration.isVotingEnabled()) {
            return new VoteSyncStrategy(votingConfiguration.getVotingDetailsDisplayType());
        } else {
            return new DefaultSyncStrategy();
        }
    }

    /**
     * Should we use the response from the server to update
     * the local favorites db?
     * The default behavior is to accept whatever response comes
     * back.
     */
    protected boolean useResponse() {
        // When this returns false, both strategies skip the server arrays. They still mark the ids
        // they sent as synchronised.
        return true;
    }

    /**
     * Sync strategy that supports voting
     */
    protected class VoteSyncStrategy implements SyncStrategy {
        /**
         * This shadows the outer favoriteTypes. Only "vote_list" is read or written by this
         * strategy, both in the payload and in the response.
         */
        private final String[] favoriteTypes = new String[] { "vote_list" };
        private String mDetailsDisplayType;

        public VoteSyncStrategy(String detailsDisplayType) {
            mDetailsDisplayType = detailsDisplayType;
        }

        @Override
        public JSONObject getSyncPayload(Map<String, List<Integer>> unsynchronised) {
            JSONObject result = new JSONObject();

            for (String favoriteType : favoriteTypes) {
                Cursor unSynchronisedCursor = null;
                // Votes are rows of the index favorites table, filtered down to index objects
                // whose details display type equals the configured one.
                FavoriteFilter filter = new DisplayTypeFilter("index", mDetailsDisplayType);
                if (favoriteType.equals("vote_list")) {
                    unSynchronisedCursor = IndexFavorites.getUnSynchronised();
                }
                // The JSON key and the map key are "vote_list", even though the rows come from
                // IndexFavorites.
                buildJSONForCursor(favoriteType, result, unSynchronisedCursor, unsynchronised, filter);
            }

            return result;
        }

        @Override
        public void processSyncResponse(JSONObject jsonObject, Map<String, List<Integer>> unsynchronised) {
            try {
                for (String favoriteType : favoriteTypes) {
                    // The same "favorites" object is read on every iteration. A missing object
                    // means nothing is applied, but the sent ids are still marked.
                    JSONObject favorites = jsonObject.optJSONObject("favorites");

                    if (useResponse() && favorites != null) {
                        JSONArray favoritesArray = favorites.optJSONArray(favoriteType);
                        if (favoritesArray != null && favoritesArray.length() > 0) {

                            // Update the local db
                            List<FavoriteChange.FavoriteInfo> favoriteInfo = new ArrayList<>();
                            for (int i = 0; i < favoritesArray.length(); i++) {
                                JSONObject favorite = favoritesArray.getJSONObject(i);

                                // A missing field throws JSONException. That ends processing of
                                // the rest of the response, including the marking of sent ids for
                                // this type. Entries already written stay written.
                                long objectSerial = favorite.getLong(JSON_OBJECT_ID);
                                int active = favorite.getInt("value");
                                String timestamp = favorite.getString("timestamp");

                                DataObject object = null;
                                if (favoriteType.equals("vote_list")) {
                                    object = new Index(objectSerial);
                                    // Unlike DefaultSyncStrategy, this runs on the calling thread
                                    // with no transaction, and it stores the timestamp string
                                    // exactly as received, without UTC or ISO normalisation.
                                    IndexFavorites.addIndex((Index) object, 1, active, timestamp);
                                }

                                favoriteInfo.add(new FavoriteChange.FavoriteInfo(object));
                            }
                            // One FavoriteChange event is posted per type that had a non-empty
                            // response array.
                            sendFavoriteChangeEvent(favoriteInfo);
                        }
                    }

                    // Marking happens after the response is applied, whether or not the server
                    // returned anything for this type.
                    List<Integer> ids = unsynchronised.get(favoriteType);
                    if (ids != null && !ids.isEmpty()) {
                        if (favoriteType.equals("vote_list")) {
                            IndexFavorites.setSynchronised(ids);
                        }
                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, "Error when reading the favorites sync response", e);
            }

        }

    }

    /**
     * Each matches call looks up the object through DataObjectUtil, so building a payload costs
     * one lookup per cursor row.
     */
    private class DisplayTypeFilter implements FavoriteFilter {
        // object type: "index", "schedule"...
        private String objectType;
        private String detailsDisplayType;

        private DisplayTypeFilter(String objectType, String detailsDisplayType) {
            this.objectType = objectType;
            this.detailsDisplayType = detailsDisplayType;
        }

        @Override
        public boolean matches(long serial) {
            DataObject dataObject = DataObjectUtil.getObject(objectType, serial);
            // Compares the configured type against the object's type, with the configured value on
            // the left of equals.
            return detailsDisplayType.equals(dataObject.getDetailsDisplayType());
        }
    }

    /**
     * Default implementation of the syncing of favorites
     */
    protected class DefaultSyncStrategy implements SyncStrategy {
        /**
         * Initialised from getFavoriteTypes when the strategy is constructed, so an override of
         * getFavoriteTypes changes which keys are sent and read.
         */
        protected final String[] favoriteTypes = getFavoriteTypes();

        @Override
        public JSONObject getSyncPayload(Map<String, List<Integer>> unsynchronised) {
            JSONObject result = new JSONObject();

            for (String favoriteType : favoriteTypes) {
                Cursor unSynchronisedCursor = null;
                // Every unsynchronised row of each type is sent; nothing is filtered out.
                FavoriteFilter filter = new MatchAllFilter();

                switch (favoriteType) {
                    case DEFAULT_SCHEDULE_LIST:
                        unSynchronisedCursor = EventFavorites.getUnSynchronised();
                        break;

                    case DEFAULT_INDEX_LIST:
                        unSynchronisedCursor = IndexFavorites.getUnSynchronised();
                        break;

                    case DEFAULT_VENUE_LIST:
                        unSynchronisedCursor = VenueFavorites.getUnSynchronised();
                        break;

                    case DEFAULT_ATTENDEE_LIST:
                        unSynchronisedCursor = AttendeeFavorites.getUnSynchronised();
                        break;

                }
                buildJSONForCursor(favoriteType, result, unSynchronisedCursor, unsynchronised, filter);
            }

            return result;
        }

        /**
         * Process the sync response on a background thread.
         * The response is parsed and used to update the local favorites db.
         * 
         * @param jsonObject The JSON response from the server
         * @param unsynchronised The favorites that were sent to the server
         */
        @Override
        public void processSyncResponse(final JSONObject jsonObject, final Map<String, List<Integer>> unsynchronised) {
            ThreadManager manager = ThreadManager.getInstance();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // FavoriteManager is used only for event favorites; the other types are
                        // written through their own static helpers.
                        FavoriteManager favoriteManager = new FavoriteManager();

                        for (String favoriteType : favoriteTypes) {
                            JSONObject favorites = jsonObject.optJSONObject("favorites");

                            if (useResponse() && favorites != null) {
                                JSONArray favoritesArray = favorites.optJSONArray(favoriteType);
                                if (favoritesArray != null && favoritesArray.length() > 0) {

                                    final List<FavoriteChange.FavoriteInfo> changedObjects = new ArrayList<>();

                                    // Each type's entries are written inside one transaction. If
                                    // parsing throws, endTransaction runs without
                                    // setTransactionSuccessful and that type's writes are rolled
                                    // back. Types processed earlier are already committed.
                                    SQLiteDatabase database = UserDataBase.getDb();

                                    try {
                                        database.beginTransaction();

                                        // Update the local db
                                        for (int i = 0; i < favoritesArray.length(); i++) {
                                            JSONObject favorite = favoritesArray.getJSONObject(i);

                                            long objectSerial = favorite.getLong(JSON_OBJECT_ID);
                                            int active = favorite.getInt("value");
                                            String timestamp = favorite.getString("timestamp");

                                            // The timestamp is first parsed as a UTC datetime. If
                                            // that fails, it is parsed as ISO 8601 and the string
                                            // is rewritten in UTC ISO form. If both parses fail,
                                            // the date stays null and the original string is kept.
                                            // Events use the Date; the other types use the string.
                                            Date date = DateUtil.datetime_from_utc(timestamp);

                                            // check if the date is from iso8601
                                            if (date == null) {
                                                date = DateUtil.datetimeFromIso8601(timestamp);
                                                if (date != null) {
                                                    timestamp = DateUtil.getDatetimeAsUtcIsoString(date);
                                                }
                                            }

                                            DataObject object = null;
                                            switch (favoriteType) {
                                                case DEFAULT_SCHEDULE_LIST:
                                                    object = new Event(objectSerial);
                                                    // Event favorites go through FavoriteManager as a
                                                    // SyncFavorite built from the parsed date, not from
                                                    // the raw timestamp string.
                                                    SyncFavorite<Event> syncFavorite = new SyncFavorite<Event>(date, (Event) object, active);
                                                    favoriteManager.updateEventFavorites(syncFavorite, 1, null);
                                                    break;

                                                case DEFAULT_INDEX_LIST:
                                                    object = new Index(objectSerial);
                                                    IndexFavorites.addIndex((Index) object, 1, active, timestamp);
                                                    break;

                                                case DEFAULT_VENUE_LIST:
                                                    object = new Venue(objectSerial);
                                                    VenueFavorites.addVenue((Venue) object, Integer.valueOf(1), null, active, timestamp);
                                                    break;

                                                case DEFAULT_ATTENDEE_LIST:
                                                    object = new Attendee(objectSerial);
                                                    AttendeeFavorites.addAttendee((Attendee) object, 1, active, timestamp);
                                                    break;
                                            }
                                            // Every entry is reported as changed, whether or not
                                            // the local state actually differed.
                                            changedObjects.add(new FavoriteChange.FavoriteInfo(object));
                                        }

                                        // The commit is reached only if every entry of this type
                                        // parsed and was written.
                                        database.setTransactionSuccessful();
                                    } finally {
                                        database.endTransaction();
                                    }

                                    // The bus post is handed to the UI thread, while the database
                                    // work stays on this worker. changedObjects is final so it can
                                    // be captured here.
                                    Util.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Notify that the favorites have been changed
                                            sendFavoriteChangeEvent(changedObjects);
                                        }
                                    });
                                }
                            }

                            // The rows sent for this type are marked only after its response
                            // array, if any, has been applied and committed.
                            List<Integer> ids = unsynchronised.get(favoriteType);
                            if (ids != null && !ids.isEmpty()) {
                                switch (favoriteType) {
                                    case DEFAULT_SCHEDULE_LIST:
                                        EventFavorites.setSynchronised(ids);
                                        break;

                                    case DEFAULT_INDEX_LIST:
                                        IndexFavorites.setSynchronised(ids);
                                        break;

                                    case DEFAULT_VENUE_LIST:
                                        VenueFavorites.setSynchronised(ids);
                                        break;

                                    case DEFAULT_ATTENDEE_LIST:
                                        AttendeeFavorites.setSynchronised(ids);
                                        break;
                                }
                            }
                        }

                    } catch (JSONException e) {
                        // A JSONException stops the whole loop. Types not yet reached are neither
                        // applied nor marked, so their rows stay unsynchronised.
                        Log.e(TAG, "Error when reading the favorites sync response", e);
                    }
                }
            });

            // Where and when the runnable executes is left to ThreadManager.run.
            manager.run(thread);
        }
    }

    /**
     * Indicates whether the object should be synched with the server
     */
    public boolean isSyncable() {
        // Always true
        return true;
    }

    /**
     * Build the JSON for the given cursor
     */
    protected void buildJSONForCursor(final String type, JSONObject favorites, final Cursor unSynchronisedFavorites,
                                      final Map<String, List<Integer>> unSynchronisedFavoritesIds) {
        // Uses MatchAllFilter, so every row in the cursor is included.
        buildJSONForCursor(type, favorites, unSynchronisedFavorites, unSynchronisedFavoritesIds, new MatchAllFilter());
    }

    /**
     * Build JSON for cursor using a favorite filter
     */
    protected void buildJSONForCursor(String type, JSONObject favorites, Cursor unSynchronisedFavorites,
                                      Map<String, List<Integer>> unSynchronisedFavoritesIds, FavoriteFilter filter) {
        try {
            // The type key is left out entirely when the cursor has no rows. If rows exist but
            // none pass the filter, an empty array is still stored, which makes the payload
            // non-empty and turns the request into a POST.
            if (unSynchronisedFavorites.getCount() > 0) {

                JSONArray favoritesArray = new JSONArray();

                // _id, object_id, timestamp, value
                while (unSynchronisedFavorites.moveToNext()) {
                    int id = unSynchronisedFavorites.getInt(0);

                    long serial = unSynchronisedFavorites.getLong(1);
                    String timestamp = unSynchronisedFavorites.getString(2);
                    int active = unSynchronisedFavorites.getInt(3);

                    if (filter.matches(serial)) {
                        if (unSynchronisedFavoritesIds.get(type) == null) {
                            // The per-type list is created lazily. It is sized to the cursor
                            // count, which is the most rows it can receive.
                            unSynchronisedFavoritesIds.put(type, new ArrayList<Integer>(unSynchronisedFavorites.getCount()));
                        }
                        unSynchronisedFavoritesIds.get(type).add(id);

                        JSONObject favorite = new JSONObject();
                        favorite.put(JSON_OBJECT_ID, serial);
                        // The stored UTC string is parsed and reformatted as ISO 8601 for the
                        // server.
                        favorite.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_utc(timestamp)));
                        favorite.put("value", active);
                        favoritesArray.put(favorite);
                    }

                }

                favorites.put(type, favoritesArray);
            }
        } catch (Exception e) {
            // Any failure is logged and the array for this type is not stored. Ids already added
            // to the map remain there.
            Log.e(TAG, "Error when building the favorites JSON payload", e);
        } finally {
            try {
                // The cursor is always closed here, so ownership passes to this method and callers
                // must not use it afterwards.
                unSynchronisedFavorites.close();
            } catch (Exception e) {
                Log.e(TAG, "buildJSONForCursor close", e);
            }
        }
    }


    /**
     * Get a FavoriteFilter which validate all favorites
     */
    public class MatchAllFilter implements FavoriteFilter {
        @Override
        public boolean matches(long serial) {
            // Accepts every serial without looking anything up.
            return true;
        }
    }

    /**
     * Check wither the automatic favorite sync service is enabled
     */
    public boolean isAutoSyncOnFavoriteEnabled() {
        // Whether favoriting triggers an automatic sync is read from CONFIG on each call.
        return CONFIG.favoriteSyncOnClick();
    }

    /**
     * Get the array of the favorite types to sync
     * May be used by children to add types
     * types are: schedule_list', 'index_list', 'venue_list' and 'attendee_list'
     */
    @NonNull
    protected String[] getFavoriteTypes() {
        // Returns the field's own array rather than a copy. DefaultSyncStrategy reads it once at
        // construction.
        return favoriteTypes;
    }

    /**
     * Keys for the external sync path: JSONBuilder maps each constant to a JSON name, and
     * SyncPackage groups row ids by it.
     */
    protected enum FavoriteObjectType {
        event,
        venue,
        index,
        attendee
    }

    /**
     * Bean class for creating a collection of unsynched favoriteIds organized by
     * FavoriteObjectType<br>
     * A SyncPackage is built by {@link FavoriteSyncApi#externalSyncJson(JSONBuilder)}<br>
     * When reply JSON is retrieved, {@link #markIdsSyncedExternal(FavoriteObjectType)} should
     * be used in order to mark those rows in database
     */
    public static class SyncPackage {
        private JSONObject mJSON;

        /**
         * Sets are used so that an id added twice for the same type is stored once.
         */
        private Map<FavoriteObjectType, Set<Integer>> mUnsyncedIdsByType = new HashMap<>();

        /**
         * Store an unsynched favorite id for the given FavoriteObjectType
         */
        public void addUnsyncedId(FavoriteObjectType type, int id) {
            // retrieve current list for type or create new
            Set<Integer> ids = mUnsyncedIdsByType.get(type);
            if (ids == null) {
                ids = new HashSet<>();
                mUnsyncedIdsByType.put(type, ids);
            }

            // Adding an id that is already present leaves the set unchanged.
            ids.add(id);
        }

        /**
         * Set the generated JSONObject into this SyncPackage
         */
        public void setJSON(JSONObject json) {
            mJSON = json;
        }

        /**
         * Retrieve the JSONObject housed in this SyncPackage
         */
        public JSONObject getJSON() {
            return mJSON;
        }

        /**
         * Mark all values of the given type in this SyncPackage as synched with external service
         */
        public void markIdsSyncedExternal(FavoriteObjectType type) {
            // Uses the Ext setters, matching the Ext cursors that externalSyncJson reads, and
            // passes the ids recorded for this type only.
            switch (type) {
                case event:
                    EventFavorites.setSynchronisedExt(mUnsyncedIdsByType.get(type));
                    break;
                case index:
                    IndexFavorites.setSynchronisedExt(mUnsyncedIdsByType.get(type));
                    break;
                case venue:
                    VenueFavorites.setSynchronisedExt(mUnsyncedIdsByType.get(type));
                    break;
                case attendee:
                    AttendeeFavorites.setSynchronisedExt(mUnsyncedIdsByType.get(type));
                    break;
            }
        }
    }

    /**
     * Use this Builder class to configure how JSON output will be built. This
     * allows for choosing the key naming
     */
    public static class JSONBuilder {
        /**
         * Only types given a name here are exported. HashMap keeps no order, so types are visited
         * in no fixed order.
         */
        private Map<FavoriteObjectType, String> mNamesByType = new HashMap<>();

        private boolean originalSerial = false;

        /**
         * Set the string to use as the JSON key for the given type.<br>
         * Only the types set here are exported
         */
        public JSONBuilder setNameForType(String name, FavoriteObjectType type) {
            // Setting a name for a type that already has one replaces the old name. Returning this
            // allows calls to be chained.
            mNamesByType.put(type, name);
            return this;
        }

        @Nullable
        public String getNameForType(FavoriteObjectType type) {
            return mNamesByType.get(type);
        }

        public Set<FavoriteObjectType> getTypes() {
            // Returns the live key set of the name map, not a snapshot.
            return mNamesByType.keySet();
        }
    }

    /**
     * Collates external favorites and their synch flag into a SyncPackage
     * and exports them to the format requested.<br>
     * This method will be non-destructive in terms of the database
     * <p/>
     * deals with selecting and creating JSON for external sync service
     */
    protected SyncPackage externalSyncJson(JSONBuilder jsonBuilder) {
        SyncPackage syncPackage = new SyncPackage();
        JSONObject favorites = new JSONObject();
        syncPackage.setJSON(favorites);

        FavoriteFilter filter;

        // One Ext cursor is opened per named type, and it is closed in the finally block below.
        for (FavoriteObjectType favoriteType : jsonBuilder.getTypes()) {
            Cursor unSynchronisedCursor = null;
            filter = new MatchAllFilter();

            if (favoriteType.equals(FavoriteObjectType.event)) {
                unSynchronisedCursor = EventFavorites.getUnSynchronisedExt();

            } else if (favoriteType.equals(FavoriteObjectType.index)) {
                unSynchronisedCursor = IndexFavorites.getUnSynchronisedExt();

            } else if (favoriteType.equals(FavoriteObjectType.venue)) {
                unSynchronisedCursor = VenueFavorites.getUnSynchronisedExt();

            } else if (favoriteType.equals(FavoriteObjectType.attendee)) {
                unSynchronisedCursor = AttendeeFavorites.getUnSynchronisedExt();

            }

            // finally ensures closing Cursors
            try {
                JSONArray favoritesArray = new JSONArray();

                // Unlike buildJSONForCursor, an empty array is still stored under the type's name
                // when there are no rows.
                if (unSynchronisedCursor != null && unSynchronisedCursor.getCount() > 0) {

                    // _id, object_id, timestamp, value
                    while (unSynchronisedCursor.moveToNext()) {
                        int id = unSynchronisedCursor.getInt(0);

                        long serial = unSynchronisedCursor.getLong(1);
                        String timestamp = unSynchronisedCursor.getString(2);
                        int active = unSynchronisedCursor.getInt(3);

                        // Every row is recorded and exported; no filter is applied on this path.
                        syncPackage.addUnsyncedId(favoriteType, id);


                        JSONObject favorite = new JSONObject();

                        favorite.put(JSON_OBJECT_ID, serial);

                        favorite.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_utc(timestamp)));
                        favorite.put("value", active);
                        favoritesArray.put(favorite);

                    }

                }

                // The JSON key is the name configured in the builder, not one of the list
                // constants.
                favorites.put(jsonBuilder.getNameForType(favoriteType), favoritesArray);

            } catch (Exception e) {
                Log.e(TAG, "Error when building the favorites JSON payload", e);
            } finally {
                if (unSynchronisedCursor != null) {
                    // The cursor is closed here even if building the JSON threw.
                    unSynchronisedCursor.close();
                }
            }
        }

        // No rows are marked at this point. The caller must call markIdsSyncedExternal for each
        // type once the external service has accepted the JSON.
        return syncPackage;
    }

    /**
     * Get the date of the last sync
     */
    public Date getLastSyncDate() {
        // Returns null if no successful sync timestamp has been stored; otherwise the stored
        // string is parsed as a UTC date.
        String lastSyncTimestamp = Prefs.getInstance().get(FavoriteSyncApi.PREF_FAVORITES_SYNC_LAST_TIMESTAMP, null);
        Date date = null;
        if (lastSyncTimestamp != null) {
            date = DateUtil.DateBuilder.withDateUTC(lastSyncTimestamp).getDate();
        }

        return date;
    }
}
