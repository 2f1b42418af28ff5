package com.selbero.azimov;

import android.os.Bundle;

/**
 * Shows the start-up intro pages for the Loader. The pages (IntroPager_F) are joined with the
 * Loader's optional steps; until then the intro ends at once with Loader.RESULT_CODE_INTRO_DONE.
 */
public class LoaderIntro_Activity extends AzimovBase_Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Loader.RESULT_CODE_INTRO_DONE);
        finish();
    }
}
