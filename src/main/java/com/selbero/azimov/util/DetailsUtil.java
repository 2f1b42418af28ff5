package com.selbero.azimov.util;

import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;

import java.util.List;

/**
 * Helpers for the sections of the details screens.
 */
public class DetailsUtil {

    /**
     * Colours the titles and subtitles of a section's view as the event's theme sets them
     * (details_section_title_textColor, details_section_subtitle_textColor).
     *
     * @param view      the section's view; null does nothing
     * @param titles    the title views, or null for none
     * @param subtitles the subtitle views, or null for none
     */
    public static void applyTheme(View view, List<TextView> titles, List<TextView> subtitles) {
        if (view == null) {
            return;
        }
        if (titles != null) {
            final int color = Theme.getColor(view.getContext(), R.color.details_section_title_textColor);
            for (TextView title : titles) {
                title.setTextColor(color);
            }
        }
        if (subtitles != null) {
            final int color = Theme.getColor(view.getContext(), R.color.details_section_subtitle_textColor);
            for (TextView subtitle : subtitles) {
                subtitle.setTextColor(color);
            }
        }
    }
}
