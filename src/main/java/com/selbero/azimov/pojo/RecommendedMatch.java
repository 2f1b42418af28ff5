package com.selbero.azimov.pojo;

import android.text.TextUtils;

import com.selbero.azimov.interfaces.IApiMatch;
import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.DataObjectUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A match of the matches API, kept as the JSON object it came in (and is cached in):
 * {serial, type (the item's type, e.g. "attendee" or "event"), details_display_type (optional,
 * the type when absent), match_type ("phrase" or "tag"), title, description, tags [names]}.
 */
public class RecommendedMatch implements IApiMatch, Match {

    private final JSONObject mNode;
    private DataObject mDataObject;

    public RecommendedMatch(JSONObject node) {
        mNode = node;
    }

    /**
     * @return the JSON object the match came in
     */
    public JSONObject getNode() {
        return mNode;
    }

    /**
     * @return what names the matched item: its type and serial, e.g. "attendee:12"
     */
    public String getKey() {
        return mNode.optString("type") + ":" + mNode.optLong("serial");
    }

    @Override
    public Type getType() {
        return Type.fromString(getDetailsDisplayType());
    }

    @Override
    public DataObject getDataObject() {
        if (mDataObject == null && !TextUtils.isEmpty(mNode.optString("type"))) {
            mDataObject = DataObjectUtil.getObject(mNode.optString("type"), mNode.optLong("serial"));
        }
        return mDataObject;
    }

    @Override
    public String getDetailsDisplayType() {
        String type = mNode.optString("details_display_type");
        return TextUtils.isEmpty(type) ? mNode.optString("type") : type;
    }

    @Override
    public MatchType getMatchType() {
        String matchType = mNode.optString("match_type");
        for (MatchType type : MatchType.values()) {
            if (type.name().equalsIgnoreCase(matchType)) {
                return type;
            }
        }
        return MatchType.EMPTY;
    }

    @Override
    public String getTitle() {
        String title = mNode.optString("title");
        if (TextUtils.isEmpty(title) && getDataObject() != null) {
            title = getDataObject().name();
        }
        return title;
    }

    /**
     * @return the sentence saying why the item matches, or ""
     */
    public String getDescription() {
        return mNode.optString("description");
    }

    /**
     * @return the names of the tags the item shares with the attendee
     */
    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        JSONArray array = mNode.optJSONArray("tags");
        for (int i = 0; array != null && i < array.length(); i++) {
            tags.add(array.optString(i));
        }
        return tags;
    }
}
