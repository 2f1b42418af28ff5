/*
 * Searches tweets for a session's hashtag and lists each one as a formatted row. onCreateView
 * finds the session and its hashtag, makes the tag start with "#", and calls loadTweets only when
 * there is one. With no session or no hashtag, the list stays as the layout left it. loadTweets
 * puts the hashtag into the search URL as q and runs a GET through ApiRequest. Its listener
 * rebuilds the rows from the answer's "statuses" array.
 */
package com.selbero.azimov.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.SessionLiveApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tweets with the hashtag of a session (argument "details_session_id"), newest first as the
 * search answers. The search URL is the setting API_url_twitter_search, by default the API root's
 * "1.1/search/tweets.json" (answered in Twitter's search format).
 */
public class SessionLiveTwitter_F extends Fragment {

    private LinearLayout mTweets;
    private TextView mEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.session_live_twitter, container, false);
        mTweets = (LinearLayout) view.findViewById(R.id.session_live_tweets);
        mEmpty = (TextView) view.findViewById(R.id.session_live_empty);
        DataObject session = SessionLiveApi.getDataObjectBySessionId(getArguments().getString("details_session_id"));
        // A missing session and an empty hashtag both lead to no search.
        String hashtag = session == null ? null : session.getString("hashtag");
        if (!TextUtils.isEmpty(hashtag)) {
            // For example, "mobile" becomes "#mobile", while "#mobile" is kept as it is.
            loadTweets(hashtag.startsWith("#") ? hashtag : "#" + hashtag);
        }
        return view;
    }

    private void loadTweets(String hashtag) {
        String url = Settings.getString("API_url_twitter_search",
                EbApiEndpoint.getBaseUrl(false) + "1.1/search/tweets.json");
        // appendQueryParameter encodes the value, so "#mobile" goes out as q=%23mobile, and any
        // query already on the setting's URL is kept.
        url = Uri.parse(url).buildUpon().appendQueryParameter("q", hashtag).build().toString();
        // The request gets the application context rather than the activity.
        ApiRequest.with(getActivity().getApplicationContext(), url)
                .asGet()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        JSONArray statuses = json == null ? null : json.optJSONArray("statuses");
                        // A failed request, an answer without statuses, or a detached fragment
                        // leaves the current rows untouched. The isAdded check is needed because
                        // getString and getActivity require an attached fragment.
                        if (!success || statuses == null || !isAdded()) {
                            return;
                        }
                        mTweets.removeAllViews();
                        for (int i = 0; i < statuses.length(); i++) {
                            JSONObject tweet = statuses.optJSONObject(i);
                            // A tweet without a user object is shown with an empty name and screen
                            // name.
                            JSONObject user = tweet.optJSONObject("user");
                            TextView row = new TextView(getActivity());
                            row.setText(getString(R.string.session_live_tweet,
                                    user == null ? "" : user.optString("name"),
                                    user == null ? "" : user.optString("screen_name"),
                                    tweet.optString("text")));
                            mTweets.addView(row);
                        }
                        // An empty statuses array clears the rows and shows the empty text.
                        mEmpty.setVisibility(mTweets.getChildCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                })
                .startRequest();
    }
}
