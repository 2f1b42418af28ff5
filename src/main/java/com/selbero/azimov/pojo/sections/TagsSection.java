/*
 * Shows a data object's active tags as chips in a flow layout and, for the signed-in attendee, an
 * edit or add button plus a description. The constructor builds a tags controller keyed by the
 * object's serial, and `initView` inflates the layout, wires the buttons, adds the chips and sets
 * button visibility. `onRefresh` swaps in a new controller, rebuilds the chips only when the view
 * exists and the section is visible, and then updates the buttons. `getStatus` and `updateButtons`
 * both depend on the current controller's `hasTags`.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.TagsControllerImpl;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.interfaces.TagsController;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SectionUtil;
import com.selbero.azimov.view.FlowLayout;
import com.selbero.azimov.view.TagView;

import java.util.Collection;

public class TagsSection extends DetailsSectionImpl {

    /**
     * The last list from `getActiveTags`; it is replaced each time `showTags` runs.
     */
    private Collection<Tag> tags;
    /**
     * Stays null until `initView` runs; `onRefresh` uses that null check to tell whether the view
     * has been built.
     */
    private ViewGroup mTagHolder;
    private View mbtnEditButton;
    private View mbtnAddButton;
    /**
     * A new controller is created on every refresh, so reads through this field reflect the latest
     * tag data.
     */
    private TagsController tagsController;
    private TextView mtxtDescription;

    public TagsSection(Cursor cursor, DetailsView detailsView, DataObject dataObject) {
        super(cursor, detailsView, dataObject);
        // The controller is created here so that `getStatus` can be asked before `initView` has
        // run.
        createController();
    }

    protected void createController() {
        // Concatenating with an empty string turns the serial into text, so serial 42 becomes
        // "42".
        tagsController = new TagsControllerImpl(mDataObject.serial() + "");
    }

    @Override
    protected View initView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View result = inflater.inflate(R.layout.section_tags, null, false);
        mTagHolder = ((FlowLayout) result.findViewById(R.id.layout_tags_holder));
        TextView txtEditButton = ((TextView) result.findViewById(R.id.txt_edit_tag));
        TextView txtAddButton = ((TextView) result.findViewById(R.id.txt_add_tag));
        mtxtDescription = ((TextView) result.findViewById(R.id.txt_description));
        // The description text is set for every user; `updateButtons` decides whether it is shown.
        mtxtDescription.setText(SEMANTICS.sectionAddTagDescription());

        mbtnEditButton = result.findViewById(R.id.btn_edit);
        mbtnAddButton = result.findViewById(R.id.btn_add);
        // Labels and listeners are set only for the signed-in attendee; for anyone else
        // `updateButtons` hides both buttons, so they never need listeners.
        if (SectionUtil.isAttendeeSignedInUser(mDataObject)) {

            txtEditButton.setText(SEMANTICS.sectionEditTags());
            txtAddButton.setText(SEMANTICS.sectionAddTagButton());

            mbtnEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().trackEvent(mNav, "Edit Tags Opened", null);
                    Nav nav = new Nav("/tags_selection");
                    nav.setSerial(mDataObject.serial() + "");

                    ReplaceInfoUtil.post(nav);
                }
            });
            // The add button does the same as the edit button, with the same analytics event and
            // the same tags selection route.
            mbtnAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().trackEvent(mNav, "Edit Tags Opened", null);
                    Nav nav = new Nav("/tags_selection");
                    nav.setSerial(mDataObject.serial() + "");

                    ReplaceInfoUtil.post(nav);
                }
            });
        }

        showTags();
        // This must run after the button and description fields are assigned above, because
        // `updateButtons` reads them.
        updateButtons();
        return result;
    }

    private void updateButtons() {
        if (SectionUtil.isAttendeeSignedInUser(mDataObject)) {
            // Exactly one button is shown: edit when tags exist, add when none do. The description
            // copies the add button's visibility, so it appears only while there are no tags yet.
            boolean hasTags = tagsController.hasTags();
            mbtnEditButton.setVisibility(hasTags ? View.VISIBLE : View.GONE);
            mbtnAddButton.setVisibility(!hasTags ? View.VISIBLE : View.GONE);
            mtxtDescription.setVisibility(mbtnAddButton.getVisibility());
        } else {
            mbtnEditButton.setVisibility(View.GONE);
            mbtnAddButton.setVisibility(View.GONE);
            mtxtDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        // A fresh controller comes first so that getStatus and showTags below see current tag data.
        createController();

        // if view was created
        if (mTagHolder != null
                // AND it was visible
                && getStatus() == DetailsSection.Status.VISIBLE) {

            // remove all tags from holder
            mTagHolder.removeAllViews();

            // add all tags again
            showTags();
        }
        // `updateButtons` uses fields assigned in `initView`, so it runs only once the view is
        // present.
        if (mView != null) {
            updateButtons();
        }

        super.onRefresh();
    }

    private void showTags() {
        // `showTags` only appends chips; callers that rebuild must clear the holder first, as
        // `onRefresh` does, or the chips would appear twice.
        tags = tagsController.getActiveTags();
        addTagsToHolder();
    }

    @Override
    public DetailsSection.Status getStatus() {
        // The signed-in attendee always sees the section, even with no tags, so they can add some.
        // For others it shows only when there are active tags, the ones the chips show.
        return SectionUtil.isAttendeeSignedInUser(mDataObject)
                || tagsController.hasTags()
                ? DetailsSection.Status.VISIBLE : DetailsSection.Status.HIDDEN;
    }

    private void addTagsToHolder() {
        // Each tag gets a new `TagView`, added in the order the controller returns them.
        for (Tag tag : tags) {
            TagView tagView = new TagView(tag, mNav, mTagHolder);
            mTagHolder.addView(tagView);
        }
    }
}
