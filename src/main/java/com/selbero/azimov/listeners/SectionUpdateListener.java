package com.selbero.azimov.listeners;

import com.selbero.azimov.interfaces.DetailsSection;

/**
 * Told when a section changed its content.
 */
public interface SectionUpdateListener {

    void onSectionUpdate(DetailsSection section);
}
