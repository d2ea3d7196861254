/*
 * Wraps the android.hardware.Camera API for a GPUImage preview. It opens and releases the device
 * by id, switches between ids 0 and 1, sets torch mode and takes pictures. Each reopen
 * (toggleCamera, resumeCamera) releases the old handle first, then opens, starts preview and calls
 * setUpCamera, which hands the camera to MainActivity's camera fragment with a rotation and mirror
 * flag for the current orientation. mCam and currentCameraId are the shared state; onPause
 * releases the device and leaves mCam null, so every camera call checks it first. shot sends a
 * decoded Bitmap to the callback set through setCallback and keeps it in cam_bmp.
 */
package com.fenlenia.kaleidoscope;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class CameraView {

    private static String LOG_TAG = "";

    public Camera mCam;
    private Context context;
    /**
     * Camera id used by every open; only 0 and 1 are ever assigned here.
     */
    private int currentCameraId = 0;
    /**
     * Kept even with no camera open, but only enableFlash applies it; reopening a camera does not
     * reapply it.
     */
    private boolean isEnabledFlash = false;
    private GPUImage gpuImage;

    public CameraView(Context context, GPUImage gpuImage) {
        init(context);
        this.gpuImage = gpuImage;
    }

    private void init(Context contextTmp) {
        this.context = contextTmp;
        LOG_TAG = context.getString(R.string.log_tag) + getClass().getSimpleName();
    }

    public int getCameraNums() {
        return Camera.getNumberOfCameras();
    }

    public boolean checkFlash() {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void enableFlash(boolean enable) {
        isEnabledFlash = enable;

        // Torch is set only on camera id 0, with an open camera, on a device reporting a flash;
        // otherwise only the flag changes.
        if (mCam != null && checkFlash() && currentCameraId == 0) {

            Parameters params = mCam.getParameters();

            if (isEnabledFlash) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            mCam.setParameters(params);
        }
    }

    public int getCurrentCamera() {
        return currentCameraId;
    }

    public boolean isFlashEnabled() {
        return isEnabledFlash;
    }

    private CameraViewCallback callback = null;

    public interface CameraViewCallback {
        void OnShot(Bitmap bitmap);
    }

    public void setCallback(CameraViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Alternates between ids 0 and 1 without checking getNumberOfCameras. If Camera.open throws,
     * the exception is dropped and mCam stays null, so preview and setUpCamera are skipped.
     */
    public void toggleCamera() {
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
        if (currentCameraId == 0) {
            currentCameraId = 1;
        } else {
            currentCameraId = 0;
        }
        try {
            mCam = Camera.open(currentCameraId);
        } catch (Exception e) {

        }
        if (mCam != null) {
            try {
                mCam.startPreview();
            } catch (Exception e) {
            }
            setUpCamera();
        }
    }


    public void onPause() {
        if (mCam != null) {
            mCam.stopPreview();
            mCam.setPreviewCallback(null);
            mCam.release();
            mCam = null;
        }
    }

    public void onResume() {
    }

    /**
     * Reopens at currentCameraId, so calling setFrontCamera first makes this open id 1. Failures
     * in open, preview or setUpCamera are swallowed, leaving no preview running.
     */
    public void resumeCamera() {
        if (mCam != null) {
            mCam.stopPreview();
            mCam.setPreviewCallback(null);
            mCam.release();
            mCam = null;
        }
        try {
            mCam = Camera.open(currentCameraId);
        } catch (Exception e) {
        }

        if (mCam != null) {
            try {
                mCam.setPreviewCallback(null);
                mCam.startPreview();
                setUpCamera();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Traced values: portrait with id 0 gives 90, no mirror; portrait with id 1 gives 270,
     * mirrored; landscape gives 0 for id 0 and 180, mirrored, for id 1.
     */
    public void setUpCamera() {
        boolean needMirror = false;
        int rotation = 90;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (currentCameraId == 1) {
                needMirror = true;
                rotation = 270;
            }
        } else {

            if (currentCameraId == 1) {
                needMirror = true;
                rotation = 180;
            } else {
                rotation = 0;
            }

        }
        try {
            // Reaches the GPUImage through the context cast to MainActivity, so the context must
            // be that activity; any error here is swallowed.
            if (((MainActivity) context).fragmentCam.mGPUImage != null && mCam != null) {
                ((MainActivity) context).fragmentCam.mGPUImage.setUpCamera(mCam, rotation, needMirror, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only changes the id, which takes effect at the next open; with a single camera the id is
     * left as it was.
     */
    public void setFrontCamera() {
        if (Camera.getNumberOfCameras() > 1) {
            currentCameraId = 1;

        }
    }

    /**
     * Does nothing without an open camera; the callback runs later, once the JPEG data is ready.
     */
    public void shot() {
        if (mCam != null) {
            mCam.takePicture(null, null, new PictureCallback() {

                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Names each shot by its millisecond timestamp, e.g. share_1234.jpg, in the
                    // app's external files directory.
                    String fileName = "share_" + System.currentTimeMillis() + ".jpg";
                    File imageFile = new File(context.getExternalFilesDir(null), fileName);
                    FileOutputStream fout = null;
                    try {
                        fout = new FileOutputStream(imageFile);
                        fout.write(data);
                        fout.flush();
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A picture that was not written whole is dropped, so none of it is decoded.
                        imageFile.delete();
                    } finally {
                        if (fout != null) {
                            try {
                                fout.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    // Decodes the saved file downsampled against MainActivity's display width and
                    // height.
                    cam_bmp = ((MainActivity) context).sFun.decodeSampledBitmapFromUri(
                            imageFile.getAbsolutePath(),
                            ((MainActivity) context).getDisplaySize().x,
                            ((MainActivity) context).getDisplaySize().y);
                    if (cam_bmp != null) {
                        // A copy with no matrix, so size and pixels stay the same.
                        cam_bmp = Bitmap.createBitmap(cam_bmp, 0, 0,
                                cam_bmp.getWidth(), cam_bmp.getHeight(),
                                null, true);
                    }

                    // Pictures from camera id 1 are turned 180 degrees; id 0 is delivered as
                    // decoded.
                    if (currentCameraId == 1 && cam_bmp != null) {
                        cam_bmp = RotateBitmap(cam_bmp, 180, false);
                    }

                    // cam_bmp is null here if decoding failed and is passed on as is.
                    callback.OnShot(cam_bmp);
                }
            });
        }
    }

    /**
     * Mirroring is applied first (preScale) and rotation after (postRotate); createBitmap sizes
     * the result to the rotated bounds, e.g. 90 degrees on 400x300 gives 300x400.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean isMirror) {
        Matrix matrix = new Matrix();

        if (isMirror) {
            matrix.preScale(-1, 1);
        }

        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
    }

    /**
     * Latest picture from shot, replaced on each shot.
     */
    public Bitmap cam_bmp = null;

}
