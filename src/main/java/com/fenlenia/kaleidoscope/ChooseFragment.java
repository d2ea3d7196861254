package com.fenlenia.kaleidoscope;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Picks the tint scheme that CameraFragment applies, then opens the camera screen.
 */
public class ChooseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_choose, container, false);
        // The n-th button picks scheme n, numbered as in CameraFragment.
        for (int i = 0; i < v.getChildCount(); i++) {
            final int scheme = i + 1;
            v.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.choose = scheme;
                    activity.setFragment(2, true);
                }
            });
        }
        return v;
    }
}
