package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;

import java.io.File;

/**
 * Bitmap helpers: screen sizes, sampled decoding, and loading remote images into views.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    public static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The longer side of the screen in pixels.
     */
    public static int getScreenMaxSize() {
        DisplayMetrics metrics = Controller.getContext().getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Decodes the image file, sampled down by powers of two until neither side is above maxSize.
     *
     * @return the bitmap, or null if the file is not an image
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        if (maxSize > 0) {
            while (options.outWidth / sampleSize > maxSize || options.outHeight / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the image file sampled down to about the screen's size.
     *
     * @return the bitmap, or null if the file is missing or not an image
     */
    public static Bitmap decodeBitmapAtScreenSize(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        return decodeSampledBitmapFromFile(file.getPath(), getScreenMaxSize());
    }

    /**
     * Decodes the image a content Uri gives (a picture picked in the gallery app).
     *
     * @return the bitmap, or null if it cannot be read
     */
    public static Bitmap decodeBitmapAtScreenSize(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (java.io.InputStream in = Controller.getContext().getContentResolver().openInputStream(uri)) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (Exception e) {
            Log.w(TAG, "Unreadable picture " + uri);
            return null;
        }
    }

    /**
     * The file of a picture picked in the gallery: the path of a file Uri, or the media store's
     * DATA column of a content Uri.
     *
     * @return the path, or null when the picture has no readable file
     */
    public static String getGalleryPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        try (android.database.Cursor cursor = Controller.getContext().getContentResolver().query(uri,
                new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "No file for " + uri);
        }
        return path != null && new File(path).isFile() ? path : null;
    }

    /**
     * The image url asking the server for a picture the given width, so large screens do not get a
     * small picture and small screens do not download a large one.
     */
    public static String getOptimizedBitmapUrl(String url, int width) {
        if (TextUtils.isEmpty(url) || width <= 0) {
            return url;
        }
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .build().toString();
    }

    /**
     * A width and a height in pixels.
     */
    public static class Size {
        private final int mWidth;
        private final int mHeight;

        public Size(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    /**
     * Fetches an image (through the file cache) on a thread of its own and hands the bitmap to
     * the listener there (null when it could not be fetched or decoded).
     */
    public static class LoadBitmapFromUrl {
        private final String mUrl;
        private final FileCache.ListenerBitmap mListener;

        private LoadBitmapFromUrl(String url, FileCache.ListenerBitmap listener) {
            mUrl = url;
            mListener = listener;
        }

        public static LoadBitmapFromUrl with(String url, FileCache.ListenerBitmap listener) {
            return new LoadBitmapFromUrl(url, listener);
        }

        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        File file = FileCache.getInstance().getFileSynchronous(mUrl);
                        if (file != null) {
                            bitmap = decodeSampledBitmapFromFile(file.getPath(), getScreenMaxSize());
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "LoadBitmapFromUrl " + mUrl, t);
                    }
                    mListener.resourceLoaded(mUrl, bitmap, true);
                }
            }, "LoadBitmapFromUrl").start();
        }
    }

    /**
     * Fetches an image (through the file cache) on a background thread and sets it on an image
     * view. The listener hears true once the image is shown, false when it could not be fetched
     * or decoded; it is called on the main thread.
     */
    public static class PopulateImageView {
        private final ImageView mImageView;
        private final String mUrl;
        private OnFinishListener mListener;
        private Drawable mPlaceholder;

        private PopulateImageView(ImageView imageView, String url) {
            mImageView = imageView;
            mUrl = url;
        }

        public static PopulateImageView with(ImageView imageView, String url) {
            return new PopulateImageView(imageView, url);
        }

        public PopulateImageView onImagePopulatedListener(OnFinishListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The picture shown until the image is there, and kept when it cannot be fetched.
         */
        public PopulateImageView placeholder(Drawable placeholder) {
            mPlaceholder = placeholder;
            return this;
        }

        public void run() {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            if (mPlaceholder != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageDrawable(mPlaceholder);
                    }
                });
            }
            if (TextUtils.isEmpty(mUrl)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(false);
                    }
                });
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        File file = FileCache.getInstance().getFileSynchronous(mUrl);
                        if (file != null) {
                            bitmap = decodeSampledBitmapFromFile(file.getPath(), getScreenMaxSize());
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "PopulateImageView " + mUrl, t);
                    }

                    final Bitmap result = bitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null && mImageView != null) {
                                mImageView.setImageBitmap(result);
                                finish(true);
                            } else {
                                finish(false);
                            }
                        }
                    });
                }
            }, "PopulateImageView").start();
        }

        private void finish(boolean success) {
            if (mListener != null) {
                mListener.onFinish(success);
            }
        }
    }
}
