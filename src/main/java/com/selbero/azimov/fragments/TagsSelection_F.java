/*
 * Builds a scrollable check-box list of all tags for the attendee whose serial the nav carries,
 * then saves the checked ones. onCreateView makes one TagsControllerImpl, draws a check box per
 * tag in its current state, and records each box's tag in mCheckBoxes. saveTags later reads those
 * boxes back, hands the checked serials to the same controller, logs an analytics event and
 * returns to the previous screen.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selbero.azimov.R;
import com.selbero.azimov.controllers.TagsControllerImpl;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.interfaces.TagsController;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.DualScreenUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in attendee chooses their tags (route /tags_selection, the Nav's serial is the
 * attendee's): every tag with a check box, saved through TagsControllerImpl, then back.
 */
public class TagsSelection_F extends AzimovFragmentImpl {

    private TagsController mTagsController;
    /**
     * The map is insertion-ordered, so saved serials follow the on-screen order of the boxes.
     */
    private final Map<CheckBox, Tag> mCheckBoxes = new LinkedHashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTagsController = new TagsControllerImpl(getNav().getSerial());

        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        // Padding is a third of the platform's app icon size, using integer division; for example,
        // 48 pixels gives 16 pixels on each side.
        int padding = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 3;
        list.setPadding(padding, padding, padding, padding);
        for (Tag tag : mTagsController.getAllTags()) {
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(tag.getName());
            checkBox.setChecked(tag.isActive());
            list.addView(checkBox);
            mCheckBoxes.put(checkBox, tag);
        }

        Button save = new Button(getActivity());
        save.setText(R.string.tags_selection_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTags();
            }
        });
        list.addView(save);

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(list);
        return scrollView;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // The page is tracked under the nav's analytics path.
        mGAPageUri = getNav().getAnalytics();
        mGATrackPage = true;
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.tags_selection_title);
    }

    private void saveTags() {
        List<Long> serials = new ArrayList<>();
        for (Map.Entry<CheckBox, Tag> entry : mCheckBoxes.entrySet()) {
            // Only checked boxes count. With none checked, an empty list is passed to the
            // controller.
            if (entry.getKey().isChecked()) {
                serials.add(entry.getValue().getSerial());
            }
        }
        mTagsController.setActiveTags(serials);
        // The event's label is the number of checked tags, for example "3".
        Analytics.getInstance().trackEvent(getNav(), "Tags Saved", String.valueOf(serials.size()));
        // The screen is left right after saving, with no wait for any confirmation.
        DualScreenUtils.goToPreviousScreen(getActivity());
    }
}
