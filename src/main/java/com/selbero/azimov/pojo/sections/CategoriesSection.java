/*
 * Lists a details item's categories as tappable rows: for a venue, its single venue category; for
 * an event, its event types joined through event_event_type_links. getCategories reads the list
 * lazily and caches it in mCategories, so getStatus and showCategories share one query. onRefresh
 * drops the cache and rebuilds the rows once the view exists. Each row's tap goes to
 * Category.open, which posts a category route for a venue category and opens the details of
 * anything else.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of a details screen's item (style CATEGORIES), a row each: a venue's venue
 * category, whose tap lists the category's venues; an event's index entries (event types, through
 * event_event_type_links), whose tap opens the entry's details. Other items have none.
 */
public class CategoriesSection extends DetailsSectionImpl {

    /** The categories, read on first use */
    private List<Category> mCategories;

    /**
     * Built by initView and null until then, which is why onRefresh checks it.
     */
    private ViewGroup mLayout;

    public CategoriesSection(Cursor info, DetailsView detailsView, DataObject dataObject) {
        super(info, detailsView, dataObject);
    }

    @Override
    protected View initView() {
        mLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.section_categories, null);
        showCategories();
        return mLayout;
    }

    @Override
    public void onRefresh() {
        // Dropping the cache makes both the rows and the next getStatus read the database again.
        mCategories = null;
        if (mLayout != null) {
            showCategories();
        }
        super.onRefresh();
    }

    /**
     * Not attached for the items that have no categories; hidden when the item has none.
     */
    @Override
    public Status getStatus() {
        // Anything other than a venue or an event is left out whatever its data.
        if (!mDataObject.isType(Venue.TABLE_NAME) && !mDataObject.isType("event")) {
            return Status.NOT_ATTACHED;
        }
        return getCategories().isEmpty() ? Status.HIDDEN : Status.VISIBLE;
    }

    private void showCategories() {
        // Old rows are removed first so that a refresh does not show each category twice.
        mLayout.removeAllViews();
        // Half the section padding goes above and half below each row; with integer division, a 15
        // px padding gives 7 px on each side.
        final int padding = mLayout.getResources().getDimensionPixelSize(R.dimen.details_section_padding) / 2;
        for (final Category category : getCategories()) {
            final TextView row = new TextView(mLayout.getContext());
            row.setText(category.mName);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setPadding(0, padding, 0, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    category.open();
                }
            });
            addTitle(row);
            mLayout.addView(row);
        }
    }

    private List<Category> getCategories() {
        if (mCategories == null) {
            mCategories = readCategories();
        }
        return mCategories;
    }

    private List<Category> readCategories() {
        final List<Category> categories = new ArrayList<>();
        if (mDataObject.isType(Venue.TABLE_NAME)) {
            final int categorySerial = ((Venue) mDataObject).venueCategoryRef();
            // Only a positive reference is looked up; zero or a negative value leaves the list
            // empty, and a category that does not exist in the database is skipped too.
            if (categorySerial > 0) {
                final VenueCategory category = new VenueCategory(categorySerial);
                if (category.exist()) {
                    categories.add(new Category(category, category.name()));
                }
            }
        } else if (mDataObject.isType("event")) {
            // Types are ordered by sort_order, with name breaking ties; the event's serial fills
            // the single placeholder.
            final Cursor cursor = Database.getDB().query("SELECT event_type.serial, event_type.name FROM event_type"
                            + " JOIN event_event_type_links ON event_event_type_links.event_type = event_type.serial"
                            + " WHERE event_event_type_links.event = ? ORDER BY event_type.sort_order, event_type.name",
                    new String[]{String.valueOf(mDataObject.serial())});
            // The finally block closes the cursor even when reading a row throws.
            try {
                while (cursor.moveToNext()) {
                    // Column 0 is the type's serial; wrapping it in an Index sends its tap down
                    // the details branch of open().
                    categories.add(new Category(new Index(cursor.getLong(0)), cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
        }
        return categories;
    }

    /**
     * A category shown: its object and name.
     */
    private static class Category {
        final DataObject mObject;
        final String mName;

        Category(DataObject object, String name) {
            mObject = object;
            mName = name;
        }

        /**
         * A venue category lists its venues; an index entry opens its details.
         */
        void open() {
            // Only a VenueCategory is checked here, so the Index entries of an event take the else
            // branch.
            if (mObject instanceof VenueCategory) {
                // The route is the category prefix followed by the serial, e.g. serial 12 gives
                // ROUTE_CATEGORY then 12; the category's name travels on the Nav as its title.
                final Nav nav = new Nav(NavUtil.ROUTE_CATEGORY + mObject.serial());
                nav.setTitle(mName);
                ReplaceInfoUtil.post(nav);
            } else {
                mObject.openDetails();
            }
        }
    }
}
