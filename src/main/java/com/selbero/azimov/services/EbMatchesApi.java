/*
 * Builds the backend matches request and reads its answer. getApiRequest fills a JSON body with
 * the detail display type of each asked kind and the serials of the current attendee's active
 * tags, sends it to the endpoint given at construction, and attaches the token refresh handler
 * from AttendeeApi; parseResponse turns each answered node into a RecommendedMatch.
 */
package com.selbero.azimov.services;

import com.selbero.azimov.controllers.TagsControllerImpl;
import com.selbero.azimov.interfaces.IApiMatch;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.pojo.RecommendedMatch;
import com.selbero.azimov.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The matches of the backend's matches endpoint. The request (JSON) names the kinds of item asked
 * for and the attendee's active tags, {types: ["attendee", ..], tags: [tag serials]}; the server
 * answers an array of matches as RecommendedMatch reads them.
 */
public class EbMatchesApi extends AbsMatchesApi {

    private static final String TAG = "EbMatchesApi";

    /**
     * Fixed at construction, so each request this instance builds goes to the same endpoint.
     */
    private final EbApiEndpoint mEndpoint;

    public EbMatchesApi(EbApiEndpoint endpoint) {
        mEndpoint = endpoint;
    }

    @Override
    public ApiRequest getApiRequest(List<IApiMatch.Type> detailDisplayTypes) {
        JSONObject body = new JSONObject();
        try {
            JSONArray types = new JSONArray();
            // A null list still sends "types" as an empty array rather than leaving the key out.
            if (detailDisplayTypes != null) {
                for (IApiMatch.Type type : detailDisplayTypes) {
                    types.put(type.getDetailsDisplayType());
                }
            }
            body.put("types", types);
            JSONArray tags = new JSONArray();
            Attendee attendee = AttendeeApi.getInstance().getCurrentAttendee();
            // With no current attendee, "tags" goes out as an empty array.
            if (attendee != null) {
                // The tags controller is keyed by the attendee's serial as text.
                for (Tag tag : new TagsControllerImpl(String.valueOf(attendee.serial())).getActiveTags()) {
                    tags.put(tag.getSerial());
                }
            }
            body.put("tags", tags);
        } catch (JSONException e) {
            // Only logged; the request below is still built and sent with whatever keys were put.
            Log.e(TAG, "getApiRequest", e);
        }
        ApiRequest request = EbApiRequest.with(mEndpoint).withJSONObject(body);
        request.withRefreshHandler(AttendeeApi.getInstance().getTokenRefreshHandler());
        return request;
    }

    @Override
    public IApiMatch parseResponse(JSONObject node) {
        return new RecommendedMatch(node);
    }
}
