package com.selbero.azimov.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.ActionLink;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The action links of a navigation page (route /action_links, the page in the Nav's
 * navigation_page): titled sections of link tiles, for this device's size and orientation. A tap
 * performs the link's action by its type; a sub-group link opens the same screen on its children
 * (the Nav's serial is the parent link). Links the user's permissions do not pass only say so.
 */
public class ActionLinks_F extends AzimovFragmentImpl implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ActionLinks_F";

    /** The route of this screen */
    private static final String ROUTE = "/action_links";

    /** The parent of a page's top links */
    private static final String ROOT_PARENT = "0";

    /** No page filter on the sections */
    private static final String ANY_PAGE = "-1";

    /** The page of the links that belong to every page */
    private static final String NO_PAGE = "0";

    /** The section of the links that belong to none, when the page has no sections */
    private static final String NO_SECTION = "0";

    private LinearLayout mSectionsLayout;

    /** Per loader id: the section serial and the layout its link tiles go in */
    private final List<String> mSectionRefs = new ArrayList<>();
    private final List<LinearLayout> mSectionLinks = new ArrayList<>();

    private boolean mIsTablet;
    private boolean mIsLandscape;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ScrollView scrollView = new ScrollView(getActivity());
        mSectionsLayout = new LinearLayout(getActivity());
        mSectionsLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mSectionsLayout);
        return scrollView;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        mGAPageUri = getNav().getAnalytics();
        mGATrackPage = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsTablet = Util.isTablet();
        mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        mSectionRefs.clear();
        mSectionLinks.clear();
        final Cursor sections = ActionLink.getSectionsCursor(getActivity(), getParentRef(), getSectionsPageRef(),
                mIsTablet, mIsLandscape);
        try {
            while (sections.moveToNext()) {
                addSection(sections.getString(0), sections.getString(1));
            }
        } finally {
            sections.close();
        }
        if (mSectionRefs.isEmpty()) {
            addSection(NO_SECTION, null);
        }
        for (int i = 0; i < mSectionRefs.size(); i++) {
            getLoaderManager().initLoader(i, null, this);
        }
    }

    /**
     * @return the parent link of the links shown: the Nav's serial, or the page's top
     */
    private String getParentRef() {
        final String serial = getNav().getSerial();
        return serial != null ? serial : ROOT_PARENT;
    }

    /**
     * @return the navigation page the links belong to, null when the Nav names none
     */
    private String getNavigationPageRef() {
        return getNav().getNavigationPage();
    }

    private String getSectionsPageRef() {
        final String page = getNavigationPageRef();
        return page != null ? page : ANY_PAGE;
    }

    /**
     * Adds a section: its title (when it has one) and the layout of its links.
     */
    private void addSection(String sectionRef, String name) {
        final int padding = Util.dpToPixel(16);
        if (!TextUtils.isEmpty(name)) {
            final TextView title = new TextView(getActivity());
            title.setText(name);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(padding, padding, padding, padding / 2);
            mSectionsLayout.addView(title);
        }
        final LinearLayout links = new LinearLayout(getActivity());
        links.setOrientation(LinearLayout.VERTICAL);
        mSectionsLayout.addView(links);
        mSectionRefs.add(sectionRef);
        mSectionLinks.add(links);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String pageRef = getNavigationPageRef();
        return ActionLink.getLinksCursorLoader(getActivity(), mSectionRefs.get(id), getParentRef(),
                pageRef != null ? pageRef : NO_PAGE, mIsTablet, mIsLandscape);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final LinearLayout links = mSectionLinks.get(loader.getId());
        links.removeAllViews();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            final ActionLink link = new ActionLink(cursor);
            if (link.actionType == ActionLink.ActionType.GALLERYPREVIEW && ActionLink.getGalleryPreviewType() == null) {
                continue;
            }
            links.addView(makeLinkView(link));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mSectionLinks.get(loader.getId()).removeAllViews();
    }

    /**
     * A tile with the link's title; layout entries (row, column, blank) are not tapped.
     */
    private View makeLinkView(final ActionLink link) {
        final int padding = Util.dpToPixel(16);
        final TextView tile = new TextView(getActivity());
        tile.setText(link.title);
        tile.setPadding(padding, padding / 2, padding, padding / 2);
        switch (link.actionType) {
            case ROW:
            case COLUMN:
            case BLANK:
                return tile;
            default:
                break;
        }
        if (link.isRestricted) {
            tile.setAlpha(0.5f);
        }
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (link.isRestricted) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.link_restricted_alert_title)
                            .setMessage(R.string.link_restricted_alert_message)
                            .setPositiveButton(R.string.close, null)
                            .show();
                    return;
                }
                performAction(link);
            }
        });
        return tile;
    }

    /**
     * Does what the link's type says with its value.
     */
    private void performAction(ActionLink link) {
        switch (link.actionType) {
            case SUBGROUP:
                final Nav nav = new Nav(ROUTE);
                nav.setTitle(link.title);
                nav.setSerial(link.serial);
                nav.setNavigationPage(getNavigationPageRef());
                ReplaceInfoUtil.post(nav);
                break;
            case WEBSITE:
            case RSS:
            case YOUTUBE:
            case PDF:
            case BANNER:
                Util.browser_intent(getActivity(), link.actionValue);
                break;
            case EMAIL:
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", link.actionValue, null)));
                break;
            case TELL_A_FRIEND:
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, link.actionValue);
                startActivity(Intent.createChooser(share, link.title));
                break;
            case APP_PREFERENCES:
                ReplaceInfoUtil.post(new Nav("/settings"));
                break;
            case RATE_THIS_APP:
                Util.market(getActivity(), link.title);
                break;
            case UAINBOX:
            case SEND_FEEDBACK:
                // the push inbox, or the list of feedback forms, titled as the link
                final Nav screen = new Nav(link.actionType == ActionLink.ActionType.UAINBOX ? "/richpush" : "/feedback");
                screen.setTitle(link.title);
                ReplaceInfoUtil.post(screen);
                break;
            case DISABLE_GOOGLE_ANALYTICS:
                Analytics.getInstance().disable();
                break;
            default:
                Log.e(TAG, "No action for " + link.actionType + " " + link.actionValue);
                break;
        }
    }
}
