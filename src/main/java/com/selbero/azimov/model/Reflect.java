package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Log;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookups by name and by API level: resources named at run time (by the theme table, the settings
 * or the config), platform calls that changed between API levels, and classes named by a setting.
 */
public class Reflect {

    private static final String TAG = "Reflect";

    /**
     * Package of the app's resources
     */
    private static final String RESOURCE_PACKAGE = "com.selbero.azimov";

    /**
     * Resource ids by "type/name", 0 for names that have no resource. Cleared when a database is
     * opened.
     */
    public static final Map<String, Integer> sResourceIds = Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * @return true if the device runs the given API level or a later one
     */
    public static boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    @SuppressWarnings("deprecation")
    public static long getBlockSize(StatFs stat) {
        if (isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            return stat.getBlockSizeLong();
        }
        return stat.getBlockSize();
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBlocks(StatFs stat) {
        if (isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            return stat.getAvailableBlocksLong();
        }
        return stat.getAvailableBlocks();
    }

    /**
     * @param type the resource type ("drawable", "color", "string", …)
     * @param name the resource name
     * @return the id of the app resource, or 0 if there is none
     */
    public static int getResourceId(String type, String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        final String key = type + "/" + name;
        Integer id = sResourceIds.get(key);
        if (id == null) {
            id = Controller.getContext().getResources().getIdentifier(name, type, RESOURCE_PACKAGE);
            sResourceIds.put(key, id);
        }
        return id;
    }

    /**
     * @return the drawable, or null for id 0 or an unknown id
     */
    public static Drawable getResourceDrawable(Context context, int id) {
        if (id == 0) {
            return null;
        }
        try {
            return ContextCompat.getDrawable(context, id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * @return the drawable resource of that name, or null if there is none
     */
    public static Drawable getResourceDrawable(Context context, String name) {
        return getResourceDrawable(context, getResourceId("drawable", name));
    }

    /**
     * @return the color, or null for id 0 or an unknown id
     */
    public static Integer getResourceColor(Context context, int id) {
        if (id == 0) {
            return null;
        }
        try {
            return ContextCompat.getColor(context, id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * @return the color resource of that name, or null if there is none
     */
    public static Integer getResourceColor(Context context, String name) {
        return getResourceColor(context, getResourceId("color", name));
    }

    /**
     * @return the string resource of that name, or null if there is none
     */
    public static String getResourceString(String name) {
        int id = getResourceId("string", name);
        return id == 0 ? null : Controller.getContext().getString(id);
    }

    /**
     * @return the bool resource of that name, or the default if there is none
     */
    public static Boolean getResourceBoolean(String name, boolean defaultValue) {
        int id = getResourceId("bool", name);
        return id == 0 ? defaultValue : Controller.getContext().getResources().getBoolean(id);
    }

    /**
     * @return the number of the dimen resource of that name, in its own unit (14sp gives 14), or
     * null if there is none
     */
    public static Float getResourceFloat(String name) {
        int id = getResourceId("dimen", name);
        if (id == 0) {
            return null;
        }
        TypedValue value = new TypedValue();
        Controller.getContext().getResources().getValue(id, value, true);
        if (value.type == TypedValue.TYPE_DIMENSION) {
            return TypedValue.complexToFloat(value.data);
        }
        return value.getFloat();
    }

    /**
     * @return the integer resource of that name, or null if there is none
     */
    public static Integer getResourceInt(String name) {
        int id = getResourceId("integer", name);
        return id == 0 ? null : Controller.getContext().getResources().getInteger(id);
    }

    /**
     * Sets the background of the view (null removes it).
     */
    public static void setViewBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Builds an object of a class named by a setting; nothing is built when the setting is empty.
     */
    public static class BuildClass {

        private final String mClassName;

        private Object[] mParameters = new Object[0];

        private Class<?> mDefaultClass;

        private Class<?>[] mParameterTypes;

        private BuildClass(String className) {
            mClassName = className;
        }

        /**
         * @param settingKey the Settings key that holds the fully qualified class name
         */
        public static BuildClass withClassNameSetting(String settingKey) {
            return new BuildClass(Settings.getString(settingKey, null));
        }

        /**
         * The class used when the setting names none
         */
        public BuildClass setDefaultClass(Class<?> defaultClass) {
            mDefaultClass = defaultClass;
            return this;
        }

        /**
         * The exact parameter types of the method that runMethod calls
         */
        public BuildClass setParameterTypes(Class<?>... parameterTypes) {
            mParameterTypes = parameterTypes;
            return this;
        }

        /**
         * The constructor or method arguments
         */
        public BuildClass setParameters(Object... parameters) {
            mParameters = parameters;
            return this;
        }

        /**
         * Runs the public constructor of the named class that takes the parameters.
         *
         * @return the new object, or null when no class is named or it cannot be built
         */
        public Object runConstructor() {
            if (TextUtils.isEmpty(mClassName)) {
                return null;
            }
            try {
                Class<?> cls = Class.forName(mClassName);
                for (Constructor<?> constructor : cls.getConstructors()) {
                    if (accepts(constructor.getParameterTypes())) {
                        return constructor.newInstance(mParameters);
                    }
                }
                Log.e(TAG, "No constructor of " + mClassName + " takes the parameters");
            } catch (Exception e) {
                Log.e(TAG, "Could not build " + mClassName, e);
            }
            return null;
        }

        /**
         * Runs the public static method of that name, with the parameter types set, on the named
         * class (or the default class).
         *
         * @return what the method returns, or null when there is no class or the call fails
         */
        public Object runMethod(String methodName) {
            try {
                Class<?> cls = TextUtils.isEmpty(mClassName) ? mDefaultClass : Class.forName(mClassName);
                if (cls == null) {
                    return null;
                }
                return cls.getMethod(methodName, mParameterTypes).invoke(null, mParameters);
            } catch (Exception e) {
                Log.e(TAG, "Could not run " + methodName + " of " + mClassName, e);
            }
            return null;
        }

        /**
         * Whether a constructor with these parameter types takes the parameters (null fits any
         * object type).
         */
        private boolean accepts(Class<?>[] types) {
            if (types.length != mParameters.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                Object parameter = mParameters[i];
                if (parameter == null ? types[i].isPrimitive() : !types[i].isInstance(parameter)) {
                    return false;
                }
            }
            return true;
        }
    }
}
