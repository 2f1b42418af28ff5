package com.selbero.azimov.controllers;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.pojo.sections.FeedbackDataExtensionSection;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.EbApiRequest;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The feedback form of one details screen, made of all its feedback sections: a send validates
 * every section (each shows its mandatory questions left unanswered), and only when all pass
 * stores the answers in the user DB (FeedbackAnswers) and sends the unsent ones to the backend's
 * feedback_sync endpoint.
 */
public class FeedbackValidationController {

    private static final String TABLE_NAME = "FeedbackAnswers";

    /**
     * The feedback sections of the screen, in order
     */
    private final List<FeedbackDataExtensionSection> mSections = new ArrayList<>();

    /**
     * An answer to one question
     */
    public static class Answer {
        final String mType;
        final long mSerial;
        final long mSetId;
        final long mQuestionSerial;
        final String mAnswer;

        public Answer(String type, long serial, long setId, long questionSerial, String answer) {
            mType = type;
            mSerial = serial;
            mSetId = setId;
            mQuestionSerial = questionSerial;
            mAnswer = answer;
        }
    }

    public void addSection(FeedbackDataExtensionSection section) {
        mSections.add(section);
    }

    /**
     * @return true for the last feedback section of the screen, which holds the send button
     */
    public boolean isLastSection(FeedbackDataExtensionSection section) {
        return !mSections.isEmpty() && mSections.get(mSections.size() - 1) == section;
    }

    /**
     * Validates every section; when all pass, stores and sends the answers.
     *
     * @param listener hears whether the backend took them (not called when refused here)
     * @return false when a mandatory question is unanswered (nothing is stored or sent)
     */
    public boolean send(OnFinishListener listener) {
        boolean valid = true;
        for (FeedbackDataExtensionSection section : mSections) {
            valid &= section.validate();
        }
        if (!valid) {
            return false;
        }
        final List<Answer> answers = new ArrayList<>();
        for (FeedbackDataExtensionSection section : mSections) {
            section.collectAnswers(answers);
        }
        store(answers);
        sync(listener);
        return true;
    }

    private static void store(List<Answer> answers) {
        final SQLiteDatabase db = UserData.getInstance().getdb();
        for (Answer answer : answers) {
            final ContentValues values = new ContentValues();
            values.put("pid", Model.getPid());
            values.put("event_Serial", String.valueOf(answer.mSerial));
            values.put("type", answer.mType);
            values.put("set_id", answer.mSetId);
            values.put("question_serial", answer.mQuestionSerial);
            values.put("ANSWER", answer.mAnswer);
            values.put("synchronised", 0);
            db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Sends the answers of the pid not yet synchronised; the backend's success marks them.
     */
    private static void sync(final OnFinishListener listener) {
        final SQLiteDatabase db = UserData.getInstance().getdb();
        final JSONArray answers = new JSONArray();
        final List<String> ids = new ArrayList<>();
        final Cursor cursor = db.rawQuery("SELECT _id, event_Serial, type, set_id, question_serial, ANSWER FROM "
                + TABLE_NAME + " WHERE pid = ? AND synchronised = 0 ORDER BY _id", new String[]{Model.getPid()});
        try {
            while (cursor.moveToNext()) {
                final JSONObject answer = new JSONObject();
                answer.put("serial", cursor.getString(1));
                answer.put("type", cursor.getString(2));
                answer.put("set_id", cursor.getLong(3));
                answer.put("question_serial", cursor.getLong(4));
                answer.put("answer", cursor.getString(5));
                answers.put(answer);
                ids.add(cursor.getString(0));
            }
        } catch (JSONException e) {
            // never for these values
        } finally {
            cursor.close();
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("pid", Model.getPid());
            body.put("answers", answers);
        } catch (JSONException e) {
            // never for these values
        }
        EbApiRequest.with(EbApiEndpoint.feedback_sync)
                .withJSONObject(body)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        if (success) {
                            final ContentValues synced = new ContentValues();
                            synced.put("synchronised", 1);
                            for (String id : ids) {
                                db.update(TABLE_NAME, synced, "_id = ?", new String[]{id});
                            }
                        }
                        listener.onFinish(success);
                    }
                })
                .startRequest();
    }
}
