package com.selbero.azimov.interfaces;

import com.selbero.azimov.enums.DataObjectStatus;
import com.selbero.azimov.pojo.EventWithRestriction;

/**
 * Decides whether the current user passes an event's access restriction. Subclasses say how a
 * restriction string is matched; the status follows from the match and the event's access effect.
 */
public abstract class AccessRestrictionValidator {

    /**
     * The access_effect value that keeps a refused event visible but disabled; any other value
     * hides it.
     */
    private static final String EFFECT_DISABLE = "disable";

    public AccessRestrictionValidator() {
    }

    /**
     * @return true if the current user passes the event's restriction
     */
    protected abstract boolean matchesAccessRestriction(EventWithRestriction event);

    /**
     * @return NORMAL if the user passes the restriction, else DISABLED or HIDDEN by access effect
     */
    public DataObjectStatus valid(EventWithRestriction event) {
        if (matchesAccessRestriction(event)) {
            return DataObjectStatus.NORMAL;
        }
        return EFFECT_DISABLE.equalsIgnoreCase(event.getAccessEffect()) ? DataObjectStatus.DISABLED : DataObjectStatus.HIDDEN;
    }
}
