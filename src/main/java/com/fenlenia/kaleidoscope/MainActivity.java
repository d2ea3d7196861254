package com.fenlenia.kaleidoscope;

import android.app.FragmentManager;
import android.os.Bundle;

/**
 * The launcher activity. StartActivity builds the screens; this one shows the main screen and
 * passes on what only the activity receives.
 */
public class MainActivity extends StartActivity {
    public static MainActivity instance;
    /**
     * Tint scheme picked on the choose screen, 1 to 4. 0 until one is picked.
     */
    public int choose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(0, false);
    }

    /**
     * Called by StartActivity before the fragments exist; nothing here needs them.
     */
    public void init() {
    }

    /**
     * CameraFragment asks through ActivityCompat, so the answers come to the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragmentCam.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * setFragment fills the framework back stack, which the support activity does not pop.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
