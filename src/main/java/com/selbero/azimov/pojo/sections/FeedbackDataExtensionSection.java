/*
 * Builds one feedback form section from the questions of a feedback set and joins a
 * FeedbackValidationController shared across the screen. The constructor reads the set serial from
 * the style options, loads the set's questions once and registers the section with the controller.
 * initView gives each question a label and an input, and shows the send button only on the section
 * the controller calls last. validate marks mandatory questions left unanswered, and
 * collectAnswers adds the non-empty answers tagged with the item, set and question, both for the
 * controller's send path.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.controllers.FeedbackValidationController;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * A feedback form on a details screen (style FEEDBACK): the questions of the feedback set its
 * options name ({"feedback_set": serial}, table feedback_question), each a text field or, for type
 * "choice", one choice among its comma-separated options. All feedback sections of a screen share
 * one FeedbackValidationController: the last one holds the send button, which validates them all
 * (a mandatory question left unanswered is named and nothing is sent) and sends the answers.
 */
public class FeedbackDataExtensionSection extends DataExtensionSection {

    /**
     * Shared with the screen's other feedback sections; this section adds itself in the
     * constructor.
     */
    private final FeedbackValidationController mController;
    private final long mSetId;
    private final List<Question> mQuestions = new ArrayList<>();

    /**
     * These views are set by initView and are null before it runs, which is why validate checks
     * mError.
     */
    private TextView mError;
    private TextView mSent;
    private Button mSend;

    /**
     * A question of the set, and the view that takes its answer
     */
    private static class Question {
        final long mSerial;
        final String mText;
        final String mType;
        final String mOptions;
        final boolean mMandatory;
        /**
         * Set by initView; while it is null getAnswer returns an empty answer.
         */
        View mInput;

        Question(Cursor cursor) {
            mSerial = cursor.getLong(0);
            mText = cursor.getString(1);
            mType = cursor.getString(2);
            mOptions = cursor.getString(3);
            // Only the value 1 makes a question mandatory; any other value leaves it optional.
            mMandatory = cursor.getInt(4) == 1;
        }

        /**
         * The comparison ignores case, so "Choice" also gets radio buttons; every other type gets
         * a text field.
         */
        boolean isChoice() {
            return "choice".equalsIgnoreCase(mType);
        }

        /**
         * @return the answer given, "" when none
         */
        String getAnswer() {
            if (mInput instanceof RadioGroup) {
                final RadioGroup group = (RadioGroup) mInput;
                // With nothing checked the id is -1, no RadioButton is found, and the answer is
                // empty.
                final View checked = group.findViewById(group.getCheckedRadioButtonId());
                return checked instanceof RadioButton ? ((RadioButton) checked).getText().toString() : "";
            }
            // Text answers are trimmed, so a field holding only spaces counts as unanswered.
            return mInput instanceof EditText ? ((EditText) mInput).getText().toString().trim() : "";
        }
    }

    public FeedbackDataExtensionSection(Cursor info, DetailsView detailsView, DataObject dataObject,
                                        FeedbackValidationController controller) {
        super(info, detailsView, dataObject);
        mController = controller;
        // When the options have no feedback_set, -1 is used as the set serial in the query.
        mSetId = mStyleOptions.optLong("feedback_set", -1);
        // Questions are read only here; onRefresh does not reload them.
        loadQuestions();
        // The order of registration matters, because initView asks the controller's isLastSection
        // which section shows the send button.
        mController.addSection(this);
    }

    private void loadQuestions() {
        final Cursor cursor = Database.getDB().query("SELECT serial, question, type, options, mandatory"
                        + " FROM feedback_question WHERE feedback_set = ? ORDER BY sort_order, serial",
                new String[]{String.valueOf(mSetId)});
        try {
            while (cursor.moveToNext()) {
                mQuestions.add(new Question(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    protected View initView() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.section_feedback, null);
        final LinearLayout questions = (LinearLayout) view.findViewById(R.id.feedback_questions);
        mError = (TextView) view.findViewById(R.id.txt_feedback_error);
        mSent = (TextView) view.findViewById(R.id.txt_feedback_sent);
        mSend = (Button) view.findViewById(R.id.btn_feedback_send);
        for (Question question : mQuestions) {
            final TextView label = new TextView(getActivity());
            // Mandatory questions get a trailing asterisk, e.g. "Rating" becomes "Rating *".
            label.setText(question.mMandatory ? question.mText + " *" : question.mText);
            addTitle(label);
            questions.addView(label);
            // The input is kept on the question so that getAnswer and validate can read it later.
            question.mInput = question.isChoice() ? makeChoices(question) : makeField(question);
            questions.addView(question.mInput);
        }
        mSend.setVisibility(mController.isLastSection(this) ? View.VISIBLE : View.GONE);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        return view;
    }

    private View makeField(Question question) {
        final EditText field = new EditText(getActivity());
        field.setHint(question.mText);
        return field;
    }

    private View makeChoices(Question question) {
        final RadioGroup group = new RadioGroup(getActivity());
        // Options are split on commas and each is trimmed, e.g. "Yes, No" gives the buttons "Yes"
        // and "No"; null or empty options give a group with no buttons.
        for (String option : TextUtils.isEmpty(question.mOptions) ? new String[0] : question.mOptions.split(",")) {
            final RadioButton button = new RadioButton(getActivity());
            // Each button needs its own id so the group can track a single checked button and
            // getCheckedRadioButtonId can find it.
            button.setId(View.generateViewId());
            button.setText(option.trim());
            group.addView(button, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return group;
    }

    private void send() {
        // The last result is hidden and the button disabled so that a second tap cannot start
        // another send while one is running.
        mSent.setVisibility(View.GONE);
        mSend.setEnabled(false);
        final boolean accepted = mController.send(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                mSend.setEnabled(true);
                // Only Boolean.TRUE counts as sent; false or null shows the failure message.
                mSent.setText(Boolean.TRUE.equals(success) ? R.string.feedback_sent : R.string.feedback_send_failed);
                mSent.setVisibility(View.VISIBLE);
            }
        });
        // A false result re-enables the button at once; the listener re-enables it and shows the
        // outcome when it runs.
        if (!accepted) {
            mSend.setEnabled(true);
        }
    }

    /**
     * Shows the mandatory questions left unanswered.
     *
     * @return true when there are none
     */
    public boolean validate() {
        final List<String> missing = new ArrayList<>();
        for (Question question : mQuestions) {
            final boolean answered = !question.getAnswer().isEmpty();
            if (question.mMandatory && !answered) {
                missing.add(question.mText);
            }
            // Only text fields get an inline error, and passing null clears an earlier one; radio
            // groups are reported only in the joined list in mError.
            if (question.mInput instanceof EditText) {
                ((EditText) question.mInput).setError(question.mMandatory && !answered
                        ? getContext().getString(R.string.feedback_mandatory) : null);
            }
        }
        if (mError != null) {
            // Missing questions are joined with commas, e.g. "Name" and "Rating" give "Name,
            // Rating"; the text is set even when the list is empty, but the view is then hidden.
            mError.setText(getContext().getString(R.string.feedback_missing, TextUtils.join(", ", missing)));
            mError.setVisibility(missing.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return missing.isEmpty();
    }

    /**
     * Adds the answers given to the list.
     */
    public void collectAnswers(List<FeedbackValidationController.Answer> answers) {
        for (Question question : mQuestions) {
            final String answer = question.getAnswer();
            // Unanswered questions are skipped, so a blank optional field adds nothing to the
            // list.
            if (!answer.isEmpty()) {
                answers.add(new FeedbackValidationController.Answer(mDataObject.getType(), mDataObject.serial(),
                        mSetId, question.mSerial, answer));
            }
        }
    }

    @Override
    public void onRefresh() {
        // Questions and rows are not rebuilt; once the view exists, only its visibility follows
        // the current status.
        if (mView != null) {
            toggleVisibilityFromStatus();
        }
    }

    @Override
    public Status getStatus() {
        // A set with no questions, or a missing set, leaves the section out.
        return mQuestions.isEmpty() ? Status.NOT_ATTACHED : Status.VISIBLE;
    }
}
