package com.selbero.azimov.interfaces;

import android.support.annotation.Nullable;

import com.selbero.azimov.services.ApiRequest;

import java.util.List;

/**
 * A server API that recommends matches to the logged-in attendee.
 *
 * @param <T> the form of one match in the response
 */
public interface MatchesApi<T> {

    /**
     * Hears the matches downloaded.
     */
    interface Callback {
        void onSuccess(List<IApiMatch> matches);

        void onFail(String error);
    }

    /**
     * Downloads the matches.
     *
     * @param detailDisplayTypes the kinds of item asked for, or null for all
     */
    void getMatches(@Nullable List<IApiMatch.Type> detailDisplayTypes, Callback callback);

    /**
     * @return the request that downloads the matches of the kinds
     */
    ApiRequest getApiRequest(List<IApiMatch.Type> detailDisplayTypes);

    /**
     * @return the match one node of the response holds, or null
     */
    IApiMatch parseResponse(T node);
}
