package com.selbero.azimov.store;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The hashtags of the private social network's messages (tables hash_tags and
 * hash_tag_message_links). Tags are kept without their '#'.
 */
public class SocialHashTagStore {

    public SocialHashTagStore() {
    }

    private SQLiteDatabase getDb() {
        return UserData.getInstance().getdb();
    }

    /**
     * Links the message to its tags, adding the tags not known yet.
     *
     * @param hashTags the tags, or null for none
     */
    public void saveHashTags(List<String> hashTags, String uuid) {
        if (hashTags == null) {
            return;
        }
        getDb().delete("hash_tag_message_links", "message_id = ?", new String[]{uuid});
        for (String tag : hashTags) {
            getDb().execSQL("INSERT OR IGNORE INTO hash_tags (hash_tag) VALUES (?)", new Object[]{tag});
            getDb().execSQL("INSERT OR IGNORE INTO hash_tag_message_links (hash_tag_id, message_id) "
                    + "SELECT _id, ? FROM hash_tags WHERE hash_tag = ?", new Object[]{uuid, tag});
        }
    }

    public List<String> getHashTags(String uuid) {
        return list("SELECT hash_tag FROM hash_tags JOIN hash_tag_message_links ON hash_tag_id = _id"
                + " WHERE message_id = ? ORDER BY hash_tag", uuid);
    }

    /**
     * @return the uuids of the messages that have the tag
     */
    public List<String> getMessageUUIDSWith(String tag) {
        return list("SELECT message_id FROM hash_tag_message_links JOIN hash_tags ON hash_tag_id = _id"
                + " WHERE hash_tag = ?", tag);
    }

    /**
     * The known tags starting with the prefix, for the suggestions while typing: the tag text is
     * both column 0 and the _id column.
     */
    public SqlCursorLoader getHashTagCursor(String prefix) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT hash_tag AS _id FROM hash_tags WHERE hash_tag LIKE ? ORDER BY hash_tag");
        query.sqlArgsAppend(prefix + "%");
        return new UserDataCursorLoader(Controller.getContext(), query);
    }

    private List<String> list(String sql, String arg) {
        List<String> values = new ArrayList<>();
        Cursor cursor = getDb().rawQuery(sql, new String[]{arg});
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}
