/*
 * Builds a notes editor, with an optional star rating, for the shown data object, and fills it
 * from the stored note for that object's type and serial. It also adds an export dialog that
 * exports either the note as currently shown or all notes. It remembers the last saved text and
 * rating, and on pause it saves only when one of them differs. After a save it starts a note sync
 * if auto sync is enabled and the user is logged in. The section is not attached when the object
 * is the logged-in attendee.
 */
package com.selbero.azimov.pojo.sections;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.NoteSyncApi;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.DetailsUtil;
import com.selbero.azimov.util.Util;

/**
 * Shows a Notes and Rating View
 * 
 */
public class NotesSection extends DetailsSectionImpl implements
		LifeCycleObserver {

	/**
	 * Store the last saved notes
	 */
	private NoteFavorites.Note mPreviousNoteVersion = new NoteFavorites.Note();

	/**
	 * Constructor
	 * 
	 * @param sectionInfo
	 * @param detailsView
	 * @param dataObject
	 */
	public NotesSection(Cursor sectionInfo, DetailsView detailsView,
			DataObject dataObject) {
		super(sectionInfo, detailsView, dataObject);
	}

	@Override
	protected View initView() {
		// The returned view is what exportNote and saveNotes later look up through mView.
		return getNotesView();
	}

	/**
	 * Inflate the notes view
	 * 
	 * @return the notes view
	 */
	protected View getNotesView() {
		// inflate view
		View v = View.inflate(getContext(), R.layout.details_notes, null);

		// get widgets
		EditText edit = (EditText) v.findViewById(R.id.notesEditText);
		RatingBar ratingBar = (RatingBar) v.findViewById(R.id.notesRatingBar);

		// The rating bar's visibility matters later, because exportNote checks it to decide
		// whether to export a real rating.
		if (!CONFIG.disableNotesStarRating()) {
			ratingBar.setVisibility(View.VISIBLE);
		} else {
			ratingBar.setVisibility(View.GONE);
		}

		// set note data
		setNoteData(edit, ratingBar);

		// apply theme
		DetailsUtil.applyTheme(v, null, null);

		// export button
		Button exportBtn = (Button) v.findViewById(R.id.notesExportBtn);
		// The export button is wired only when export is enabled in config; otherwise it is
		// removed from the layout.
		if (CONFIG.enableExportNoteDetail()) {
			exportBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getActivity can return null when the section has no host, and in that case
					// the click does nothing.
					final FragmentActivity activity = getActivity();

					if (activity != null) {
						// hide keyboard
						Util.hideKeyboard(activity, v.getWindowToken());

						// build alert
						AlertDialog.Builder alert = new AlertDialog.Builder(
								activity);
						alert.setTitle(R.string.export_notes);
						alert.setCancelable(true);
						alert.create();

						// add buttons
						alert.setPositiveButton(R.string.export_this_note,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Analytics.getInstance().trackEvent(
												getGAString(),
												"Export Notes", "");
										// Exports the widgets' current contents directly, without
										// saving them first.
										exportNote();
									}
								});
						alert.setNeutralButton(
								R.string.export_all_notes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Analytics.getInstance().trackEvent(
												getGAString(),
												"Export Notes", "");
										// Saves first so that the stored notes include the current
										// unsaved edits before all notes are exported.
										saveNotes();
										NoteFavorites.exportAllNotes(activity);
									}
								});
						alert.show();
					}
				}
			});
		} else {
			exportBtn.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * Set data in note views
	 * 
	 * @param edit
	 *            note EditText field
	 * @param ratingBar
	 *            rating bar
	 */
	protected void setNoteData(EditText edit, RatingBar ratingBar) {
		// get note, if available
		NoteFavorites.Note note = NoteFavorites.loadNote(
				mDataObject.getType(), mDataObject.serial());
		// Without a stored note, the widgets keep their layout defaults and mPreviousNoteVersion
		// stays the empty Note from field initialisation. When a note exists, saveNotes later
		// changes this same object in place.
		if (note != null) {
			edit.setText(note.text);
			ratingBar.setRating(note.rating);

			// set last saved version
			mPreviousNoteVersion = note;
		}
	}

	/**
	 * Export the note
	 */
	protected void exportNote() {
		// get note
		NoteFavorites.Note note = new NoteFavorites.Note();
		RatingBar ratingBar = (RatingBar) mView
				.findViewById(R.id.notesRatingBar);
		// A hidden rating bar is exported as -1.0 rather than its unused value.
		if (ratingBar.getVisibility() == View.VISIBLE) {
			note.rating = ratingBar.getRating();
		} else {
			note.rating = -1.0f;
		}

		EditText edit = (EditText) mView.findViewById(R.id.notesEditText);
		note.text = edit.getText().toString();

		note.serial = mDataObject.serial();
		note.type = mDataObject.getType();

		final FragmentActivity activity = getActivity();
		NoteFavorites.exportNotes(activity, note);
	}

	/**
	 * Save current notes
	 */
	protected void saveNotes() {
		// mView is null until the view is built, so pausing before then saves nothing.
		if (mView != null) {
			EditText edit = (EditText) mView.findViewById(R.id.notesEditText);
			RatingBar ratingBar = (RatingBar) mView
					.findViewById(R.id.notesRatingBar);

			float rating = ratingBar.getRating();
			String noteText = edit.getText().toString().trim();

			// The trimmed text is compared, so a stored "abc" and a typed "abc  " count as equal
			// and nothing is saved if the rating is also unchanged. On save, visibility is 0 for
			// empty text and 1 otherwise.
			if (!mPreviousNoteVersion.text.equals(noteText)
					|| (mPreviousNoteVersion.rating != rating)) {
				// get visibility
				int visibility = TextUtils.isEmpty(noteText) ? 0 : 1;

				// save note
				NoteFavorites.saveEditedNote(mDataObject.getType(),
						mDataObject.serial(), noteText, rating, visibility);

				// initiate auto sync
				if (NoteSyncApi.getInstance().isAutoSyncOnNoteEnabled()
						&& AttendeeApi.getInstance().isLoggedIn()) {
					NoteSyncApi.getInstance().syncNotes(getContext(), null);
				}

				// Updating the cache stops the next pause from saving the same content again.
				mPreviousNoteVersion.text = noteText;
				mPreviousNoteVersion.rating = rating;
			}
		}
	}

	@Override
	public DetailsSection.Status getStatus() {
		DetailsSection.Status status = DetailsSection.Status.VISIBLE;

		// special case for note section
		if (mDataObject instanceof Attendee) {
			// check if current attendee
			Attendee attendee = AttendeeApi.getInstance().getCurrentAttendee();
			// Matching is by serial, so a notes section is not attached on the current attendee's
			// own details.
			if (attendee != null && attendee.serial() == mDataObject.serial()) {
				// don't allow a notes section for yourself
				status = DetailsSection.Status.NOT_ATTACHED;
			}
		}

		return status;
	}

	/* --------------------
	 * life cycle
	 * --------------------
	 */
	@Override
	public void onCreate(Bundle savedState) {

	}

	@Override
	public void onRestore(Bundle savedState) {
	}

	@Override
	public void onSave(Bundle outState) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {
		// This is the only lifecycle hook that acts: edits are saved each time the section is
		// paused.
		saveNotes();
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public boolean onBackPress() {
		// Returns false, so the back press is not consumed here.
		return false;
	}
}
