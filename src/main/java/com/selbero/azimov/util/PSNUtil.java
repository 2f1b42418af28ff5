package com.selbero.azimov.util;

import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.model.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the private social network: hashtags in a text, and the message at which the stream
 * of a tag triggers loading more.
 */
public class PSNUtil {

    private static final Pattern HASH_TAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    private static final String TRIGGER_MESSAGE_KEY = "psn_trigger_message";

    /**
     * @return true when the character cannot be part of a hashtag (letters, digits and '_' can)
     */
    public static boolean isNotAValidHashTagChar(char c) {
        return !(Character.isLetterOrDigit(c) || c == '_');
    }

    /**
     * @return the tags of the text, without their '#', each once, in the order they appear
     */
    public static List<String> getHashTagsFromString(String text) {
        List<String> tags = new ArrayList<>();
        Matcher matcher = HASH_TAG.matcher(text);
        while (matcher.find()) {
            if (!tags.contains(matcher.group(1))) {
                tags.add(matcher.group(1));
            }
        }
        return tags;
    }

    /**
     * @param tag the tag filter of the stream, or null for the whole stream
     * @return the Prefs key of the last visible message before the trigger message
     */
    public static String getLastMessageKey(String tag) {
        return Constants.LAST_SOCIAL_MESSAGE_ID + "_" + (tag != null ? tag : "");
    }

    /**
     * @return true when the message is the trigger message of the stream (the oldest one the last
     * sync brought, where loading more starts)
     */
    public static boolean isTriggerMessage(String tag, String uuid) {
        return uuid != null && uuid.equals(Prefs.getInstance().get(getTriggerMessageKey(tag), null));
    }

    public static void setTriggerMessage(String tag, String uuid) {
        Prefs.getInstance().put(getTriggerMessageKey(tag), uuid);
    }

    private static String getTriggerMessageKey(String tag) {
        return TRIGGER_MESSAGE_KEY + "_" + (tag != null ? tag : "");
    }
}
