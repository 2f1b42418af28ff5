/*
 * Builds the event picker of a multi-event guide in code: a banner from the settings, an
 * empty-state text and a list of the catalogue under category titles. onCreate enters multi-event
 * mode, shows the cached catalogue at once, then asks the backend for the catalogue, rewrites the
 * pid and category caches from the answer and rebuilds the list from the caches. The adapter holds
 * title strings and Pid rows in one list, and only Pid rows react to taps. Choosing an event sets
 * the current pid, or hands it to the event's login, and then starts the Loader and finishes the
 * picker.
 */
package com.selbero.azimov.multievent;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritelor.core.model.Prefs;
import com.selbero.azimov.AzimovBase_Activity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.MultiEventBanner;
import com.selbero.azimov.model.MultiEventCatalogUtil;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.baseDb.CachePidCategoryTable;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.ResizableImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The event picker of a multi-event guide: the guide's banner on top, then the events of the
 * catalogue (the featured ones first, then by category). The catalogue is cached, shown at once
 * and refreshed from the backend. Choosing an event (after its login, when it needs one) starts
 * the Loader for it, which downloads its event DB.
 */
public class MultiEventPicker extends AzimovBase_Activity {

    private ListView mListView;
    private TextView mEmptyView;
    private ResizableImageView mBannerView;
    private CatalogueAdapter mAdapter;

    /**
     * Opens the picker over the activity
     */
    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, MultiEventPicker.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode flag is set before any view is built; nothing in this class clears it again.
        MultiEventMode.enterMultieventMode(this);
        setTitle(R.string.multievent_picker_title);

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mBannerView = new ResizableImageView(this, null);
        mBannerView.setMaxHeight(Util.dpToPixel(100));
        layout.addView(mBannerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mEmptyView = new TextView(this);
        mEmptyView.setPadding(Util.dpToPixel(16), Util.dpToPixel(16), Util.dpToPixel(16), Util.dpToPixel(16));
        layout.addView(mEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mListView = new ListView(this);
        // Height 0 with weight 1 gives the list all space left below the banner and the empty
        // text.
        layout.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        mAdapter = new CatalogueAdapter();
        mListView.setAdapter(mAdapter);
        // The empty view has no text until the refresh answers, so the no-events message is not
        // shown before the backend has been asked.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Object item = mAdapter.getItem(position);
                // Title rows are disabled by the adapter, so this check only guards the cast.
                if (item instanceof Pid) {
                    choose((Pid) item);
                }
            }
        });

        // The cached catalogue shows first and refreshCatalogue redraws it when the request ends,
        // so the list is filled even without a network.
        showBanner();
        showCatalogue();
        refreshCatalogue();
    }

    /**
     * The guide's banner: its picture (the packaged header without one) and the link a tap opens
     */
    private void showBanner() {
        // Both settings fall back to an empty string when absent.
        final IBanner banner = new MultiEventBanner(Settings.getString("multievent_banner_picture_url", ""),
                Settings.getString("multievent_banner_link", ""));
        final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The callback may come on another thread, so the bitmap is posted to the UI thread, and a
        // null bitmap leaves the view as it was.
        banner.loadPicture(this, landscape, getResources().getBoolean(R.bool.is_dual), new FileCache.ListenerBitmap() {
            @Override
            public void resourceLoaded(String url, final Bitmap bitmap, boolean newThread) {
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            mBannerView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
        mBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty link the banner does nothing when tapped.
                if (!TextUtils.isEmpty(banner.url_link())) {
                    Util.OpenWebSite.with(MultiEventPicker.this, banner.url_link()).open();
                }
            }
        });
    }

    /**
     * Fetches the catalogue, caches it and shows it again
     */
    private void refreshCatalogue() {
        EbApiRequest.with(EbApiEndpoint.info_cluster_guides).asGet().withStringListener(new OnStringListener() {
            @Override
            public void onStringReady(boolean success, String response, boolean onNewThread) {
                // Both caches are filled from the same response; on failure they keep their old
                // rows.
                if (success) {
                    MultiEventCatalogUtil.refreshPidListCache(getApplicationContext(), response);
                    MultiEventCatalogUtil.refreshCategoryListCache(getApplicationContext(), response);
                }
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is rebuilt even after a failed request, from whatever the
                        // caches hold; a finishing activity is left alone.
                        if (!isFinishing()) {
                            mEmptyView.setText(R.string.multievent_no_events);
                            showCatalogue();
                        }
                    }
                });
            }
        }).startRequest();
    }

    /**
     * Lists the cached catalogue: the featured events, then the events of each category, then the
     * events of no known category. Events not active yet show only with the debug switch on.
     */
    private void showCatalogue() {
        final boolean comingSoon = Prefs.getInstance().getShowComingSoonPids();
        final CachePidTable pidTable = CachePidTable.getInstance(this);
        final List<Object> items = new ArrayList<>();

        // The flag 1 list goes first under the featured title, and only when it has events.
        final ArrayList<Pid> featured = pidTable.getPids(1, comingSoon);
        if (!featured.isEmpty()) {
            items.add(getString(R.string.multievent_featured));
            items.addAll(featured);
        }

        final ArrayList<Pid> events = pidTable.getPids(0, comingSoon);
        final LinkedHashMap<Integer, String> categories = CachePidCategoryTable.getInstance(this).getCategories();
        // Categories come in the map's insertion order, and each event is matched against every
        // category key.
        for (Map.Entry<Integer, String> category : categories.entrySet()) {
            final List<Pid> inCategory = new ArrayList<>();
            for (Pid pid : events) {
                if (pid.getCategory() == category.getKey()) {
                    inCategory.add(pid);
                }
            }
            if (!inCategory.isEmpty()) {
                items.add(category.getValue());
                items.addAll(inCategory);
                // Removing the matched events leaves in events only those of no listed category,
                // which the block below shows last.
                events.removeAll(inCategory);
            }
        }
        if (!events.isEmpty()) {
            // The "other" title is added only when something is already above it. Example: no
            // featured events, categories {3: Music}, events A in category 3 and B in category 9
            // gives Music, A, other title, B; with B alone the list is just B, with no title.
            if (items.size() > 0) {
                items.add(getString(R.string.multievent_other_events));
            }
            items.addAll(events);
        }
        mAdapter.setItems(items);
    }

    /**
     * Opens the event: after its login when it needs one, the Loader starts for it
     */
    private void choose(Pid pid) {
        // The Loader runs on the UI thread because the login may call this runnable from another
        // thread. finish removes the picker from the back stack.
        final Runnable launchGuide = new Runnable() {
            @Override
            public void run() {
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(MultiEventPicker.this, Loader.getLoaderClass()));
                        finish();
                    }
                });
            }
        };
        // When a login is required, the pid is not set here: the login gets the runnable and
        // decides when to start the guide.
        if (pid.isLoginRequired()) {
            pid.login(this, launchGuide);
        } else {
            // The pid and its original id are set before the Loader starts, because the Loader
            // opens the event of the current pid.
            Model.setPid(pid.getId());
            Model.setPidOriginalId(pid.getOriginalId());
            launchGuide.run();
        }
    }

    /**
     * The catalogue's rows: category titles (String) and events (Pid)
     */
    private class CatalogueAdapter extends BaseAdapter {
        /**
         * Replaced as a whole by setItems, never changed in place.
         */
        private List<Object> mItems = new ArrayList<>();

        void setItems(List<Object> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id; rows have no id of their own.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a title and type 1 an event, so the list hands getView only a recycled
            // view of the same type and the casts below hold.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof Pid ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Titles are not enabled, so they cannot be tapped or selected.
            return getItem(position) instanceof Pid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object item = getItem(position);
            if (!(item instanceof Pid)) {
                // A recycled view here is always a title TextView, because of getItemViewType.
                final TextView header = convertView != null ? (TextView) convertView : new TextView(MultiEventPicker.this);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setPadding(Util.dpToPixel(16), Util.dpToPixel(12), Util.dpToPixel(16), Util.dpToPixel(4));
                header.setText((String) item);
                return header;
            }
            final View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            final Pid pid = (Pid) item;
            ((TextView) row.findViewById(android.R.id.text1)).setText(pid.getTitle());
            final TextView place = (TextView) row.findViewById(android.R.id.text2);
            // City and country are joined when both are set, and each stands alone otherwise.
            // Example: "Lyon" and "France" give "Lyon, France", an empty country gives "Lyon", and
            // both empty hide the second line.
            final String city = TextUtils.isEmpty(pid.getCountry()) ? pid.getCity()
                    : TextUtils.isEmpty(pid.getCity()) ? pid.getCountry() : pid.getCity() + ", " + pid.getCountry();
            place.setText(city);
            place.setVisibility(TextUtils.isEmpty(city) ? View.GONE : View.VISIBLE);
            return row;
        }
    }
}
