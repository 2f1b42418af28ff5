/*
 * Uploads a local profile image and writes the returned URLs back to the attendee's profile.
 * setImage stores the path and returns the builder, so it must be called before runRequest,
 * because new File(null) throws a NullPointerException. runRequest hands the file to
 * ImageUploadRequestBuilder with a new random UUID; on success the picture URLs go to AttendeeApi,
 * on failure the listener gets false.
 */
package com.selbero.azimov.pojo;

import android.support.annotation.Nullable;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.AttendeeApi;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

public class ProfileImageUploadRequestBuilder {

    private String mImageFilePath;

    /**
     * @param imageFilePath The path to the local image file.
     */
    public ProfileImageUploadRequestBuilder setImage(String imageFilePath) {
        mImageFilePath = imageFilePath;
        return this;
    }

    public void runRequest(final OnFinishListener onFinishListener) {
        // A new UUID is made for each call and is used as both the uuid header and part of the
        // signed text.
        String uuid = UUID.randomUUID().toString();
        File file = new File(mImageFilePath);
        if (file != null) {

            ImageUploadRequestBuilder psnBuilder = new ImageUploadRequestBuilder();
            ImageUploadRequestBuilder
                    .ImageUploadListener uploadListener = new ImageUploadRequestBuilder.ImageUploadListener() {
                @Override
                public void OnUploadSuccess(@Nullable Picture picture, @Nullable Picture pictureBig) {
                    // store the urls that the Attendee would expect to change
                    HashMap<String, String> paramsToUpdate = new HashMap<>();
                    if (picture != null) {
                        paramsToUpdate.put("picture_url", picture.getUrl());
                    }
                    if (pictureBig != null) {
                        paramsToUpdate.put("picture_big_url", pictureBig.getUrl());
                    }
                    AttendeeApi api = AttendeeApi.getInstance();
                    // The caller's listener is passed on, so AttendeeApi reports when the whole
                    // operation is done.
                    api.updateAttendeeProfile(paramsToUpdate, null, onFinishListener);
                }

                @Override
                public void OnUploadFailed(String errorMessage) {
                    // The error text is not passed on; the caller only learns that the upload
                    // failed.
                    if (onFinishListener != null) {
                        onFinishListener.onFinish(false);
                    }
                }
            };
            psnBuilder.UploadImage(file, uuid, uploadListener);
        }
    }
}
