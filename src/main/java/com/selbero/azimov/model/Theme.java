package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.multievent.MultiEventMode;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.SQLException;

/**
 * Theme values come from the theme table of the single-event database, limited to rows for android
 * or all. Lookups are cached per name in static maps until clearCache.
 */
public class Theme extends DataObject {

  /**
   * The table name
   */
  public static final String TABLE_NAME = "theme";

  /**
   * The log tag
   */
  private static final String TAG = "com.selbero.azimov.model.Theme";

  /**
   * The hex color marker
   */
  private static final String ZERO_X = "0x";

  /**
   * Cache for getColor
   */
  private static final Map<String, Integer> sColorMap = Collections.synchronizedMap(new HashMap<String, Integer>());

  /**
   * Cache for getDimensionFloat
   */
  private static final Map<String, Float> sDimFloatMap = Collections.synchronizedMap(new HashMap<String, Float>());

  /**
   * Cache for getDimensionInt
   */
  private static final Map<String, Integer> sDimIntMap = Collections.synchronizedMap(new HashMap<String, Integer>());

  /**
   * Cache for getThemeString
   */
  private static final Map<String, String> sThemeStringMap = Collections.synchronizedMap(new HashMap<String, String>());

  /**
   * Cache for getThemeBoolean
   */
  private static final Map<String, Boolean> sThemeBooleanMap = Collections.synchronizedMap(new HashMap<String, Boolean>());

  /**
   * Drawable map cache. Maps whether the drawable resource is actually in the
   * database or not.
   */
  private static final Map<String, Boolean> sDrawableInDbMap = Collections.synchronizedMap(new HashMap<String, Boolean>());

  public Theme() {
    super();
  }

  @Override
  public String getTableName() {
    return Theme.TABLE_NAME;
  }

  @Override
  protected void do_hydrate() {

  }

  /**
   * Constants are matched against the lowercased type column, so their names must stay lowercase.
   */
  public static enum TYPE {

    color,
    dimen,
    font_spec,
    font,
    image,
    size,
    string,
    flag;

    static TYPE fromString(String typeStr) {
      TYPE type = null;
      if (!TextUtils.isEmpty(typeStr)) {
        try {
          // Locale.US keeps lowercasing independent of the device locale, so "IMAGE" maps to image
          // even under a Turkish locale.
          type = TYPE.valueOf(typeStr.toLowerCase(Locale.US));
        } catch (Exception e) {
          Log.w(TAG, "Unknown theme type " + typeStr, e);
        }
      }

      return type;

    }

  }

  private static class ThemeObj {

    String name, value, resolution;
    TYPE type;

    public ThemeObj(String name, TYPE type, String value, String resolution) {
      this.name = name;
      this.type = type;
      this.value = value;
      this.resolution = resolution;
    }

  }

  /**
   * Download all pre-main theme files of the current single event database
   *
   * @param listener a listener to be notified when done
   */
  public static void downloadThemeFiles(final @Nullable OnFinishListener listener) {

    // make sure single DB is loaded
    if (TextUtils.isEmpty(Model.getPid())) {
      // The listener hears of these early returns too, so the Loader goes on.
      if (listener != null) {
        listener.onFinish(false);
      }
      return;
    }

    // The open database must be the one for the current pid, checked by its file path; otherwise
    // the theme rows would belong to another event.
    if (!Database.isDBOpened() || !Database.getDB().getSQLiteDatabase().getPath().contains(Model.getPid())) {
      if (listener != null) {
        listener.onFinish(false);
      }
      return;
    }

    // not in multi event mode
    if (MultiEventMode.isMultieventMode()) {
      if (listener != null) {
        listener.onFinish(false);
      }
      return;
    }

    // lookup db
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {

        // lookup remote files for this os that are required before main
        String sql = "SELECT value FROM theme WHERE (os='android' OR os='all') AND (value LIKE 'http://%' OR value LIKE 'https://%') AND requirement='pre-main'";

        Cursor cursor = null;

        // Stays false when the table is missing, the query fails or no pre-main URLs exist, so the
        // listener also gets false for an empty set.
        boolean allSuccess = false;
        if (SqliteDB.tableExistNoCache(Database.getDB(), Theme.TABLE_NAME)) {
          try {
            SqliteDB db = Database.getDB();
            cursor = db.query(sql);
          } catch (SQLException e) {
            Log.e(TAG, "Pre-main theme files query failed", e);
          }
        }

        if (cursor != null) {
          try {
            if (cursor.getCount() > 0) {
              allSuccess = true;
              while (cursor.moveToNext()) {
                String urlOrig = cursor.getString(0);
                // Runs synchronously for each URL, which is why the whole lookup sits in
                // doInBackground.
                File resultFile = FileCache.getInstance().getFileSynchronous(urlOrig);
                boolean exists = resultFile != null;
                // &= keeps the loop going after a failed file so the rest are still fetched. The
                // result is true only if every file was obtained.
                allSuccess &= exists;
              }
            }
          } finally {
            cursor.close();
          }
        }

        return allSuccess;
      }

      @Override
      protected void onPostExecute(Boolean allSuccess) {
        super.onPostExecute(allSuccess);

        if (listener != null) {
          listener.onFinish(allSuccess);
        }
      }
    }.execute();

  }

  /**
   * Get theme record from db for the requested name. Only returns theme records
   * that match the requested name for the current OS setting.
   *
   * @param name the resource name
   * @return the theme record or null
   */
  private static ThemeObj getThemeFromDb(String name) {

    // make sure single DB is loaded
    if (TextUtils.isEmpty(Model.getPid())) {
      return null;
    }

    if (!Database.isDBOpened() || !Database.getDB().getSQLiteDatabase().getPath().contains(Model.getPid())) {
      return null;
    }

    // not in multi event mode
    if (MultiEventMode.isMultieventMode()) {
      return null;
    }

    Cursor cursor = null;
    ThemeObj retObj = null;
    // quotes are doubled so the name stays a single SQL literal
    String sql = "SELECT type, value, resolution "
            + "FROM " + Theme.TABLE_NAME + " "
            + "WHERE (os='android' OR os='all') AND name='" + String.valueOf(name).replace("'", "''") + "'";
    SqliteDB db = Database.getDB();

    if (db == null || !SqliteDB.tableExists(db, Theme.TABLE_NAME)) {
      return retObj;
    }

    try {
      cursor = db.query(sql);
      // Only the first matching row is read. With no ORDER BY, SQLite decides whether an 'android'
      // or an 'all' row for the same name comes first.
      if (cursor != null && cursor.moveToFirst()) {
        String type = cursor.getString(0);
        String value = cursor.getString(1);
        String resolution = cursor.getString(2);
        // Rows with an unknown type are treated as not themed, so callers fall back as they would
        // for a missing row.
        TYPE enumType = TYPE.fromString(type);
        if (enumType != null) {
          retObj = new ThemeObj(name, enumType, value, resolution);
        } else {
          Log.w(TAG, "Unrecognised theme type " + type);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error while retrieving theme resource from DB. resourceName=" + name, e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return retObj;
  }

  /**
   * Theme selector for selector Drawables
   *
   * @param context the context
   * @param defaultRes the default drawable resource
   * @return the selector, or the default drawable if no selector is themed
   */
  public static Drawable getDrawableSelector(Context context, @DrawableRes int defaultRes) {

    // get selector first
    Drawable finalResult = getDrawableSelector(getResourceEntryName(defaultRes), false);

    if (finalResult == null) {
      // no selector found, use normal
      finalResult = Reflect.getResourceDrawable(context, defaultRes);
    }

    return finalResult;
  }

  /**
   * Order of addState matters: StateListDrawable uses the first entry whose states match. So
   * pressed wins over checked, selected, focused and disabled, and the normal entry must stay last
   * because its empty state set matches everything.
   */
  public static StateListDrawable getDrawableSelector(String resourceEntry, boolean searchLocal) {
    final StateListDrawable res = new StateListDrawable();
    boolean found = false;
    Drawable pressed = getDrawable(resourceEntry + "_pressed", searchLocal);
    if (pressed != null) {
      res.addState(new int[]{android.R.attr.state_pressed}, pressed);
      found = true;
    }

    Drawable checked = getDrawable(resourceEntry + "_checked", searchLocal);
    if (checked != null) {
      res.addState(new int[]{android.R.attr.state_checked}, checked);
      found = true;
    }

    Drawable selected = getDrawable(resourceEntry + "_selected", searchLocal);
    if (selected != null) {
      res.addState(new int[]{android.R.attr.state_selected}, selected);
      found = true;
    }

    Drawable focused = getDrawable(resourceEntry + "_focused", searchLocal);
    if (focused != null) {
      res.addState(new int[]{android.R.attr.state_focused}, focused);
      found = true;
    }

    Drawable disabled = getDrawable(resourceEntry + "_disabled", searchLocal);
    if (disabled != null) {
      // A negative attribute matches when the view is not enabled.
      res.addState(new int[]{-android.R.attr.state_enabled}, disabled);
      found = true;
    }

    Drawable normal = getDrawable(resourceEntry + "_normal", searchLocal);
    if (normal != null) {
      res.addState(new int[]{}, normal);
      found = true;
    }

    // Null when no suffixed variant exists, so callers can fall back to a plain drawable.
    return found ? res : null;
  }

  /**
   * Return the entry name for the given id
   *
   * @param resourceId the resource id
   * @return the entry name or null
   * @throws NotFoundException
   */
  public static String getResourceEntryName(int resourceId) {
    return Theme.getResourceEntryName(Controller.getContext(), resourceId);
  }

  /**
   * Return the entry name for the given id
   *
   * @param context the context
   * @param id the resource id
   * @return the entry name or null if there is no context
   * @throws NotFoundException
   */
  public static String getResourceEntryName(Context context, int id) {
    String returnValue = null;
    if (context != null) {
      returnValue = context.getResources().getResourceEntryName(id);
    }
    return returnValue;
  }

  /**
   * Return the resource type name for the given id
   *
   * @param context the context
   * @param id the resource id
   * @return the type name
   * @throws NotFoundException
   */
  public static String getResourceTypeName(Context context, int id) {
    return context.getResources().getResourceTypeName(id);
  }

  /**
   * Get a drawable resource simply mapping to the string given as an argument.
   *
   * @param name the resource name
   * @param searchLocal fall back on local resources
   * @return the Drawable or null
   */
  public static Drawable getDrawable(String name, boolean searchLocal) {

    final Context context = Controller.getContext();
    Drawable finalResult = null;

    if (TextUtils.isEmpty(name)) {
      return null;
    }

    // direct color return
    if (name.startsWith("#") || name.startsWith(ZERO_X)) {
      String colorStr = name.replace(ZERO_X, "#");
      try {
        finalResult = new ColorDrawable(Color.parseColor(colorStr));
      } catch (IllegalArgumentException e) {
        Log.e(TAG, "Illegal color", e);
        finalResult = null;
      }
      return finalResult;
    }

    // lookup the theme
    Boolean inDbObj = sDrawableInDbMap.get(name);

    // Only whether the database lookup produced a drawable is cached, never the drawable itself. A
    // row whose image file is not yet in the file cache is recorded as false and is skipped from
    // then on until clearCache.
    if (inDbObj == null || inDbObj) {

      ThemeObj obj = getThemeFromDb(name);

      if (obj != null) {

        if (obj.type == TYPE.color) {

          Integer resolved = parseColor(obj.value);
          if (resolved != null) {
            finalResult = new ColorDrawable(resolved);
          }
        } else if (obj.type == TYPE.image) {

          finalResult = getDrawable(context, obj.value);
        }
      }

      sDrawableInDbMap.put(name, finalResult != null);
    }

    // local fallback
    if (searchLocal) {

      // try to get drawable
      if (finalResult == null) {
        finalResult = Reflect.getResourceDrawable(context, name);
      }

      // try to get color
      if (finalResult == null) {

        Integer color = Reflect.getResourceColor(context, name);
        // A color of 0, fully transparent, is treated as not found.
        if (color != null && color != Color.TRANSPARENT) {
          finalResult = new ColorDrawable(color);
        }
      }

    }

    return finalResult;
  }

  /**
   * Get requested image as drawable. We need to load the image from filecache,
   * no http access will be started here.
   *
   * @param context the context
   * @param urlOrName an image url or a local drawable name
   * @return the Drawable or null
   */
  private static Drawable getDrawable(Context context, @Nullable String urlOrName) {
    Drawable finalResult = null;

    if (TextUtils.isEmpty(urlOrName)) {
      return null;
    }

    boolean hasUrl = false;

    // try to get resource by url
    if (urlOrName.startsWith("http://") || urlOrName.startsWith("https://")) {
      hasUrl = true;
      Bitmap resultBitmap = getBitmapCached(urlOrName);
      if (resultBitmap != null) {
        finalResult = ImageUtil.bitmapToDrawable(context, resultBitmap);
      }
    }

    // try to get resource by name
    if (!hasUrl) {
      finalResult = Reflect.getResourceDrawable(context, urlOrName);
    }

    return finalResult;
  }

  /**
   * Get a filecache cached bitmap for an url
   *
   * @param urlOrig the url
   * @return a loaded bitmap or null
   */
  private static Bitmap getBitmapCached(String urlOrig) {

    if (urlOrig == null) {
      return null;
    }

    File resultFile = FileCache.getInstance().getFileCached(urlOrig);

    if (resultFile != null) {

      Bitmap resultBitmap = null;
      try {
        // Decoding is sampled to the screen's maximum size. Throwable is caught so that an
        // OutOfMemoryError while decoding yields null instead of propagating.
        resultBitmap = ImageUtil.decodeSampledBitmapFromFile(resultFile.getPath(), ImageUtil.getScreenMaxSize());
      } catch (Throwable e) {
        Log.e(TAG, e.getMessage());
      }

      return resultBitmap;

    }

    return null;
  }

  /**
   * Get a string resource value from the theme db
   *
   * @param name the resource name
   * @return the string or null
   */
  public static String getThemeString(String name) {
    return getThemeString(name, true);
  }

  /**
   * Get a string resource value from the theme db
   *
   * @param name the resource name
   * @param searchLocal fall back on local resources
   * @return the string or null
   */
  public static String getThemeString(String name, boolean searchLocal) {

    String result = sThemeStringMap.get(name);
    if (result == null && !sThemeStringMap.containsKey(name)) {

      ThemeObj obj = getThemeFromDb(name);
      if (obj != null && obj.type == TYPE.string) {
        result = obj.value;
      }

      if (searchLocal && result == null) {
        result = Reflect.getResourceString(name);
      }

      // The cache is keyed by name alone, so the first call's searchLocal value fixes the cached
      // result. A miss cached with searchLocal false stays null for later calls that pass true,
      // until clearCache.
      sThemeStringMap.put(name, result);
    }

    return result;
  }

  /**
   * Get a boolean resource value from the theme db
   *
   * @param name the resource name
   * @return the boolean or the default value
   */
  public static boolean getThemeBoolean(String name, boolean defaultValue) {

    Boolean returnValue = sThemeBooleanMap.get(name);

    if (returnValue == null && !sThemeBooleanMap.containsKey(name)) {

      ThemeObj obj = getThemeFromDb(name);
      if (obj != null
              && (obj.type == TYPE.string || obj.type == TYPE.flag)
              && !TextUtils.isEmpty(obj.value)) {

        // Matching ignores case, so "YES" and "False" are accepted. Any other text falls through
        // to the local boolean resource.
        final String[] BOOL_FALSE_STRINGS = new String[]{"0", "false", "no"};
        final String[] BOOL_TRUE_STRINGS = new String[]{"1", "true", "yes"};
        for (String key : BOOL_TRUE_STRINGS) {

          if (obj.value.equalsIgnoreCase(key)) {
            returnValue = true;
            break;
          }
        }

        if (returnValue == null) {

          for (String key : BOOL_FALSE_STRINGS) {

            if (obj.value.equalsIgnoreCase(key)) {
              returnValue = false;
              break;
            }
          }
        }
      }

      if (returnValue == null) {
        returnValue = Reflect.getResourceBoolean(name, defaultValue);
      }

      // The cached value is whatever Reflect returned for this call's defaultValue. Later calls
      // get it back whatever default they pass.
      sThemeBooleanMap.put(name, returnValue);
    }

    if (returnValue == null) {
      returnValue = defaultValue;
    }

    return returnValue;
  }

  /**
   * Get a color resource value from the theme db, falling back on local
   * resources
   *
   * @param context the context
   * @param name the resource name
   * @return the color or null
   */
  @Deprecated
  public static Integer getColor(Context context, String name) {
    return getColor(context, name, true);
  }

  /**
   * Clear the cache
   */
  public static void clearCache() {

    // Cache keys are resource names only and are not tied to a database, so values from one
    // event's theme table are still served after another database is opened unless this is called.
    sColorMap.clear();
    sDimFloatMap.clear();
    sDimIntMap.clear();
    sThemeStringMap.clear();
    sThemeBooleanMap.clear();
    sDrawableInDbMap.clear();
  }

  /**
   * Get a color resource value from the theme db and optionally, fallback on
   * local resources
   *
   * @param context the context
   * @param name the resource name
   * @param searchLocal fall back on local resources
   * @return the color or null
   */
  public static Integer getColor(Context context, String name, boolean searchLocal) {

    Integer result = sColorMap.get(name);
    // A cached null means the name was already looked up and not found, which is why containsKey
    // is checked. As with strings, the first call's searchLocal decides what is cached.
    if (result == null && !sColorMap.containsKey(name)) {

      // load from db
      ThemeObj obj = getThemeFromDb(name);
      if (obj != null && obj.type == TYPE.color) {
        result = parseColor(obj.value);
      }

      // use local if necessary
      if (result == null && searchLocal) {
        result = Reflect.getResourceColor(context, name);
      }

      sColorMap.put(name, result);
    }

    return result;
  }

  @Nullable
  public static Integer parseColor(@Nullable String color) {

    if (color == null) {
      return null;
    }

    Integer resolved = null;
    // A bare hex value gets a leading '#', so "FF0000" becomes "#FF0000". A "0x" prefix is not
    // converted here, unlike in getDrawable, so "0xFF0000" fails and returns null.
    if (!color.startsWith("#")) {
      color = "#" + color;
    }

    try {
      resolved = Color.parseColor(color);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "parseColor", e);
    }

    return resolved;
  }

  /**
   * Get a color. If it is not defined in the theme db fallback on the default
   * res value.
   *
   * @param context The context
   * @param defaultRes The default resource id.
   * @return the color
   */
  public static int getColor(Context context, @ColorRes int defaultRes) {
    // Only the theme database is consulted by name; the local fallback is the resource id itself.
    Integer res = getColor(context, getResourceEntryName(defaultRes), false);
    if (res == null) {
      res = context.getResources().getColor(defaultRes);
    }
    return res;
  }

  public static float getDimensionSp(String name, @DimenRes int defaultRes) {
    Context context = Controller.getContext();
    int dimension = context.getResources().getDimensionPixelSize(defaultRes);
    // The default resource is converted from pixels to sp, while a themed value is returned as
    // stored.
    float spValue = Util.pixelsToSp(dimension);
    return getDimensionFloat(name, spValue);
  }

  /**
   * Get a dimension resource from the db
   *
   * @param name the resource name
   * @param searchLocal fall back on local resources
   * @return the float or null
   */
  @Nullable
  public static Float getDimensionFloat(String name, boolean searchLocal) {

    Float result = sDimFloatMap.get(name);
    if (result == null && !sDimFloatMap.containsKey(name)) {

      ThemeObj obj = getThemeFromDb(name);
      if (obj != null && obj.type == TYPE.dimen) {
        try {
          result = Float.valueOf(obj.value);
        } catch (NumberFormatException e) {
          Log.w(TAG, "NumberFormatException in getDimensionFloat '" + name + "'", e);
        }
      }

      if (searchLocal & result == null) {
        result = Reflect.getResourceFloat(name);
      }

      sDimFloatMap.put(name, result);
    }

    return result;
  }

  /**
   * Get a dimension resource from the db
   *
   * @param name the resource name
   * @param searchLocal fall back on local resources
   * @return the int or null
   */
  @Nullable
  public static Integer getDimensionInt(String name, boolean searchLocal) {

    Integer result = sDimIntMap.get(name);
    if (result == null && !sDimIntMap.containsKey(name)) {

      ThemeObj obj = getThemeFromDb(name);
      if (obj != null && obj.type == TYPE.dimen) {
        try {
          // Only whole numbers parse here. "12.5" is logged and treated as absent, while
          // getDimensionFloat returns 12.5 for the same row.
          result = Integer.parseInt(obj.value);
        } catch (NumberFormatException e) {
          Log.w(TAG, "NumberFormatException in getDimensionInt '" + name + "'", e);
        }
      }

      if (searchLocal & result == null) {
        result = Reflect.getResourceInt(name);
      }

      sDimIntMap.put(name, result);
    }

    return result;
  }

  /**
   * Get a dimension resource from the db or local resources, with a fallback.
   *
   * @param name the name of the resource
   * @param fallback the fallback
   * @return the float or the fallback
   */
  public static float getDimensionFloat(String name, float fallback) {
    Float ret = getDimensionFloat(name, true);
    if (ret == null) {
      ret = fallback;
    }
    return ret;
  }

  /**
   * Get a dimension resource from the db or local resources, with a fallback.
   *
   * @param name the name of the resource
   * @param fallback the fallback
   * @return the int or the fallback
   */
  public static int getDimensionInt(String name, int fallback) {
    Integer ret = getDimensionInt(name, true);
    if (ret == null) {
      ret = fallback;
    }
    return ret;
  }

  /**
   * Get a integer dimension resource from the db or local resources, falling
   * back on the given integer resource.
   *
   * @param name the name of the resource
   * @param defaultInt the default integer resource
   * @return the int or the fallback
   */
  public static int getDimensionIntRes(String name, @IntegerRes int defaultInt) {
    // defaultInt is an integer resource whose value is the fallback. The lookup key is the given
    // name, not that resource's entry name.
    int defaultValue = Controller.getContext().getResources().getInteger(defaultInt);
    return getDimensionInt(name, defaultValue);
  }

  /**
   * Get a integer dimension resource named like the given integer resource,
   * falling back on its value.
   *
   * @param defaultInt the default integer resource
   * @return the int or the fallback
   */
  public static int getDimensionIntRes(@IntegerRes int defaultInt) {
    int defaultValue = Controller.getContext().getResources().getInteger(defaultInt);
    String key = getResourceEntryName(defaultInt);
    return getDimensionInt(key, defaultValue);
  }

  /**
   * Get a color resource and apply it to a drawable.
   *
   * @param context the context
   * @param toApplyTo the resource to apply the color on
   * @param defaultColor the default color
   */
  public static void tintDrawableWithColor(Context context, Drawable toApplyTo, int defaultColor) {
    // defaultColor is a color resource id, not a color value; it is resolved through
    // getColor(Context, int) before tinting.
    ViewUtil.tintDrawableWithColor(toApplyTo, getColor(context, defaultColor));
  }

  /**
   * Get a text style from the db or the fallback integer resource
   *
   * @param context the context
   * @param name the resource name
   * @param fallback the fallback integer resource
   * @return the text style
   */
  public static int getTextStyle(Context context, String name, int fallback) {
    // fallback is an integer resource id, not a style value.
    return getDimensionIntRes(name, fallback);
  }

  /**
   * Tries each name in the order added: first prefix+name+suffix with local fallback, then the
   * bare name, then the resource id itself. The first drawable found wins.
   */
  public static class DrawableBuilder {

    private Context mContext;
    private String mResourcePrefix = "";
    private String mResourceSuffix = "";
    private ArrayList<String> mResourceNames = new ArrayList<>();
    private int mResId;
    private int mColorTint;
    private String mResourceEntryName;

    public static DrawableBuilder with(Context context) {
      return new DrawableBuilder(context);
    }

    public static DrawableBuilder with(String name) {
      DrawableBuilder builder = new DrawableBuilder(Controller.getContext());
      builder.name(name);
      return builder;
    }

    public static DrawableBuilder with(@DrawableRes int res) {
      DrawableBuilder builder = new DrawableBuilder(Controller.getContext());
      builder.res(res);
      return builder;
    }

    private DrawableBuilder(Context context) {
      mContext = context;
    }

    public DrawableBuilder res(@DrawableRes int res) {
      mResId = res;
      // A 0 id adds no name, and build then skips the id fallback.
      if (res != 0) {
        mResourceEntryName = getResourceEntryName(res);
        mResourceNames.add(mResourceEntryName);
      }
      return this;
    }

    public DrawableBuilder name(String name) {
      mResourceNames.add(name);
      return this;
    }

    public DrawableBuilder prefix(String resourcePrefix) {
      mResourcePrefix = resourcePrefix;
      return this;
    }

    public DrawableBuilder suffix(String resourceSuffix) {
      mResourceSuffix = resourceSuffix;
      return this;
    }

    public DrawableBuilder tint(@ColorInt int color) {
      mColorTint = color;
      return this;
    }

    public Drawable build() {

      if (mContext == null) {
        mContext = Controller.getContext();
      }

      Drawable d = null;

      String resourceType = null;

      if (mResId != 0) {
        resourceType = getResourceTypeName(mContext, mResId);
      }

      for (String name : mResourceNames) {

        if (mResourcePrefix == null) {
          mResourcePrefix = "";
        }

        if (mResourceSuffix == null) {
          mResourceSuffix = "";
        }

        String prefixedName = mResourcePrefix + name + mResourceSuffix;
        d = getDrawable(prefixedName, true);

        if (d == null) {
          // The bare name is searched locally only for color resources or when no resource id was
          // given. A drawable resource is loaded by id below instead.
          boolean searchLocal = TextUtils.equals(resourceType, "color");

          if (mResourceEntryName == null) {
            searchLocal = true;
          }

          d = getDrawable(name, searchLocal);
        }

        if (d != null) {
          break;
        }
      }

      if (d == null && mResId != 0) {

        if (TextUtils.equals(resourceType, "drawable")) {

          d = Reflect.getResourceDrawable(mContext, mResId);
        } else if (TextUtils.equals(resourceType, "color")) {

          Integer color = Reflect.getResourceColor(mContext, mResId);
          if (color != null) {
            d = new ColorDrawable(color);
          }
        }
      }

      // mutate keeps the tint from spreading to other drawables that share the same constant
      // state.
      if (d != null && mColorTint != 0) {
        d.mutate();
        ViewUtil.tintDrawableWithColor(d, mColorTint);
      }


      return d;
    }
  }

  public static class GetColor {

    ArrayList<String> mResourceNames = new ArrayList<>();
    String mResourcePrefix = "";
    String mResourceSuffix = "";
    Context mContext;

    int mDefaultRes;

    public static GetColor with(Context context) {
      return new GetColor(context);
    }

    private GetColor(Context context) {
      mContext = context;
    }

    @Deprecated
    public GetColor name(String name) {
      mResourceNames.add(name);
      return this;
    }

    public GetColor res(int res) {
      mDefaultRes = res;
      // res must be a valid id. Unlike DrawableBuilder and GetDimension, 0 is not skipped here,
      // and getResourceEntryName throws NotFoundException for an unknown id.
      mResourceNames.add(getResourceEntryName(res));
      return this;
    }

    public GetColor prefix(String resourcePrefix) {
      mResourcePrefix = resourcePrefix;
      return this;
    }

    public GetColor suffix(String resourceSuffix) {
      mResourceSuffix = resourceSuffix;
      return this;
    }

    @Nullable
    public Integer getColor() {

      Integer res = null;
      for (String name : mResourceNames) {
        if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
          res = Theme.getColor(mContext, mResourcePrefix + name + mResourceSuffix, true);
        }
        if (res == null) {
          // Local resources are searched for the bare name only when no default resource is set,
          // since the default is then read by id below.
          res = Theme.getColor(mContext, name, mDefaultRes == 0);
        }

        if (res != null) {
          break;
        }
      }

      // always get the final value.
      if (res == null) {
        res = Reflect.getResourceColor(mContext, mDefaultRes);
      }

      return res;
    }
  }

  public static class GetDimension {

    ArrayList<String> mResourceNames = new ArrayList<>();
    String mResourcePrefix = "";
    String mResourceSuffix = "";
    private String mResourceEntryName;
    Context mContext;

    int mRes;
    Float mDefaultFloat;

    public static GetDimension with(Context context) {
      return new GetDimension(context);
    }

    private GetDimension(Context context) {
      mContext = context;
    }

    @Deprecated
    public GetDimension name(String name) {
      mResourceNames.add(name);
      return this;
    }

    public GetDimension res(int res) {
      mRes = res;
      if (res != 0) {
        mResourceEntryName = getResourceEntryName(mContext, res);
        mResourceNames.add(mResourceEntryName);
      }
      return this;
    }

    public GetDimension prefix(String resourcePrefix) {
      mResourcePrefix = resourcePrefix;
      return this;
    }

    public GetDimension suffix(String resourceSuffix) {
      mResourceSuffix = resourceSuffix;
      return this;
    }

    public Float getDimensionFloat() {

      Float res = null;

      for (String name : mResourceNames) {
        if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
          res = Theme.getDimensionFloat(mResourcePrefix + name + mResourceSuffix, true);
        }
        if (res == null) {
          res = Theme.getDimensionFloat(name, mRes == 0);
        }

        if (res != null) {
          break;
        }
      }

      if (res == null && mDefaultFloat != null) {
        res = mDefaultFloat;
      }

      if (res == null && mRes != 0) {
        res = mContext.getResources().getDimension(mRes);
      }

      return res;
    }

    public Integer getDimensionInt() {

      Integer res = null;
      for (String name : mResourceNames) {
        if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
          res = Theme.getDimensionInt(mResourcePrefix + name + mResourceSuffix, true);
        }
        if (res == null) {
          // The bare name is read as a float and truncated, while the prefixed name above goes
          // through Integer.parseInt. A stored "12.5" fails the prefixed lookup but yields 12
          // here.
          Float dimension = Theme.getDimensionFloat(name, mRes == 0);
          if (dimension != null) {
            res = (int) dimension.floatValue();
          }
        }

        if (res != null) {
          break;
        }
      }

      if (res == null && mRes != 0) {
        // This fallback uses getInteger, so mRes must be an integer resource here, whereas
        // getDimensionFloat reads it with getDimension.
        res = mContext.getResources().getInteger(mRes);
      }

      return res;
    }

    public Float getDimensionSp() {

      Float res = null;
      for (String name : mResourceNames) {
        if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
          res = Theme.getDimensionFloat(mResourcePrefix + name + mResourceSuffix, true);
        }
        if (res == null) {
          res = Theme.getDimensionFloat(name, mRes == 0);
        }

        if (res != null) {
          break;
        }
      }

      if (res == null && mDefaultFloat != null) {
        res = mDefaultFloat;
      }

      if (res == null && mRes != 0) {
        int dimension = mContext.getResources().getDimensionPixelSize(mRes);
        // Only the resource fallback is converted from pixels to sp; themed values are returned as
        // stored.
        res = Util.pixelsToSp(dimension);
      }

      return res;
    }

    public int getDimensionPixels() {
      // Unboxing throws NullPointerException when nothing is found and no res was set. The
      // fraction is dropped, so 15.9 becomes 15.
      return getDimensionFloat().intValue();
    }
  }
}
