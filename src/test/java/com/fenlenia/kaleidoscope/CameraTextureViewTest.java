/*
 * Tests CameraTextureView on its own, outside any activity. Both cameras are given a 64 x 48
 * preview size, and the view is laid out at 48 x 80 and told its surface is ready. The GreyJpeg
 * shadow turns a frame's Y plane into a grey JPEG, so the bitmap a shot hands to OnShot can be
 * checked by brightness alone. Frames reach the view only through the camera shadow's preview
 * callback.
 */
package com.fenlenia.kaleidoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTextureViewTest.GreyJpeg.class)
public class CameraTextureViewTest {

    /** The phone's JPEG encoder for camera frames, here in grey: it reads the frame's Y plane. */
    @Implements(YuvImage.class)
    public static class GreyJpeg {
        @RealObject YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            Bitmap grey = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    // NV21 keeps luma first, one byte per pixel in rows of width bytes, so a
                    // pixel's luma is at row times width plus column; the chroma bytes after it
                    // are ignored.
                    int luma = image.getYuvData()[(rect.top + y) * image.getWidth() + rect.left + x] & 0xff;
                    grey.setPixel(x, y, Color.rgb(luma, luma, luma));
                }
            }
            return grey.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    private final List<Bitmap> shots = new ArrayList<>();
    private CameraTextureView view;

    /** A 64x48 NV21 frame, the cameras' preview size: white on its left half, black on its right. */
    private static byte[] frame() {
        // NV21 takes width x height x 3 / 2 bytes, here 4608; 128 fills the chroma bytes, and in
        // the luma plane pixel i is in column i % 64, so i = 31 gets 235 and i = 32 and i = 63 get
        // 16.
        byte[] frame = new byte[64 * 48 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < 64 * 48; i++) {
            frame[i] = (byte) (i % 64 < 32 ? 235 : 16);
        }
        return frame;
    }

    private Camera camera() {
        // Read by reflection each time, so after toggleCamera it returns the newly opened camera.
        return ReflectionHelpers.getField(view, "mCam");
    }

    @Before
    public void showTheBackCamera() {
        Phone.setUp(2);
        for (int id = 0; id < 2; id++) {
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(64, 48);
            camera.setParameters(parameters);
            camera.release();
        }
        view = new CameraTextureView(RuntimeEnvironment.getApplication());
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
        // The view is sized 48 x 80, resumed, and then told its surface is ready at that same
        // size.
        view.onResume();
        view.onSurfaceTextureAvailable(null, 48, 80);
    }

    @Test
    public void shotHandsOnlyTheNextPreviewFrameAtTheViewSize() {
        shadowOf(camera()).invokePreviewCallback(frame());
        // A frame that arrives before shot() produces nothing.
        assertTrue(shots.isEmpty());
        view.shot();
        shadowOf(camera()).invokePreviewCallback(frame());
        shadowOf(camera()).invokePreviewCallback(frame());
        // Two frames after shot() give one bitmap: only the next frame is taken, and the request
        // is then used up.
        assertEquals(1, shots.size());
        Bitmap shot = shots.get(0);
        assertEquals(48, shot.getWidth());
        // The 64 x 48 frame comes out as 48 x 80: turned a quarter and scaled to the view's size.
        assertEquals(80, shot.getHeight());
        // Turned a quarter, the frame's left half is on top.
        for (int x : new int[]{4, 24, 44}) {
            // Near the top, the white half gives red above 200; near the bottom, the black half
            // gives under 60.
            assertTrue(Color.red(shot.getPixel(x, 10)) > 200);
            assertTrue(Color.red(shot.getPixel(x, 70)) < 60);
        }
    }

    @Test
    public void toggleCameraPreviewsTheOtherCameraInTheView() {
        Camera back = camera();
        view.toggleCamera();
        // toggleCamera releases the open camera, opens id 1 and starts its preview in the same
        // view, and shot() still works on the new camera.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        view.shot();
        shadowOf(camera()).invokePreviewCallback(frame());
        assertEquals(1, shots.size());
    }
}
