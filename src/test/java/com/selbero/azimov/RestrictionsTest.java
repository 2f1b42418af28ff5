/*
 * Checks how Restrictions turns a row's restriction and effect into NORMAL, DISABLED or HIDDEN.
 * The answer depends on the permissions JSON that givePermissions writes into the current
 * project's sync preferences. The first assertions run with no permissions stored and the later
 * ones with "vip" granted, so the order of the statements matters.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.services.Restrictions.EventRestrictionStatus;
import com.selbero.azimov.services.Sync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The status a row's access restriction and effect give the user, by the user's permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class RestrictionsTest {

    /**
     * This wraps the status lookup so that each assertion only gives the restriction and effect
     * strings.
     */
    private static EventRestrictionStatus status(String restriction, String effect) {
        return Restrictions.getInstance().getEventRestrictionStatus(Controller.getContext(), restriction, effect);
    }

    /**
     * Stores the JSON array as the user's permissions in the shared preferences that Sync keeps
     * for the current project. It is written with commit, so it is in place before the next check.
     */
    private static void givePermissions(String jsonArray) {
        Context context = Controller.getContext();
        Sync.getSharedPrefs(context, Model.getPid()).edit().putString("Sync_user_permissions", jsonArray).commit();
    }

    @Test
    public void statusFollowsTheUsersPermissionsAndTheEffect() {
        // no restriction, or an empty one: for everybody
        assertEquals(EventRestrictionStatus.NORMAL, status(null, null));
        assertEquals(EventRestrictionStatus.NORMAL, status("[]", "hide"));
        assertEquals(EventRestrictionStatus.NORMAL, status("{}", "hide"));

        // without the permission: disabled or hidden, as the effect says
        assertEquals(EventRestrictionStatus.DISABLED, status("[\"vip\"]", "disable"));
        assertEquals(EventRestrictionStatus.HIDDEN, status("[\"vip\"]", "hide"));
        // A bare name is taken as the permission's name, and with no effect given the missing
        // permission hides the row.
        assertEquals(EventRestrictionStatus.HIDDEN, status("vip", null));
        assertFalse(Restrictions.getInstance().isAllowed(Controller.getContext(), "[\"vip\"]"));

        // with it: any listed permission, a permission mapped to 1, or the permission's name
        givePermissions("[\"vip\"]");
        assertEquals(EventRestrictionStatus.NORMAL, status("[\"crew\",\"vip\"]", "disable"));
        assertEquals(EventRestrictionStatus.NORMAL, status("{\"vip\":1}", "hide"));
        // A permission mapped to 0 does not count, even though the user holds "vip".
        assertEquals(EventRestrictionStatus.HIDDEN, status("{\"vip\":0}", "hide"));
        assertEquals(EventRestrictionStatus.NORMAL, status("vip", "hide"));
        assertTrue(Restrictions.getInstance().isAllowed(Controller.getContext(), "[\"vip\"]"));
        // Only "vip" was granted, so the attendee_list permission is still refused.
        assertFalse(Restrictions.getInstance().isAllowed(Restrictions.Permission.attendee_list));
    }
}
