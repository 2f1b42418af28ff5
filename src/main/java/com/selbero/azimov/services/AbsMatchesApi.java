/*
 * Fetches matches with a request that the subclass builds and turns each JSON object in the
 * response array into a match through the subclass's `parseResponse`. The surviving matches go to
 * `callback.onSuccess`, and a failed request goes to `onFail(null)`.
 */
package com.selbero.azimov.services;

import android.support.annotation.Nullable;

import com.selbero.azimov.interfaces.IApiMatch;
import com.selbero.azimov.interfaces.MatchesApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbsMatchesApi implements MatchesApi<JSONObject> {

    @Override
    public void getMatches(@Nullable List<IApiMatch.Type> detailDisplayTypes, final Callback callback) {
        // The types may be null; `getApiRequest` decides what that means for the request.
        final ApiRequest apiRequest = getApiRequest(detailDisplayTypes);
        apiRequest.withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
            @Override
            public void onJsonArrayReady(boolean success, @Nullable JSONArray jsonArray) {
                if (success) {
                    // treat a missing result as an empty list
                    jsonArray = jsonArray == null ? new JSONArray() : jsonArray;
                    List<IApiMatch> matches = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject node = jsonArray.optJSONObject(i);
                        // Entries that are not objects are skipped, and null or INVALID parses are
                        // dropped, so the list can be shorter than the array; an empty array still
                        // yields `onSuccess` with an empty list.
                        if (node != null) {
                            IApiMatch match = parseResponse(node);
                            if (match != null && IApiMatch.Type.INVALID != match.getType()) {
                                matches.add(match);
                            }
                        }
                    }
                    callback.onSuccess(matches);
                } else {
                    callback.onFail(null);
                }
            }
        }).startRequest();

    }

}
