package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.fragments.IntroPager_F;
import com.selbero.azimov.model.Intro;

/**
 * Shows the start-up intro pages for the Loader in an IntroPager_F. After the last page the pager
 * ends it with Loader.RESULT_CODE_INTRO_DONE. Back skips the rest of the pages, unless the page
 * shown is mandatory: then it closes the app (Loader.RESULT_CODE_INTRO_EXIT_APP).
 */
public class LoaderIntro_Activity extends AzimovBase_Activity {

    private static final String TAG_PAGER = "intro_pager";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, IntroPager_F.newInstance(Intro.IntroPage.STARTUP), TAG_PAGER)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        IntroPager_F pager = (IntroPager_F) getSupportFragmentManager().findFragmentByTag(TAG_PAGER);
        if (pager != null && pager.isIntroMandatory()) {
            setResult(Loader.RESULT_CODE_INTRO_EXIT_APP);
        } else {
            setResult(Loader.RESULT_CODE_INTRO_DONE);
        }
        finish();
    }
}
