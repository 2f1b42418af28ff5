package com.selbero.azimov.game;

import android.content.ContentValues;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.UserData;

import org.json.JSONObject;

import java.util.Map;

/**
 * The event game: records the user's actions in the user DB table GameUserAction
 * (unsynchronised), from where they are sent to the game backend.
 */
public class GameApi {

    private static final String TABLE_NAME = "GameUserAction";

    private static GameApi sInstance;

    public static synchronized GameApi getInstance() {
        if (sInstance == null) {
            sInstance = new GameApi();
        }
        return sInstance;
    }

    public void triggerAction(GameActionType actionType) {
        triggerAction(actionType, null);
    }

    /**
     * Records the action for the current event.
     *
     * @param attributes details of the action, stored as JSON in "ref"; may be null
     */
    public void triggerAction(GameActionType actionType, Map<String, Object> attributes) {
        final ContentValues values = new ContentValues();
        values.put("pid", Model.getPid());
        values.put("action_type", actionType.getApiName());
        if (attributes != null) {
            values.put("ref", new JSONObject(attributes).toString());
        }
        UserData.getInstance().getdb().insert(TABLE_NAME, null, values);
    }
}
