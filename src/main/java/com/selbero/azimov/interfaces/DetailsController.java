package com.selbero.azimov.interfaces;

import android.view.Menu;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;

import java.util.List;

/**
 * Builds and keeps the sections of a details screen.
 */
public interface DetailsController {

    void reloadSections();

    void onDestroy();

    DataObject getDataObject();

    void createMenu(Menu menu);

    void createSections();

    /**
     * @return the sections in display order, the header left out
     */
    List<DetailsSection> getSections();

    String getDetailsType();

    HeaderSectionImpl getHeaderSection();
}
