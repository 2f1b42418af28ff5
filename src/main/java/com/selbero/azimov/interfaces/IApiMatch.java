package com.selbero.azimov.interfaces;

import android.text.TextUtils;

/**
 * A match as the matches API gives it.
 */
public interface IApiMatch {

    /**
     * The kind of item matched, by the details display type of its details screen.
     */
    enum Type {
        /** An attendee */
        A("attendee"),
        /** An event */
        E("event"),
        /** A place holder that goes with any kind */
        EMPTY("empty"),
        /** Not a kind the app knows */
        INVALID(null);

        private final String mDetailsDisplayType;

        Type(String detailsDisplayType) {
            mDetailsDisplayType = detailsDisplayType;
        }

        /**
         * @param type a details display type ("attendee", "event", "empty") or a constant's name
         *             ("A", "E"), in any case
         * @return the type, INVALID when the string names none
         */
        public static Type fromString(String type) {
            if (!TextUtils.isEmpty(type)) {
                for (Type t : values()) {
                    if (t != INVALID && (t.name().equalsIgnoreCase(type)
                            || t.mDetailsDisplayType.equalsIgnoreCase(type))) {
                        return t;
                    }
                }
            }
            return INVALID;
        }

        /**
         * @return the details display type this type stands for, null for INVALID
         */
        public String getDetailsDisplayType() {
            return mDetailsDisplayType;
        }
    }

    Type getType();
}
