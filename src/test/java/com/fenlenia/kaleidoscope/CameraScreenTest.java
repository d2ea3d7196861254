/*
 * Robolectric tests for the camera screen. Each test opens the screen with real clicks on the main
 * and choose screens, then reads what the fragment handed to GPUImage (filter group, camera
 * set-up, saved bitmap) through the RecordingGPUImage shadow. JpegCamera returns a JPEG the test
 * builds, and the last MediaPlayer created is kept so the click sound can be checked. Permissions
 * are granted on the application shadow, and the main looper is advanced by hand to reach the
 * delayed camera request.
 */
package com.fenlenia.kaleidoscope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Instrumenting the GPUImage package lets its shadow replace the library's methods; native
 * graphics makes Bitmap compress, decode and getPixel work on real pixels, which the colour checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RecordingGPUImage.class, CameraScreenTest.JpegCamera.class},
        instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class CameraScreenTest {

    /** A camera whose pictures are the JPEG the test gives it. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static because a shadow is made for each Camera; every takePicture hands back these same
         * bytes until a test sets new ones.
         */
        static byte[] picture;
        /**
         * Counts takePicture calls across all cameras; it is static, so setUp sets it back to zero
         * for each test.
         */
        static int pictures;
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            pictures++;
            // The JPEG callback runs inside takePicture, so the app has handled the picture before
            // performClick returns; the shutter and raw callbacks are never called.
            jpeg.onPictureTaken(picture, camera);
        }
    }

    private MainActivity activity;
    private MediaPlayer click;

    @Before
    public void setUp() {
        JpegCamera.pictures = 0;
        // Keeps the most recently created MediaPlayer, which the save test then starts, seeks and
        // inspects.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> click = player);
    }

    // Builds a phone with the given number of cameras, launches the activity and clicks start and
    // then the scheme's button; the camera itself is only asked for once the looper is advanced.
    private CameraFragment openCamera(int cameras, int scheme) {
        Phone.setUp(cameras);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start).performClick();
        ((ViewGroup) activity.fragmentChoose.getView()).getChildAt(scheme - 1).performClick();
        return activity.fragmentCam;
    }

    private void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    private RecordingGPUImage gpuImage() {
        // Shadow.extract returns the recording shadow behind the fragment's GPUImage, whose fields
        // hold what the app last passed in.
        return Shadow.extract(activity.fragmentCam.mGPUImage);
    }

    private List<GPUImageFilter> filters() {
        // Only valid once a GPUImageFilterGroup has been set; with scheme 7 the filter is null
        // until plus is tapped.
        return ((GPUImageFilterGroup) gpuImage().filter).getFilters();
    }

    private float sides() {
        List<GPUImageFilter> filters = filters();
        GPUImageFilter last = filters.get(filters.size() - 1);
        assertTrue(last instanceof GPUImageKaleidoscopeFilter);
        // The kaleidoscope filter is always expected last, and its mValue is the value that plus
        // and minus step.
        return ReflectionHelpers.getField(last, "mValue");
    }

    private float[] tint() {
        // The RGB tint filter sits at index 2, after the gamma and contrast filters.
        GPUImageFilter rgb = filters().get(2);
        return new float[]{ReflectionHelpers.getField(rgb, "mRed"),
                ReflectionHelpers.getField(rgb, "mGreen"), ReflectionHelpers.getField(rgb, "mBlue")};
    }

    private void tap(int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    // Makes a JPEG of quality 95 whose upper half is topColor and lower half bottomColor; for
    // example, jpeg(1280, 1920, RED, BLUE) has red rows 0 to 959 and blue rows 960 to 1919.
    private static byte[] jpeg(int width, int height, int topColor, int bottomColor) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(bottomColor);
        Paint paint = new Paint();
        paint.setColor(topColor);
        new Canvas(picture).drawRect(0, 0, width, height / 2f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static boolean isRed(int pixel) {
        // Loose thresholds, because JPEG compression moves pure colours a little.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void schemeTintsAndPlusMinusRebuildTheFilterGroup() {
        // Scheme 3 tints (3, 5, 1) and starts at 6; each plus adds 0.5 and each minus takes 0.5
        // away, so +1 and then -2 gives 5.5. Ten more minus would reach 0.5 but stop at 1, and
        // thirty plus from 1 would reach 16 but stop at 15.
        openCamera(2, 3);
        assertEquals(4, filters().size());
        assertTrue(filters().get(0) instanceof GPUImageGammaFilter);
        assertTrue(filters().get(1) instanceof GPUImageContrastFilter);
        assertArrayEquals(new float[]{3, 5, 1}, tint(), 0);
        assertEquals(6f, sides(), 0);

        GPUImageFilter before = gpuImage().filter;
        tap(R.id.plus, 1);
        // Each tap builds and sets a new filter group rather than changing the old one, and the
        // tint is carried into the new group.
        assertNotSame(before, gpuImage().filter);
        assertEquals(6.5f, sides(), 0);
        assertArrayEquals(new float[]{3, 5, 1}, tint(), 0);

        tap(R.id.minus, 2);
        assertEquals(5.5f, sides(), 0);
        assertArrayEquals(new float[]{3, 5, 1}, tint(), 0);
        tap(R.id.minus, 10);
        assertEquals(1f, sides(), 0);
        tap(R.id.plus, 30);
        assertEquals(15f, sides(), 0);
    }

    @Test
    public void schemeZeroTintsAsOneAndOthersOutsideGiveNoTint() {
        openCamera(2, 1);
        activity.findViewById(R.id.back).performClick();
        activity.choose = 0;
        // With choose at 0 the camera screen uses scheme 1's tint, (5, 1, 5).
        activity.setFragment(2, true);
        assertArrayEquals(new float[]{5, 1, 5}, tint(), 0);

        activity.findViewById(R.id.back).performClick();
        activity.choose = 7;
        activity.setFragment(2, true);
        // A scheme outside 0 to 4 sets no filter at all until plus is tapped; the group then has
        // three filters with no RGB tint, and the value still goes from 6 to 6.5.
        assertNull(gpuImage().filter);
        tap(R.id.plus, 1);
        assertEquals(3, filters().size());
        assertFalse(filters().get(2) instanceof GPUImageRGBFilter);
        assertEquals(6.5f, sides(), 0);
    }

    @Test
    public void cameraPermissionIsAskedAfterResumeAndItsAnswerHandedOn() {
        CameraFragment cam = openCamera(2, 1);
        // The camera permission is asked for 500 ms after the screen opens: at 499 ms nothing has
        // been requested yet.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // The answer is given to the activity, which passes it on to fragmentCam. A denial shows a
        // toast and opens no camera, so GPUImage gets none.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());
        assertNull(cam.camera.mCam);
        assertNull(gpuImage().camera);

        grant(Manifest.permission.CAMERA);
        // The permission is granted on the shadow as well as in the answer, so the app's own check
        // agrees with what it is told.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
        assertNotNull(cam.camera.mCam);
        assertSame(cam.camera.mCam, gpuImage().camera);
        // The back camera is set up turned 90 degrees and not mirrored; the front camera in the
        // next test gets 270 and a mirror.
        assertEquals(90, gpuImage().degrees);
        assertFalse(gpuImage().mirror);
    }

    @Test
    public void switchButtonMovesToTheFrontCamera() {
        grant(Manifest.permission.CAMERA);
        CameraFragment cam = openCamera(2, 1);
        // With the permission already granted, the camera opens at the 500 ms step without any
        // answer.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Camera back = cam.camera.mCam;
        assertSame(back, gpuImage().camera);

        View toggle = activity.findViewById(R.id.useOtherCamera);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        assertEquals(1, cam.camera.getCurrentCamera());
        // Id 1 is the front-facing camera in Phone.setUp; the back camera is released before it is
        // opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertSame(cam.camera.mCam, gpuImage().camera);
        assertEquals(270, gpuImage().degrees);
        assertTrue(gpuImage().mirror);
    }

    @Test
    public void switchButtonIsHiddenWithOneCamera() {
        openCamera(1, 1);
        // INVISIBLE rather than GONE, so the button keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.useOtherCamera).getVisibility());
    }

    @Test
    public void saveClicksFlashesAndHandsTheStoredPictureToGPUImage() throws Exception {
        grant(Manifest.permission.CAMERA);
        openCamera(2, 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        JpegCamera.picture = jpeg(1280, 1920, Color.RED, Color.BLUE);

        // Without the write permission, save asks for it and takes nothing.
        tap(R.id.save, 1);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, JpegCamera.pictures);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The click is started and moved to 50 ms first, so after save the pending seek of 0 and
        // the playing state show that save rewinds it and plays it again.
        click.start();
        click.seekTo(50);
        ShadowLooper.idleMainLooper();
        // Time taken before saving: the digits in the stored file's name must be at least this
        // value.
        long before = System.currentTimeMillis();
        tap(R.id.save, 1);
        assertTrue(click.isPlaying());
        assertEquals(0, shadowOf(click).getPendingSeek());
        View flash = activity.findViewById(R.id.flash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertNotNull(flash.getAnimation());
        assertEquals(1, JpegCamera.pictures);

        // The camera's JPEG is written unchanged to the app's external files folder as
        // share_<digits>.jpg, and is the only file there.
        File[] stored = activity.getExternalFilesDir(null).listFiles();
        assertEquals(1, stored.length);
        String name = stored[0].getName();
        assertTrue(name, name.matches("share_\\d+\\.jpg"));
        assertTrue(Long.parseLong(name.replaceAll("\\D", "")) >= before);
        assertArrayEquals(JpegCamera.picture, Files.readAllBytes(stored[0].toPath()));

        // Sampled by the largest power of two that keeps the display size.
        Bitmap saved = gpuImage().saved;
        Point display = activity.getDisplaySize();
        // The sample size comes from the height. For example, on a 480 x 800 display, halving
        // gives 640 x 960, which still fits, but quartering gives 320 x 480, which is under 480
        // wide, so the sample is 2.
        int sample = 1920 / saved.getHeight();
        assertEquals(1280 / sample, saved.getWidth());
        assertEquals(sample, Integer.highestOneBit(sample));
        assertTrue(saved.getWidth() >= display.x && saved.getHeight() >= display.y);
        // Together with the line above: the bitmap covers the display, and halving once more would
        // fall short in at least one dimension, so no larger power of two would do.
        assertTrue(saved.getWidth() / 2 < display.x || saved.getHeight() / 2 < display.y);
        // Red near the top middle shows that a back camera shot is not turned.
        assertTrue(isRed(saved.getPixel(saved.getWidth() / 2, 10)));

        // While a save is still waiting for its listener, save takes nothing; once onPictureSaved
        // runs, the "saved" toast shows and the next save takes a picture.
        tap(R.id.save, 1);
        assertEquals(1, JpegCamera.pictures);
        gpuImage().savedListener.onPictureSaved(null);
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        tap(R.id.save, 1);
        assertEquals(2, JpegCamera.pictures);
    }

    @Test
    public void frontCameraShotIsTurnedHalfAround() {
        grant(Manifest.permission.CAMERA);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openCamera(2, 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        tap(R.id.useOtherCamera, 1);
        // A shot that can't be decoded is not saved, and the next one is taken.
        JpegCamera.picture = new byte[]{1, 2, 3};
        tap(R.id.save, 1);
        assertNull(gpuImage().saved);
        JpegCamera.picture = jpeg(320, 480, Color.RED, Color.BLUE);
        tap(R.id.save, 1);
        assertEquals(2, JpegCamera.pictures);
        Bitmap saved = gpuImage().saved;
        // Red near the bottom and not at the top: the front camera's shot is turned half around
        // before it is handed on.
        assertTrue(isRed(saved.getPixel(saved.getWidth() / 2, saved.getHeight() - 10)));
        assertFalse(isRed(saved.getPixel(saved.getWidth() / 2, 10)));
    }

    @Test
    public void pressedButtonIsTintedUntilReleasedOrCancelled() {
        openCamera(2, 1);
        HImageView plus = (HImageView) activity.findViewById(R.id.plus);
        // While the button is pressed, its drawable carries a half-transparent white SRC_ATOP
        // filter; the loop checks that both ACTION_UP and ACTION_CANCEL remove it.
        PorterDuffColorFilter pressed = new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_ATOP);
        for (int release : new int[]{MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
            long now = SystemClock.uptimeMillis();
            plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            assertEquals(pressed, plus.getDrawable().getColorFilter());
            plus.dispatchTouchEvent(MotionEvent.obtain(now, now, release, 5, 5, 0));
            assertNull(plus.getDrawable().getColorFilter());
        }
    }
}
