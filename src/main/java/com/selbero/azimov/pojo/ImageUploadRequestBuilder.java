/*
 * Uploads one image file as a PNG to the configured upload URL. The request carries the account
 * pid, a caller-supplied uuid and an HMAC-SHA256 of "uuid:pid" as headers. The JSON response
 * becomes two optional Picture objects for OnUploadSuccess, or an error text for OnUploadFailed.
 */
package com.selbero.azimov.pojo;

import android.support.annotation.Nullable;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Utility to build an image upload request to PSN-H.
 */
public class ImageUploadRequestBuilder {

    private static final String TAG = ImageUploadRequestBuilder.class.getName();

    /**
     * Read once when the class loads, not on each upload.
     */
    private final static String IMAGE_UPLOAD_URL = CONFIG.psnImageUploadUrl();

    private final static String HMAC_KEY = "HMAC_KEY_PLACEHOLDER";

    private static final String HEADER_UUID = "X-UUID";
    private static final String HEADER_EB_AUTH = "X-EB-Authorization";
    private static final String HEADER_PID = "X-EB-PID";

    private static final String JSON_PICTURE_BIG = "picture_big";
    private static final String JSON_PICTURE = "picture";
    private static final String JSON_ERROR = "error";


    /**
     * Listener that fires when the upload is complete
     */
    public interface ImageUploadListener {
        /**
         * Either argument is null when the response has no object under that key.
         */
        void OnUploadSuccess(@Nullable Picture picture, @Nullable Picture pictureBig);

        void OnUploadFailed(String error);
    }


    /**
     * Upload to PSN-H
     */
    public void UploadImage(File imageForUpload, String uuid, final ImageUploadListener listener) {

        // create the HMAC
        String accountId = Model.getPid();
        // If either exception is thrown, hmac stays null and the request is still built and sent
        // with it.
        String hmac = null;
        try {
            // The signed text is the uuid and the pid joined by a colon, so uuid "abc" with pid
            // "42" signs "abc:42".
            hmac = MathUtil.hmac(HMAC_KEY, uuid + ":" + accountId, "HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "HMAC failed", e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "HMAC failed", e);
        }

        ApiRequest request = ApiRequest.with(Controller.getContext(), IMAGE_UPLOAD_URL)
                .withHeader(HEADER_PID, accountId)
                .withHeader(HEADER_UUID, uuid)
                .withHeader(HEADER_EB_AUTH, hmac)
                .withRequestAsPng()
                .withFile(imageForUpload)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean isSuccess, @Nullable JSONObject jsonObject) {
                        // handle result
                        if (isSuccess && jsonObject != null) {
                            // Success needs both the success flag and a parsed body; a missing
                            // picture key only yields a null Picture.
                            JSONObject jPictureBig = jsonObject.optJSONObject(JSON_PICTURE_BIG);
                            Picture pictureBig = jPictureBig != null ? new Picture(jPictureBig) : null;
                            JSONObject jPicture = jsonObject.optJSONObject(JSON_PICTURE);

                            Picture picture = jPicture != null ? new Picture(jPicture) : null;

                            // A null listener is allowed; the result is then only logged or
                            // dropped.
                            if (listener != null) {
                                listener.OnUploadSuccess(picture, pictureBig);
                            }

                        } else {
                            String errorMessage = Controller.getContext().getString(R.string.error_psn_image_upload_unknown);
                            if (jsonObject != null) {
                                // optString keeps the localized default when the body has no
                                // "error" key.
                                errorMessage = jsonObject.optString(JSON_ERROR, errorMessage);
                            }

                            Log.w(TAG, errorMessage);

                            if (listener != null) {
                                listener.OnUploadFailed(errorMessage);
                            }
                        }
                    }
                });

        // Nothing happens until this call; the listener runs later, when the request's result
        // arrives.
        request.startRequest();
    }
}
