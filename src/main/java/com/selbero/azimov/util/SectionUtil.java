package com.selbero.azimov.util;

import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.AttendeeApi;

/**
 * Rules shared by the sections of a details screen.
 */
public class SectionUtil {

    /**
     * @return true if the section goes on the screen: any status but NOT_ATTACHED
     */
    public static boolean shouldAdd(DetailsSection section) {
        return section.getStatus() != DetailsSection.Status.NOT_ATTACHED;
    }

    /**
     * @return true if the object is the logged-in attendee, i.e. the screen is the user's own page
     */
    public static boolean isAttendeeSignedInUser(DataObject object) {
        if (!(object instanceof Attendee)) {
            return false;
        }
        final Attendee attendee = AttendeeApi.getInstance().getCurrentAttendee();
        return attendee != null && attendee.serial() == object.serial();
    }
}
