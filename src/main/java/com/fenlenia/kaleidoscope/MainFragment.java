/*
 * Inflates the main screen and makes its start button ask the hosting MainActivity to show screen
 * 1, the choose screen, with true as setFragment's second argument, so the back key can return
 * here.
 */
package com.fenlenia.kaleidoscope;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main screen; its button opens the choose screen.
 */
public class MainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // The cast means this fragment only works inside MainActivity; getActivity() is read at
        // click time, so the current host is used.
        v.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).setFragment(1, true);
            }
        });
        return v;
    }
}
