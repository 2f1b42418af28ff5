package com.selbero.azimov.services;

import com.selbero.azimov.controllers.MatchesControllerImpl;
import com.selbero.azimov.interfaces.IApiMatch;
import com.selbero.azimov.interfaces.MatchesApi;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.MatchesDownloaded;

import java.util.List;

/**
 * The matches API of each source of matches: the source "attendee" asks the attendee matches
 * endpoint, any other the matches endpoint. A download is stored as the source's local cache,
 * then MatchesDownloaded is posted.
 */
public class MatchesApiRegistry {

    /** The source of the attendee matches endpoint */
    private static final String SOURCE_ATTENDEE = "attendee";

    private static MatchesApiRegistry sInstance;

    public static synchronized MatchesApiRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new MatchesApiRegistry();
        }
        return sInstance;
    }

    /**
     * @return the API of the source
     */
    public MatchesApi<?> getApi(String source) {
        return new EbMatchesApi(SOURCE_ATTENDEE.equals(source)
                ? EbApiEndpoint.attendee_matches : EbApiEndpoint.matches);
    }

    /**
     * Downloads the matches of the source into its local cache; MatchesDownloaded tells the end.
     *
     * @param types the kinds of item asked for; empty for all
     */
    public void getMatches(final String source, List<IApiMatch.Type> types) {
        getApi(source).getMatches(types, new MatchesApi.Callback() {
            @Override
            public void onSuccess(List<IApiMatch> matches) {
                MatchesControllerImpl.saveToLocalCache(source, matches);
                BusProvider.post(new MatchesDownloaded(true));
            }

            @Override
            public void onFail(String error) {
                BusProvider.post(new MatchesDownloaded(false));
            }
        });
    }
}
