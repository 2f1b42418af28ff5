package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.DataObjectStatus;
import com.selbero.azimov.pojo.EventWithRestriction;

/**
 * Access restrictions of the event's content: a row, link or section with an access_restriction
 * is for the users whose permissions (Sync.getPermissions) pass it, as the product's
 * AccessRestrictionValidator reads it. Its access_effect says what the others get.
 */
public class Restrictions {

    private static Restrictions sInstance;

    /**
     * How a restricted row shows to the current user.
     */
    public enum EventRestrictionStatus {
        /** Shown and usable */
        NORMAL,
        /** Shown, but it only explains that it is not available */
        DISABLED,
        /** Not shown */
        HIDDEN
    }

    /**
     * Permissions that features of the app ask for by name.
     */
    public enum Permission {
        /** May see the attendee list */
        attendee_list,
        /** May send and receive direct messages */
        direct_message,
        /** May receive messages by e-mail */
        email_message
    }

    public static synchronized Restrictions getInstance() {
        if (sInstance == null) {
            sInstance = new Restrictions();
        }
        return sInstance;
    }

    /**
     * @param accessRestriction the restriction of the content, empty for none
     * @return true if the current user passes the restriction
     */
    public boolean isAllowed(Context context, String accessRestriction) {
        return getEventRestrictionStatus(context, accessRestriction, null) == EventRestrictionStatus.NORMAL;
    }

    /**
     * @return true if the current user has the permission
     */
    public boolean isAllowed(Permission permission) {
        return Sync.getPermissions(Controller.getContext()).contains(permission.name());
    }

    /**
     * @param accessRestriction the restriction of the row, empty for none
     * @param accessEffect      what a user who does not pass it gets: "disable" keeps the row shown
     *                          but disabled, any other value hides it
     * @return the status of the row for the current user
     */
    public EventRestrictionStatus getEventRestrictionStatus(Context context, String accessRestriction, String accessEffect) {
        if (TextUtils.isEmpty(accessRestriction)) {
            return EventRestrictionStatus.NORMAL;
        }
        final DataObjectStatus status = Product.getInstance().getAccessRestrictionValidator()
                .valid(new EventWithRestriction(-1, accessRestriction, accessEffect));
        return EventRestrictionStatus.valueOf(status.name());
    }
}
