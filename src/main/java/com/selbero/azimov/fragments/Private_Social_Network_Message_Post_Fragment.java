/*
 * Lets the user compose a social-network post: message text with hashtag suggestions and
 * colouring, plus an optional photo from the camera or gallery, which is then saved to
 * SocialMessageStore and followed by a sync request. Typing drives onTextChanged, which finds the
 * tag under the cursor and restarts a cursor loader whose rows fill the suggestion list; picking a
 * row rewrites the text. A photo flows from addPicture through a permission check and an external
 * activity into onActivityResult, which decodes it off the UI thread and shows it through
 * setPicture. The fields mPicturePath, mTempImage and mUploadBitmap carry the photo between these
 * steps, survive recreation through onSaveInstanceState and restoreImages, and mPicturePath is
 * what createPost attaches to the message.
 */
package com.selbero.azimov.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selbero.azimov.R;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.SocialMessage;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.SocialMessageApi;
import com.selbero.azimov.store.SocialHashTagStore;
import com.selbero.azimov.store.SocialMessageStore;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.DualScreenUtils;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.PSNUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.util.alert.IAlertBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own loader callback for the hashtag suggestion query.
 */
public class Private_Social_Network_Message_Post_Fragment extends AzimovFragmentImpl implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle keys for the two photo paths written in onSaveInstanceState and read back in
     * restoreImages.
     */
    private static final String STATE_TEMP_IMAGE_PATH = "state_temp_image_path";
    private static final String STATE_IMAGE_PATH = "state_image_path";
    /**
     * Distinct codes let onActivityResult and onRequestPermissionsResult tell the camera and
     * gallery flows apart.
     */
    private static final int REQUEST_CODE_IMAGE = 13242;
    private static final int REQUEST_CODE_GALLERY = 1223;
    private static final int REQUEST_PERMISSION_CAMERA = 8;
    private static final int REQUEST_PERMISSION_STORAGE = 7;
    /**
     * Id of the single loader; onCreateLoader and onLoadFinished only act on this id.
     */
    private static final int LOADER_HASH_TAGS = 12333;
    /**
     * Key under which showHintsForTag passes the partial tag to onCreateLoader.
     */
    private static final String ARG_HASH_TAG = "arg_hash_tag";
    private EditText mEtMessage;
    /**
     * Screen-sized decoded preview; only shown, never posted, since createPost sends mPicturePath
     * instead.
     */
    private Bitmap mUploadBitmap;
    /**
     * File the camera app writes into, kept across recreation so a camera result arriving after a
     * restart can still be decoded.
     */
    private File mTempImage;
    private ImageView mIvPicture;
    /**
     * Path attached to the post; null means the post goes without an image.
     */
    private String mPicturePath;
    private FloatingActionButton mFABAddPhoto;
    private ImageView mIvDeletePicture;
    /**
     * Index of the first character after the '#' of the tag under the cursor; 0 or -1 mean no tag,
     * as onTextChanged only treats values above 0 as a tag.
     */
    private int mHashTagStart = -1;
    private SimpleCursorAdapter mHashTagAdapter;
    private ListView mLVHashTag;
    private LinearLayout mLlTips;
    private ProgressBar mPbLoading;
    /**
     * Gallery access is gated on write-storage permission, camera access on camera permission.
     */
    private DangerousPermissionHelper mCameraPermission = new DangerousPermissionHelper(Manifest.permission.CAMERA);
    private DangerousPermissionHelper mStoragePermission = new DangerousPermissionHelper(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_psn_post, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the post action never appears.
        setHasOptionsMenu(true);
        mEtMessage = (EditText) view.findViewById(R.id.et_message);
        mIvPicture = (ImageView) view.findViewById(R.id.iv_picture);
        mFABAddPhoto = (FloatingActionButton) view.findViewById(R.id.fab_add_photo);
        mLVHashTag = (ListView) view.findViewById(R.id.lv_hash_tags);
        mIvDeletePicture = (ImageView) view.findViewById(R.id.iv_delete_picture);
        mLlTips = (LinearLayout) view.findViewById(R.id.ll_tips);
        mPbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
        Integer bgColor = Theme.GetColor.with(getContext()).res(R.color.psn_post_message_add_photo).getColor();
        Integer bgColorPressed = Theme.GetColor.with(getContext()).res(R.color.psn_post_message_add_photo_pressed).getColor();
        // Theme lookups may yield null; the button is tinted only when both colours exist,
        // otherwise it keeps its layout colours.
        if (bgColor != null && bgColorPressed != null) {
            mFABAddPhoto.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            mFABAddPhoto.setRippleColor(bgColorPressed);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Resumes the action chosen in addPicture once its permission is granted; a denial or an
        // unrelated code does nothing.
        if (requestCode == REQUEST_PERMISSION_CAMERA && mCameraPermission.isPermissionRequestGranted(grantResults)) {
            openCameraIntent();
        } else if (requestCode == REQUEST_PERMISSION_STORAGE && mStoragePermission.isPermissionRequestGranted(grantResults)) {
            openGalleryIntent();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEtMessage, InputMethodManager.SHOW_IMPLICIT);
        // Restores the photo paths before the listeners are wired, so a restored picture is
        // displayed by the same setPicture used for new ones.
        restoreImages(savedInstanceState);
        initTextChangeListener();
        initPhotoViews();
        initHashTagList();

    }

    @Override
    public boolean onBackPress() {
        // Counted as a discard on every back press, whether or not anything was typed.
        Analytics.getInstance().trackEvent(getNav(), "Discarded PSN Post", null);
        return super.onBackPress();
    }

    private void initHashTagList() {
        // Binds the _id column to the row text, so the hashtag cursor carries the tag text in its
        // _id column; the cursor is null until the first load finishes.
        mHashTagAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.psn_post_row_hash_tag, null, new String[]{BaseColumns._ID}, new int[]{R.id.tv_hash_tag});
        mLVHashTag.setAdapter(mHashTagAdapter);
        mLVHashTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Column 0 of the clicked row is the suggested tag text.
                String tag = ((Cursor) parent.getItemAtPosition(position)).getString(0);
                String message = mEtMessage.getText().toString();
                // Keeps the text up to and including the '#', then appends the chosen tag; e.g.
                // "Hi #an" with mHashTagStart 4 and tag "android" becomes "Hi #android". The list
                // is only visible while mHashTagStart is above 0, so the substring bound is valid.
                String newMessage = message.substring(0, mHashTagStart) + tag;
                mEtMessage.setText(newMessage);
                // Moves the cursor to the end, since setText would otherwise reset it.
                mEtMessage.setSelection(newMessage.length());
                mLVHashTag.setVisibility(View.GONE);
            }
        });
    }

    private void initPhotoViews() {
        mFABAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPicture();
            }
        });
        mIvDeletePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three photo fields are cleared together so createPost sends no image and
                // onSaveInstanceState stores no path.
                mIvPicture.setImageDrawable(null);
                mIvDeletePicture.setVisibility(View.GONE);
                mUploadBitmap = null;
                mTempImage = null;
                mPicturePath = null;
                Analytics.getInstance().trackEvent(getNav(),"Removed PSN Post Image",null);
            }
        });
    }

    /**
     * Rebuilds the photo state after recreation: paths come straight from the bundle, while the
     * preview bitmap is decoded again on an AsyncTask and shown in onPostExecute on the UI thread.
     */
    public void restoreImages(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPicturePath = savedInstanceState.getString(STATE_IMAGE_PATH);
            String tempImagePath = savedInstanceState.getString(STATE_TEMP_IMAGE_PATH);
            if (!TextUtils.isEmpty(tempImagePath)) {
                mTempImage = new File(tempImagePath);
            }
            if (!TextUtils.isEmpty(mPicturePath)) {
                new AsyncTask<String, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(String... params) {
                        return ImageUtil.decodeBitmapAtScreenSize(new File(params[0]));
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        mUploadBitmap = bitmap;
                        setPicture();
                    }
                }.execute(mPicturePath);
            }
        }
    }

    private void initTextChangeListener() {
        mEtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // start is the first changed index; after deleting at the end it equals the
                // length, so it is clamped to the last character. On empty text it becomes -1 and
                // the walk-back loop does not run.
                int hashTag = -1;
                if (start >= s.length()) {
                    start = s.length() - 1;
                }
                // walk back from the edit position to find the '#' of the tag being typed
                for (int i = start; i >= 0; i--) {
                    char curChar = s.charAt(i);
                    if (curChar == '#') {
                        hashTag = i;
                        break;
                    }
                    // A non-tag character before any '#' means the cursor is not inside a tag.
                    if (PSNUtil.isNotAValidHashTagChar(curChar)) {
                        hashTag = -1;
                        break;
                    }
                }

                // With a '#' found at 3 in "Hi #an" this gives 4. With no '#' hashTag is -1 and
                // the result is 0, which the check below treats as no tag; a lone trailing '#'
                // gives -1.
                if (hashTag + 1 < s.length()) {
                    mHashTagStart = hashTag + 1;
                } else {
                    mHashTagStart = -1;
                }

                int hashTagEnd = s.length();
                if (mHashTagStart > 0) {
                    // Scans forward to where the tag ends, so a tag in the middle of text is cut
                    // at the next non-tag character; for "Hi #an" the end stays at 6 and the tag
                    // is "an".
                    for (int i = mHashTagStart + 1; i < s.length(); i++) {
                        char curChar = s.charAt(i);
                        if (PSNUtil.isNotAValidHashTagChar(curChar)) {
                            hashTagEnd = i;
                            break;
                        }
                    }
                    String tag = "" + s.subSequence(mHashTagStart, hashTagEnd);
                    showHintsForTag(tag);
                } else {
                    mLVHashTag.setVisibility(View.GONE);
                }
                // Any edit hides the tips panel for good; nothing shown here makes it visible
                // again.
                hideTips();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Colours every character of every tag, '#' included, one span per character.
                boolean inHashTag = false;
                ForegroundColorSpan span;
                char curChar = '\0';
                // The tags are coloured afresh, so text that left a tag loses its colour.
                for (ForegroundColorSpan old : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
                    s.removeSpan(old);
                }
                for (int i = 0; i < s.length(); i++) {
                    curChar = s.charAt(i);
                    if (curChar == '#') {
                        if (inHashTag) {
                            inHashTag = false;
                            // A '#' inside a running tag gets a space inserted before it: "#a#b"
                            // becomes "#a #b". After the insert, index i holds the space and the
                            // loop's next step reaches the moved '#', starting a new tag. Editing
                            // the Editable here triggers the watcher callbacks again.
                            s.insert(i, " ");
                        } else {
                            inHashTag = true;
                        }
                    } else if (curChar == ' ') {
                        if (inHashTag)
                            inHashTag = false;
                    } else if (PSNUtil.isNotAValidHashTagChar(curChar)) {
                        inHashTag = false;
                    }
                    if (inHashTag) {
                        span = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.psn_tag_color));
                        s.setSpan(span, i, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        });
    }

    private void hideTips() {
        mLlTips.setVisibility(View.GONE);
    }

    /**
     * restartLoader drops any earlier query, so each keystroke replaces the suggestions with those
     * for the current prefix; an empty prefix just hides the list.
     */
    private void showHintsForTag(CharSequence tag) {
        if (TextUtils.isEmpty(tag)) {
            mLVHashTag.setVisibility(View.GONE);
        } else {
            mLVHashTag.setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            bundle.putString(ARG_HASH_TAG, "" + tag);
            // deliver the request; will call #onCreateLoader and #onLoadFinished
            getLoaderManager().restartLoader(LOADER_HASH_TAGS, bundle, this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu so only this screen's post action is shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.psn_post, menu);
        MenuItem postItem = menu.findItem(R.id.menu_post);

        int tint = Theme.getColor(getApplicationContext(), R.color.actionbar_textColor);
        postItem.setIcon(Theme.DrawableBuilder.with(R.drawable.ic_send_white_24dp).tint(tint).build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();

        // The send action is the only item handled here; others fall through to the base class.
        if (itemId == R.id.menu_post) {
            createPost();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void addPicture() {
        // The option order must match the switch cases below: 0 camera, 1 gallery, 2 cancel.
        final CharSequence[] options = {getString(R.string.psn_upload_source_camera), getString(R.string.psn_upload_source_gallery), getString(R.string.psn_upload_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        // With permission already granted the picker opens at once; otherwise the
                        // request's answer arrives in onRequestPermissionsResult, which opens it
                        // on approval.
                        if (mCameraPermission.isPermissionEnabledByUser()) {
                            openCameraIntent();
                        } else {
                            mCameraPermission.requestPermission(R.string.error_message_camera_take_photo, Private_Social_Network_Message_Post_Fragment.this, REQUEST_PERMISSION_CAMERA);
                        }
                        break;
                    case 1:
                        if (mStoragePermission.isPermissionEnabledByUser()) {
                            openGalleryIntent();
                        } else {
                            mStoragePermission.requestPermission(R.string.error_message_camera_storage, Private_Social_Network_Message_Post_Fragment.this, REQUEST_PERMISSION_STORAGE);
                        }
                        break;
                    case 2:
                        dialog.dismiss();
                        break;
                }
            }
        });
        builder.show();
    }

    private void openGalleryIntent() {
        // The picked image comes back as a content Uri in onActivityResult's data.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }

    private void openCameraIntent() {
        Intent pictureActionIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // The external cache directory is null when external storage is unavailable; the user then
        // sees an indefinite alert whose dismiss action only closes it.
        File storageDir = getContext().getExternalCacheDir();
        if (storageDir == null) {
            AlertUtil.getActionableAlert(mFABAddPhoto)
                    .text(R.string.error_no_external_storage)
                    .duration(IAlertBuilder.Duration.INDEFINITE)
                    .setAction(R.string.dismiss, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //NO-OP
                        }
                    }).show();
        } else {
            try {
                // The target file must exist before launching the camera; its path stays in
                // mTempImage for onActivityResult. On failure no camera is started.
                mTempImage = File.createTempFile("temp_user_psn", ".jpg", storageDir);
            } catch (IOException e) {
                e.printStackTrace();
                AlertUtil.getActionableAlert(mFABAddPhoto).text(R.string.error_creating_picture).show();
                return;
            }
            // The camera app gets a content Uri, not a file path; getUriForFile needs a provider
            // declared with this package-based authority.
            pictureActionIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", mTempImage));
            startActivityForResult(pictureActionIntent,
                    REQUEST_CODE_IMAGE);
        }
    }

    private void createPost() {
        Util.hideKeyboard(this);
        String message = mEtMessage.getText().toString();
        // Only a zero-length message is refused; whitespace-only text is posted.
        if (TextUtils.isEmpty(message)) {
            AlertUtil.getActionableAlert(mEtMessage).text(R.string.error_psn_empty_message).show();
        } else {
            List<String> hashTags = PSNUtil.getHashTagsFromString(message);
            String uuid = UUID.randomUUID().toString();
            // The message gets a fresh random UUID, the current attendee, the current time and the
            // parsed hashtags; mPicturePath goes in last and is null when no photo is attached.
            SocialMessage newMessage = new SocialMessage(
                    uuid,
                    AttendeeApi.getInstance().getCurrentAttendee(),
                    new Date(),
                    0,
                    0,
                    null,
                    null,
                    message,
                    null,
                    null,
                    false,
                    hashTags,
                    true,
                    mPicturePath);
            // The message is stored locally before the sync is requested, then the screen closes
            // without waiting on either.
            SocialMessageStore.getInstance().saveMessage(newMessage, true, false);
            SocialMessageApi.getInstance().syncMessages();
            DualScreenUtils.goToPreviousScreen(getActivity());

            Analytics.getInstance().trackEvent(getNav(),"Sent PSN Post",(mPicturePath == null) ? "without image" : "with image");
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The spinner shows for every result, including cancelled or unrelated ones, and is hidden
        // by the UI-thread runnable at the end.
        mPbLoading.setVisibility(View.VISIBLE);
        // Decoding and file writing run on a plain thread; the fields it sets are read back on the
        // UI thread once Util.runOnUiThread posts the update.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The gallery branch checks only for a non-null result Intent, not the result
                // code.
                if (requestCode == REQUEST_CODE_GALLERY && data != null) {
                    Uri selectedImage = data.getData();
                    // When no file path can be resolved for the Uri, the preview is decoded from
                    // the Uri directly and mPicturePath stays null.
                    mPicturePath = ImageUtil.getGalleryPath(selectedImage);
                    if (mPicturePath != null) {
                        mUploadBitmap = ImageUtil.decodeBitmapAtScreenSize(new File(mPicturePath));
                    } else {
                        mUploadBitmap = ImageUtil.decodeBitmapAtScreenSize(selectedImage);
                    }

                    if(mUploadBitmap != null){
                        Analytics.getInstance().trackEvent(getNav(),"Picked PSN Post Image","from library");
                    }

                } else if (requestCode == REQUEST_CODE_IMAGE
                        && resultCode == Activity.RESULT_OK) {
                    try {
                        mUploadBitmap = ImageUtil.decodeBitmapAtScreenSize(mTempImage);
                        // The camera shot is decoded and written again as a JPEG at quality 95
                        // into the app cache, named by the current millis. Once the copy is
                        // written, the temp file in the external cache is deleted and mPicturePath
                        // points at the copy; a shot that cannot be decoded changes neither.
                        File file = new File(Model.getAppCacheFolder(getContext()), String.valueOf(System.currentTimeMillis()) + ".jpg");
                        FileOutputStream outFile = new FileOutputStream(file);
                        mUploadBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outFile);
                        outFile.flush();
                        outFile.close();
                        mTempImage.delete();
                        mTempImage = null;
                        mPicturePath = file.getPath();

                        Analytics.getInstance().trackEvent(getNav(),"Picked PSN Post Image","from camera");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The bitmap is shown and the tips hidden only when a decode succeeded; a null
                // bitmap leaves any earlier picture on screen.
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPbLoading.setVisibility(View.GONE);
                        setPicture();
                        if (mUploadBitmap != null) {
                            hideTips();
                        }
                    }
                });
            }
        }).start();
        // Runs at once, before the background decode finishes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when no bitmap is set; callers rely on this after a failed decode.
     */
    public void setPicture() {
        if (mUploadBitmap != null) {
            mIvDeletePicture.setVisibility(View.VISIBLE);
            mIvPicture.setImageBitmap(mUploadBitmap);
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path is stored even when null; the temp path only when a camera file exists. The
        // bitmap is not stored but decoded again in restoreImages.
        outState.putString(STATE_IMAGE_PATH, mPicturePath);
        if (mTempImage != null) {
            outState.putString(STATE_TEMP_IMAGE_PATH, mTempImage.getPath());
        }
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.SLAVE;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the hashtag loader id is handled; any other id yields null.
        SqlCursorLoader loader = null;
        switch (id) {
            case LOADER_HASH_TAGS:
                String tag = args.getString(ARG_HASH_TAG);
                // The partial tag typed after '#' selects which stored hashtags the cursor
                // returns.
                loader = new SocialHashTagStore().getHashTagCursor(tag);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_HASH_TAGS:
                // swapCursor leaves closing the previous cursor to the loader, which owns it.
                mHashTagAdapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is built in onActivityCreated, so it may not exist yet; detaching the cursor
        // keeps the list from reading it after the loader closes it.
        if (mHashTagAdapter != null) {
            mHashTagAdapter.swapCursor(null);
        }
    }
}
