/*
 * Loads, for one item serial, every tag of the event database with the item's state, then, when
 * the item is the signed-in attendee, lays that attendee's own rows from sync_tags over the
 * published states. load runs once, from the constructor, and the getters only read the cached
 * map. setActiveTags writes changed choices to sync_tags with synced 0, and updates the map and
 * each tag's flag together so later reads agree. With no event database the map stays empty, so
 * every getter returns an empty collection.
 */
package com.selbero.azimov.controllers;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.interfaces.TagsController;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The tags of an item by its serial, from the event database (tables tag and tag_links). The
 * signed-in attendee's own choices are kept in the user database (sync_tags, one row per tag,
 * synced 0 until sent) and take the place of the published ones.
 */
public class TagsControllerImpl implements TagsController {

    private static final String TABLE_SYNC_TAGS = "sync_tags";

    private final String mSerial;

    /**
     * Every tag, in display order, with the item's state: null when the item never had it
     */
    private final Map<SimpleTag, Boolean> mTags = new LinkedHashMap<>();

    public TagsControllerImpl(String serial) {
        mSerial = serial;
        load();
    }

    private void load() {
        SqliteDB db = Database.getDB();
        if (db == null) {
            return;
        }
        // The subquery is NULL when no tag_links row joins the tag to this serial; otherwise MAX
        // picks any active link, e.g. links with active 0 and 1 give 1, read as true.
        Cursor cursor = db.query("SELECT tag.serial, tag.name,"
                + " (SELECT MAX(active) FROM tag_links WHERE tag_links.tag = tag.serial AND tag_links.serial_ref = ?)"
                + " FROM tag ORDER BY tag.sort_order, tag.name", new String[]{mSerial});
        Map<Long, SimpleTag> bySerial = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            SimpleTag tag = new SimpleTag(cursor.getLong(0), cursor.getString(1));
            bySerial.put(tag.mSerial, tag);
            mTags.put(tag, cursor.isNull(2) ? null : cursor.getInt(2) >= 1);
        }
        cursor.close();

        if (isSignedInAttendee()) {
            Cursor own = UserData.getInstance().getdb().rawQuery(
                    "SELECT serial, active FROM " + TABLE_SYNC_TAGS, null);
            while (own.moveToNext()) {
                // sync_tags keeps serials as text (see the insert below), so they are parsed back;
                // rows whose tag is no longer in the event table are skipped.
                SimpleTag tag = bySerial.get(Long.parseLong(own.getString(0)));
                if (tag != null) {
                    mTags.put(tag, own.getInt(1) >= 1);
                }
            }
            own.close();
        }
        // Both null and false map values become an inactive flag, so mActive alone cannot tell a
        // never-linked tag from a switched-off one.
        for (Map.Entry<SimpleTag, Boolean> entry : mTags.entrySet()) {
            entry.getKey().mActive = Boolean.TRUE.equals(entry.getValue());
        }
    }

    private boolean isSignedInAttendee() {
        Attendee attendee = AttendeeApi.getInstance().getCurrentAttendee();
        // The attendee serial is compared as text, so own choices are read and written only on the
        // attendee's own item.
        return attendee != null && String.valueOf(attendee.serial()).equals(mSerial);
    }

    @Override
    public boolean hasTags() {
        // Only active tags count, not those merely linked.
        return !getActiveTags().isEmpty();
    }

    @Override
    public Collection<Tag> getActiveTags() {
        List<Tag> tags = new ArrayList<>();
        for (SimpleTag tag : mTags.keySet()) {
            if (tag.mActive) {
                tags.add(tag);
            }
        }
        return tags;
    }

    @Override
    public Collection<Tag> getTags() {
        List<Tag> tags = new ArrayList<>();
        for (Map.Entry<SimpleTag, Boolean> entry : mTags.entrySet()) {
            // Tags linked to the item, active or not; never-linked tags (null) are left out.
            if (entry.getValue() != null) {
                tags.add(entry.getKey());
            }
        }
        return tags;
    }

    @Override
    public Collection<Tag> getAllTags() {
        return new ArrayList<Tag>(mTags.keySet());
    }

    @Override
    public void setActiveTags(Collection<Long> tagSerials) {
        if (!isSignedInAttendee()) {
            return;
        }
        SQLiteDatabase db = UserData.getInstance().getdb();
        db.beginTransaction();
        try {
            for (SimpleTag tag : mTags.keySet()) {
                boolean active = tagSerials.contains(tag.mSerial);
                // A changed state is written, and so is any tag with a known state even if
                // unchanged. E.g. a never-linked tag left unchosen (false equals false, value
                // null) is skipped, while a linked inactive tag left unchosen is written again as
                // active 0.
                if (active != tag.mActive || mTags.get(tag) != null) {
                    ContentValues values = new ContentValues();
                    values.put("serial", String.valueOf(tag.mSerial));
                    values.put("active", active ? 1 : 0);
                    values.put("synced", 0);
                    // A conflicting row is replaced, so a tag's newest choice overwrites the
                    // earlier one.
                    db.insertWithOnConflict(TABLE_SYNC_TAGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    mTags.put(tag, active);
                    tag.mActive = active;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, for example after a failed insert, ending the
            // transaction drops every row written in this call.
            db.endTransaction();
        }
    }

    private static class SimpleTag implements Tag {
        private final long mSerial;
        private final String mName;
        private boolean mActive;

        SimpleTag(long serial, String name) {
            mSerial = serial;
            mName = name;
        }

        @Override
        public long getSerial() {
            return mSerial;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public boolean isActive() {
            return mActive;
        }
    }
}
