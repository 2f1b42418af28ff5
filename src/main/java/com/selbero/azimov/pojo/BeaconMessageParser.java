/*
 * Turns a beacon action into a posted alert or a silent nav. createMessage and
 * createFallbackMessage load the action, its deeplink and its message text into instance fields,
 * then handleMessage chooses a route. An empty message forwards the action's nav for three paths
 * only. Otherwise the text is filled from the nav's data object and goes either down the smart
 * path (join the session, sync favorites, fetch radar users, maybe sync the shared schedule, count
 * friends on a background thread) or the plain path, which may fetch a live user count. Visible
 * routes end in sendNotificationEvent, which reads the fields as they are when the callbacks
 * finish, so a second create call on the same instance before then overwrites what the pending
 * callbacks will post.
 */
package com.selbero.azimov.pojo;

import android.database.Cursor;
import android.text.TextUtils;

import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.beacons.BeaconAction;
import com.selbero.azimov.collection.AttendeesInSessionLive;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.LinkedIn;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.store.ShareMyScheduleStore;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Helper class to build, format, and localize messages for
 * posting associated with beacon actions
 */
public class BeaconMessageParser {
    /**
     * Replaced only in fallback messages and only when the active count is above zero, so
     * "{:beacon_active_count:} beacons near you" with a count of 3 becomes "3 beacons near you".
     */
    public static final String TEMPLATE_BEACON_ACTIVE_COUNT  = "{:beacon_active_count:}";
    /**
     * Its presence in the formatted message is what makes handleNotification fetch the live user
     * count before posting.
     */
    private static final String TEMPLATE_RADAR_COUNT = "{:session_live_user_count:}";

    /**
     * Passed through unchanged into the posted alert.
     */
    private String mBeaconMajor;
    /**
     * Set in handleMessage from the action's nav; the smart path, the count fallback and
     * buildNotification all read it.
     */
    private DataObject mDataObject;
    /**
     * Deeplink for the alert, taken from the normal or the fallback URL depending on which create
     * method ran.
     */
    private String mAlertNav;
    /**
     * Rewritten step by step (templates, object values, count or plural text) until
     * sendNotificationEvent posts it.
     */
    private String mMessage;
    private BeaconAction mAction;

    /**
     * Main entry: uses the action's normal deeplink and message with no active-count substitution.
     */
    public void createMessage(BeaconAction beaconAction, String beaconMajor) {
        mAction = beaconAction;
        mBeaconMajor = beaconMajor;
        mAlertNav = mAction.getDeeplinkUrl();
        mMessage = beaconAction.getMessage();
        handleMessage();
    }

    /**
     * Entry for the fallback text and deeplink; the active beacon count can be substituted into
     * the message before routing.
     */
    public void createFallbackMessage(BeaconAction beaconAction,
                                      String beaconMajor,
                                      int currentActiveBeaconCount) {
        mAction = beaconAction;
        mBeaconMajor = beaconMajor;
        mAlertNav = mAction.getFallbackDeeplinkUrl();
        mMessage = beaconAction.getFallbackMessage();
        // A count of zero or less leaves the template text in the message as it is.
        if (!TextUtils.isEmpty(mMessage) && currentActiveBeaconCount > 0) {
            // Find the {:beacon_active_count:} in the message and replace it.
            mMessage = mMessage.replace(TEMPLATE_BEACON_ACTIVE_COUNT, Integer.toString(currentActiveBeaconCount));
        }
        handleMessage();
    }


    /**
     * Routes on the message text: empty means silent, otherwise the smart route needs both the
     * action's smart flag and a data object.
     */
    private void handleMessage() {
        if (TextUtils.isEmpty(mMessage)) {
            handleSilentMessage(mAction.getNav());
        } else {
            // Without a nav there is no object, whatever this instance held for an earlier action.
            mDataObject = mAction.getNav() != null ? mAction.getNav().obj() : null;
            if (mDataObject != null) {
                // Object values are substituted first, so later steps look for the radar template
                // in text that is already formatted.
                mMessage = mDataObject.formatObjectValues(Controller.getContext(), mMessage, null, false);
            }
            // A smart action whose nav gives no object falls through to the plain path.
            if (mAction.isSmartMessage() && (mDataObject != null)) {
                handleSmartNotification();
            } else {
                handleNotification();
            }
        }
    }

    /**
     * Handle messages without a visual in-app notification
     */
    public void handleSilentMessage(Nav nav) {
        // Only the three listed paths are posted; a null nav or any other path posts nothing at
        // all.
        if (nav != null) {
            switch (nav.getPath()) {
                case "/tag_urban_airship":
                case "/favorite":
                case "/radar_join":
                    // The nav itself is posted, not an alert, so no message is shown.
                    ReplaceInfoUtil.post(nav);
                    break;
            }
        }
    }

    /**
     * Handle complex messages and presence data
     */
    private void handleSmartNotification() {
        // join the session before doing anything else
        SessionLiveApi.getInstance().joinSession(mDataObject);

        // Logged-out users skip every network step and get the formatted message as it stands.
        if (AttendeeApi.getInstance().isLoggedIn()) {
            // The radar lookup waits for the favorites sync, and the Boolean result is ignored, so
            // it runs whether or not the sync succeeded.
            FavoriteSyncApi.getInstance().syncFavorites(new OnFinishListener() {
                @Override
                public void onFinish(Boolean favoritesSynced) {
                    // The session id comes from mDataObject, the same object joined above.
                    SessionLiveApi.getInstance().getRadarUsers(getSessionId(), new SessionLiveApi.OnGetRadarUsersListener() {
                        @Override
                        public void onSuccess(final JSONArray joinedUsersInfo) {
                            // The shared schedule is synced only for LinkedIn users; its result
                            // and error text are ignored before counting.
                            if (LinkedIn.isLoggedIn()) {
                                Product.getInstance().getShareScheduleSource().sync(new OnFinishListenerWithErrorMsg() {
                                    @Override
                                    public void onFinish(Boolean scheduleSynced, String errorMsg) {
                                        runAfterNetworkCalls(joinedUsersInfo);
                                    }
                                });
                            } else {
                                runAfterNetworkCalls(joinedUsersInfo);
                            }
                        }

                        @Override
                        public void onFail() {
                            // When radar users cannot be fetched, the formatted message is posted
                            // without any social text.
                            sendNotificationEvent();
                        }
                    });
                }
            });
        } else {
            sendNotificationEvent();
        }
    }

    /**
     * No smart message info, check if we should replace the user count in a message.
     */
    private void handleNotification() {
        // The live count is fetched only when the template is present and there is an object to
        // look it up for.
        if ((mMessage != null) &&
                mMessage.contains(TEMPLATE_RADAR_COUNT) &&
                (mDataObject != null)) {

            SessionLiveApi.getInstance().getSessionLiveInfo(mDataObject, new SessionLiveApi.OnSessionLiveInfoListener() {
                @Override
                public void onSessionLiveInfo(int count, int unreadMessageCount, int unreadPollCount) {
                    replaceUserCountInMessage(count);
                }

                @Override
                public void onFailed() {
                    // A failed lookup is handled as a count of zero, which selects the fallback
                    // text.
                    replaceUserCountInMessage(0);
                }
            });
        } else {
            // Simple message to post.
            sendNotificationEvent();
        }
    }

    /**
     * With count 12, "{:session_live_user_count:} people here" becomes "12 people here"; with 0
     * the whole message is swapped for the configured fallback, formatted against the same data
     * object.
     */
    private void replaceUserCountInMessage(int count) {
        if (count > 0) {
            mMessage = mMessage.replace(TEMPLATE_RADAR_COUNT, Integer.toString(count));
        } else {
            String msgFallback = SEMANTICS.beaconSessionLiveUserCountFallbackMessage();
            mMessage = mDataObject.formatObjectValues(Controller.getContext(), msgFallback, null, false);
        }

        sendNotificationEvent();
    }

    private void runAfterNetworkCalls(final JSONArray joinedUsersInfo) {
        // The database queries run on a new thread; buildNotification and the post then happen on
        // that thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AttendeesInSessionLive attendeesInSessionLive = new AttendeesInSessionLive(joinedUsersInfo);

                List<String> radarUsers = attendeesInSessionLive.getSerialsOfJoinedAttendees();
                // Keeps only the radar serials that belong to friends from the shared-schedule
                // store.
                List<Attendee> socialList = ShareMyScheduleStore.getInstance().getFriendsFrom(radarUsers);

                // The count starts at the number of friends on the radar and can only grow below.
                int allCount = socialList.size();

                // for those users in the radarUsers list (from session live) it checks
                // if that person has events in common
                List<Attendee> withInTimeList = new ArrayList<>();
                for (int i = 0; i < socialList.size(); i++) {
                    Attendee attendee = socialList.get(i);
                    SqlQuery sqlQuery = ShareMyScheduleStore.getInstance().getEventsInCommonQuery(attendee);
                    Cursor cursor = Database.getDB().query(sqlQuery);
                    // A non-empty result means the friend has events in common, and only those
                    // friends are named in the message.
                    if (cursor.getCount() > 0) {
                        withInTimeList.add(attendee);
                    }
                    cursor.close();
                }

                // if nobody is in withInTimeList, count the favorited attendees on the radar too
                if (withInTimeList.isEmpty()) {
                    List<String> socialSerials = new ArrayList<>();
                    for (Attendee friend : socialList) {
                        socialSerials.add(String.valueOf(friend.serial()));
                    }
                    // The friends' serials are joined with commas as the list to exclude.
                    String userIds = AttendeeFavorites.getActiveAttendeesNotIn(TextUtils.join(",", socialSerials));
                    String[] userIdList = userIds.split(",");
                    for (String userId : userIdList) {
                        // Matches as strings, so ids must be formatted the same way as the radar
                        // serials.
                        if (radarUsers.contains(userId)) {
                            allCount++;
                        }
                    }
                }
                buildNotification(allCount, withInTimeList);
            }
        }).start();
    }

    private String getSessionId() {
        return SessionLiveApi.getSessionIdByDataObject(mDataObject);
    }


    /**
     * Assembles a message to post as a notification
     * based on the attendees the user has or actively sharing with
     * and currently in the venue
     */
    protected void buildNotification(final int userCount, final List<Attendee> attendeesWithInTime) {
        // Uses mDataObject's name as the location in the "in area" text.
        final String locationName = mDataObject.name();

        if (attendeesWithInTime.isEmpty()) {
            // no users found with time in common, just state how many are through the beacon
            if (userCount > 0) {
                // userCount picks the plural form and is passed first, followed by the location
                // name.
                mMessage = Controller.getContext().getResources().getQuantityString(R.plurals.beacon_message_social_in_area, userCount, userCount, locationName);
            }
        } else {
            // users found with time in common, create a formatted name list
            String nameList = Util.createNameList(attendeesWithInTime);
            // The plural form follows the total count, not the number of names, so 3 counted with
            // 1 named still uses the count of 3.
            mMessage = Controller.getContext().getResources().getQuantityString(R.plurals.beacon_message_social_shared, userCount, userCount, nameList);
        }

        sendNotificationEvent();
    }

    /**
     * Every visible path ends here. It posts an "/alert" nav carrying the deeplink, message,
     * title, background flag, beacon major and the action's id.
     */
    private void sendNotificationEvent() {
        Nav n = new Nav("/alert");
        n.setAlertNav(mAlertNav);
        n.setAlertMessage(mMessage);
        n.setAlertTitle(SEMANTICS.beaconNotificationTitle());
        n.setAlertBackgroundEnabled(mAction.isBackgroundModeEnabled());
        n.setBeaconMajor(mBeaconMajor);
        n.setBeaconActionId(mAction.getActionId());

        ReplaceInfoUtil.post(n);
    }

}
