package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.model.otto.BusProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Right drawer of the map: the venue categories, each with a check box. Unchecking a category
 * hides its venues' pins. The choice lasts while the app runs and is posted as VenueFilterUpdated.
 */
public class VenueFilter_F extends Azimov_F {

    /**
     * Implemented by the screens that show the filtered venues; the method is the bus subscriber.
     */
    public interface VenueFilterSubscriber {
        void onVenueFilterUpdated(VenueFilterUpdated msg);
    }

    /**
     * Serials of the venue categories hidden now; all are shown at start
     */
    private static final Set<Integer> sHiddenCategories = new HashSet<>();

    /**
     * @return true if there are venue categories to filter by
     */
    public static boolean isCategoriesEnabled(Context context) {
        return !VenueCategory.isEmpty(context);
    }

    /**
     * @return a copy of the serials of the hidden venue categories
     */
    public static synchronized Set<Integer> getHiddenCategories() {
        return new HashSet<>(sHiddenCategories);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final List<Integer> serials = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        Cursor c = Database.getDB().query("SELECT serial, name FROM venue_category ORDER BY sort_order, name");
        if (c != null) {
            while (c.moveToNext()) {
                serials.add(c.getInt(0));
                names.add(c.getString(1));
            }
            c.close();
        }

        final ListView list = new ListView(inflater.getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_list_item_multiple_choice, names));

        final Set<Integer> hidden = getHiddenCategories();
        for (int i = 0; i < serials.size(); i++) {
            list.setItemChecked(i, !hidden.contains(serials.get(i)));
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setCategoryShown(serials.get(position), list.isItemChecked(position));
            }
        });

        return list;
    }

    /**
     * Shows or hides the venues of a category and posts the new filter.
     */
    private static void setCategoryShown(int categorySerial, boolean shown) {
        final Set<Integer> hidden;
        synchronized (VenueFilter_F.class) {
            if (shown) {
                sHiddenCategories.remove(categorySerial);
            } else {
                sHiddenCategories.add(categorySerial);
            }
            hidden = new HashSet<>(sHiddenCategories);
        }
        BusProvider.post(new VenueFilterUpdated(hidden));
    }
}
