package com.fenlenia.kaleidoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTextureViewTest {

    @Test
    public void shotHandsOnlyTheNextPreviewFrameAtTheViewSize() {
        Phone.setUp(1);
        CameraTextureView view = new CameraTextureView(RuntimeEnvironment.getApplication());
        final List<Bitmap> shots = new ArrayList<>();
        view.setCallback(new CameraTextureView.CameraViewCallback() {
            @Override
            public void OnShot(Bitmap b) {
                shots.add(b);
            }

            @Override
            public void OnPreview(Bitmap b) {
            }
        });
        view.layout(0, 0, 48, 80);
        view.onResume();
        view.onSurfaceTextureAvailable(null, 48, 80);
        byte[] frame = new byte[48 * 80 * 3 / 2];

        view.onPreviewFrame(frame, null);
        assertTrue(shots.isEmpty());
        view.shot();
        view.onPreviewFrame(frame, null);
        view.onPreviewFrame(frame, null);
        assertEquals(1, shots.size());
        assertEquals(48, shots.get(0).getWidth());
        assertEquals(80, shots.get(0).getHeight());
    }
}
