/*
 * Robolectric tests that drive MainActivity through its three screens with real clicks and
 * back-key events. Each test checks which fragment sits in the framework fragment manager's
 * container, the scheme stored in choose, and how many interstitials were shown, counted from log
 * lines under one tag. The @Before method sets up a two-camera phone and builds a fresh activity,
 * so each test starts on the main screen.
 */
package com.fenlenia.kaleidoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private MainActivity activity;

    @Before
    public void start() {
        // Phone.setUp must come before the activity is built: it resets
        // StartActivity.lastFragment, which is otherwise carried over from the previous test.
        Phone.setUp(2);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown() {
        // R.id.fragment is the container the screens are swapped into, so assertSame against the
        // activity's fragment fields tells which screen is visible.
        return activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * The choose layout's buttons are its direct children in order, so scheme n is child n - 1,
     * the same numbering ChooseFragment uses.
     */
    private void tapScheme(int scheme) {
        ((ViewGroup) activity.fragmentChoose.getView()).getChildAt(scheme - 1).performClick();
    }

    private int interstitialsShown() {
        // show() logs one line under this tag each time it shows, so the number of lines is the
        // number of interstitials shown.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void startsOnTheMainScreenWithAds() {
        assertSame(activity.fragmentMain, shown());
        assertTrue(activity.adV.interstitial.isLoaded());
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adv_bottom)).getText().toString());
    }

    @Test
    public void buttonsAndBackKeyMoveBetweenScreens() {
        activity.findViewById(R.id.start).performClick();
        assertSame(activity.fragmentChoose, shown());

        tapScheme(2);
        assertSame(activity.fragmentCam, shown());
        assertEquals(2, activity.choose);

        activity.findViewById(R.id.back).performClick();
        assertSame(activity.fragmentMain, shown());
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());

        activity.findViewById(R.id.start).performClick();
        // Down then up makes one full back press; the pending transactions are run so the pop done
        // in onBackPressed has landed before the check, and the activity stays open because there
        // was an entry to pop.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.getFragmentManager().executePendingTransactions();
        assertSame(activity.fragmentMain, shown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void interstitialShowsOnEverySecondScreenChange() {
        // Screen changes are counted from launch: the first (main to choose) shows none, the
        // second (to camera) shows one, the third (back to main) none, and the fourth (to choose)
        // the second one.
        activity.findViewById(R.id.start).performClick();
        assertEquals(0, interstitialsShown());
        tapScheme(1);
        assertEquals(1, interstitialsShown());
        activity.findViewById(R.id.back).performClick();
        assertEquals(1, interstitialsShown());
        activity.findViewById(R.id.start).performClick();
        assertEquals(2, interstitialsShown());

        // Opening the screen already shown counts no change, so the next change is an odd one.
        activity.setFragment(1, true);
        tapScheme(1);
        assertEquals(2, interstitialsShown());
    }
}
