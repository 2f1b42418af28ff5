package com.selbero.azimov.controllers;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.IApiMatch;
import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.interfaces.MatchesController;
import com.selbero.azimov.model.MatchFilter;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.pojo.RecommendedMatch;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The matches of a source kept on the device: the last download (as its JSON objects) and the
 * matches the attendee hid, both in the prefs under keys of the source and the logged-in attendee.
 */
public class MatchesControllerImpl implements MatchesController {

    private static final String TAG = "MatchesControllerImpl";

    /**
     * Key suffixes of the last download and of the keys (RecommendedMatch.getKey()) of the hidden
     * matches, both JSON arrays
     */
    private static final String PREF_CACHE = ".Matches.Cache";
    private static final String PREF_HIDDEN = ".Matches.Hidden";

    private final String mSource;
    private final List<IApiMatch.Type> mTypes;
    private final List<RecommendedMatch> mMatches = new ArrayList<>();

    /**
     * @param source the source of the matches, may be null
     * @param types  the kinds of item shown; empty for all
     */
    public MatchesControllerImpl(@Nullable String source, List<IApiMatch.Type> types) {
        mSource = source == null ? "" : source;
        mTypes = types;
    }

    /**
     * Stores a download of matches as the source's local cache.
     */
    public static void saveToLocalCache(@Nullable String source, List<IApiMatch> matches) {
        JSONArray cache = new JSONArray();
        for (IApiMatch match : matches) {
            if (match instanceof RecommendedMatch) {
                cache.put(((RecommendedMatch) match).getNode());
            }
        }
        Prefs.getInstance().put(prefix(source == null ? "" : source) + PREF_CACHE, cache.toString());
    }

    @Override
    public synchronized void createMatchesFromLocalCache() {
        mMatches.clear();
        JSONArray cache = readArray(PREF_CACHE);
        for (int i = 0; i < cache.length(); i++) {
            RecommendedMatch match = new RecommendedMatch(cache.optJSONObject(i));
            if (mTypes.isEmpty() || mTypes.contains(match.getType())) {
                mMatches.add(match);
            }
        }
    }

    @Override
    public synchronized List<Match> getMatches(@Nullable MatchFilter filter) {
        Set<String> hidden = getHiddenKeys();
        List<Match> matches = new ArrayList<>();
        for (RecommendedMatch match : mMatches) {
            if (!hidden.contains(match.getKey())) {
                matches.add(match);
            }
        }
        return filter != null ? filter.filterList(matches) : matches;
    }

    @Override
    public synchronized void deleteMatches(List<Match> matches) {
        Set<String> hidden = getHiddenKeys();
        for (Match match : matches) {
            if (match instanceof RecommendedMatch) {
                hidden.add(((RecommendedMatch) match).getKey());
            }
        }
        Prefs.getInstance().put(prefix(mSource) + PREF_HIDDEN, new JSONArray(hidden).toString());
    }

    /**
     * @return the start of the prefs keys of the source for the logged-in attendee
     */
    private static String prefix(String source) {
        return source + "." + AttendeeApi.getInstance().getCurrentAttendeeId();
    }

    private Set<String> getHiddenKeys() {
        Set<String> keys = new HashSet<>();
        JSONArray hidden = readArray(PREF_HIDDEN);
        for (int i = 0; i < hidden.length(); i++) {
            keys.add(hidden.optString(i));
        }
        return keys;
    }

    private JSONArray readArray(String suffix) {
        String json = Prefs.getInstance().get(prefix(mSource) + suffix, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONArray(json);
            } catch (JSONException e) {
                Log.e(TAG, "Unreadable " + prefix(mSource) + suffix, e);
            }
        }
        return new JSONArray();
    }
}
