/*
 * Full-screen activity that hosts three fragments in R.id.fragment and switches between them by
 * index, showing an interstitial on every second change of screen. onCreate sets the window flags
 * and layout before init, which builds the ad helper, the SFun helper and the fragment instances
 * that setFragment reuses. getDisplaySize returns the screen size read once at start-up.
 */
package com.fenlenia.kaleidoscope;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public class StartActivity extends AppCompatActivity {
    private static String LOG_TAG = "";
    public boolean DEBUG_MODE = false;
    public MainFragment fragmentMain;
    public ChooseFragment fragmentChoose;
    public CameraFragment fragmentCam;
    public GAdv adV;
    public SFun sFun;
    /**
     * Static, so the last index outlives this instance for as long as the process lives.
     */
    public static int lastFragment = 0;

    private int countScreenChanges = 0;
    private Point displaySize;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs after setContentView because GAdv looks up the banner view in this layout.
        init();
    }

    private void init() {
        LOG_TAG = getString(R.string.log_tag) + getClass().getSimpleName();
        setSizes();
        MainActivity.instance = (MainActivity)this;
        MainActivity.instance.init();
        adV = new GAdv(this);
        sFun = new SFun(this);

        fragmentMain = new MainFragment();
        fragmentChoose = new ChooseFragment();
        fragmentCam= new CameraFragment();
    }

    private void setSizes() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Pixel size of the default display, measured once and not updated later.
        displaySize = new Point(displaymetrics.widthPixels, displaymetrics.heightPixels);
    }

    /**
     * Shows the interstitial on every second call: the second, fourth and so on, when
     * countScreenChanges is odd.
     */
    public void showAd() {
        if (countScreenChanges % 2 != 0) {
            adV.showAD(0);
        }
        countScreenChanges++;
    }

    /**
     * i selects the fragment: 0 main, 1 choose, 2 camera; other values replace nothing. showAd
     * runs only when i differs from the previous index, e.g. going 0 to 1 then 1 to 2 calls it
     * twice, and only the second call shows the interstitial.
     */
    public void setFragment(int i,boolean addToBackStack) {
        if (lastFragment != i) {
            showAd();
        }
        lastFragment = i;
        try {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            switch (i) {
                case 0:
                    fragmentTransaction.replace(R.id.fragment, fragmentMain);
                    // Going to the main screen pops each back-stack entry so the main fragment
                    // becomes the root.
                    for (int j = 0; j < fragmentManager.getBackStackEntryCount(); ++j) {
                        int id = fragmentManager.getBackStackEntryAt(j).getId();
                        fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    break;

                case 1:
                    fragmentTransaction.replace(R.id.fragment, fragmentChoose);
                    break;

                case 2:
                    fragmentTransaction.replace(R.id.fragment, fragmentCam);
                    break;

           }
            // Without addToBackStack the top back-stack entry is popped first, so the new screen
            // replaces it instead of stacking on it.
            if(!addToBackStack){
                fragmentManager.popBackStack();
            }
            else {
                fragmentTransaction.addToBackStack(null);
             }

            fragmentTransaction.commit();
            // Runs the transaction at once instead of on a later main-loop pass; errors anywhere
            // in the switch are swallowed.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {

        }
    }

    public Point getDisplaySize() {
        return displaySize;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
