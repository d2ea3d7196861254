/*
 * Runs an android.hardware.Camera preview inside a TextureView and turns one requested preview
 * frame into a Bitmap. open or onResume obtains the camera. onSurfaceTextureAvailable then sets
 * flash mode, display orientation and a layout size matching the preview aspect, and starts the
 * preview with this view as the frame callback. shot sets a flag that the next onPreviewFrame
 * consumes: the NV21 frame is encoded to JPEG, decoded, rotated 90 degrees (mirrored for camera
 * 1), scaled to the view and passed to OnShot. toggleCamera and onPause release the camera, and
 * toggleCamera reopens the other id on the existing surface.
 */
package com.fenlenia.kaleidoscope;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    private static String LOG_TAG="";

    private Camera mCam;
    /**
     * Only 0 and 1 are used: toggleCamera flips between them, and id 1 gets a mirrored shot.
     */
    private int currentCameraId=0;
    private SurfaceHolder mCamSH;
    private BitmapFactory.Options options = new BitmapFactory.Options();
    private Context context;
    /**
     * Layout size set in onSurfaceTextureAvailable. onPreviewFrame compares it with the view size
     * before scaling a shot.
     */
    private int w,h;
    /**
     * Set by shot and cleared by the next preview frame, so one request yields at most one OnShot
     * call.
     */
    private boolean screenshot=false;
    /**
     * Read only during surface setup, so a change takes effect at the next setup, such as after
     * toggleCamera.
     */
    private boolean isEnabledFlash=false;
    public Bitmap cam_bmp=null;

    private CameraViewCallback callback=null;

    /**
     * Receiver of captured frames, registered through setCallback.
     */
    public interface CameraViewCallback{
        public void OnShot(Bitmap b);
        public void OnPreview(Bitmap b);
    }

    public CameraTextureView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CameraTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context=context;
        LOG_TAG=context.getString(R.string.log_tag)+getClass().getSimpleName();
        setSurfaceTextureListener(this);
    }

    public int getCameraNums(){
        return Camera.getNumberOfCameras();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // Without an open camera nothing is set up; open and toggleCamera call this again once a
        // camera exists.
        if (null != mCam){
            mCam.setPreviewCallback(this);
            Camera.Size previewSize = mCam.getParameters().getPreviewSize();
            // Preview aspect as width over height; for example, a 1920x1080 preview gives about
            // 1.78.
            float previewRatio = (float) previewSize.width / previewSize.height;

            Camera.Parameters myParameters = mCam.getParameters();

            // 카메라 플래쉬 기능 on/off
            if(checkFlash()) {
                if(isEnabledFlash){
                    myParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
                else {
                    myParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
            }

            Log.d("Camera", String.valueOf(myParameters.getSupportedPreviewFormats()));

            mCam.setParameters(myParameters);

            int surfaceViewWidth = getWidth();

            // In portrait the display is turned 90 degrees and the height is width times the
            // ratio, so a 1080 px wide view with that preview gets h near 1920, truncated. In
            // landscape the height is width divided by the ratio instead.
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
            {
                mCam.setDisplayOrientation(90);
                w = surfaceViewWidth;
                h = (int) (surfaceViewWidth * previewRatio);
            } else {
                mCam.setDisplayOrientation(0);
                w = surfaceViewWidth;
                h = (int) (surfaceViewWidth / previewRatio);
            }

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.topMargin = 0;
            // A negative bottom margin of h minus the current height lets the view run past its
            // parent's bottom edge rather than being squeezed; for example, h 1920 in a 1600 px
            // tall view gives -320.
            params.bottomMargin = -(h - this.getHeight());
            this.setLayoutParams(params);

            try {
                mCam.setPreviewTexture(surface);
            } catch (IOException e) {
            }

            // The preview starts only after the texture is attached, so frames have a destination.
            mCam.startPreview();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private void updateTextureMatrix(
            TextureView textureView, int viewWidth, int viewHeight, int previewWidth, int previewHeight) {

        float scaleX = 1;
        float scaleY = 1;

        boolean isPortrait = false;
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
            isPortrait = true;
        } else if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
            isPortrait = false;
        }

        if (!isPortrait) {
            int tmp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = tmp;
        }

        float viewRatio = (float) viewWidth / viewHeight;
        float previewRatio = (float) previewWidth / previewHeight;

        if (viewRatio > previewRatio) {
            scaleX = (float) viewHeight / previewHeight;
        } else {
            scaleY = (float) viewWidth / previewWidth;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        textureView.setTransform(matrix);

        float scaledTextureWidth = viewWidth * scaleX;
        float scaledTextureHeight = viewHeight * scaleY;
        float translateX = (viewWidth - scaledTextureWidth) / 2.0f;
        float translateY = (viewHeight - scaledTextureHeight) / 2.0f;

        textureView.setTranslationX(translateX);
        textureView.setTranslationY(translateY);
    }

    /**
     * Device feature check; when it is false, the flash mode is left as the camera had it.
     */
    public boolean checkFlash(){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void enableFlash(boolean value){
        isEnabledFlash=value;
    }

    public void setCallback(CameraViewCallback callback) {
        this.callback = callback;
    }

    public void shot(){
        screenshot=true;
    }

    public void toggleCamera(){
        if(null!=mCam){
            // The frame callback is cleared before release so no frame is delivered for a released
            // camera.
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam=null;
        }

        if(currentCameraId==0){
            currentCameraId=1;
        }
        else{
            currentCameraId=0;
        }

        // If the open fails, mCam stays null and the setup call below does nothing.
        try {
            mCam=Camera.open(currentCameraId);
        }
        catch(Exception e){

        }

        // The surface is already available and won't call back again, so the new camera is set up
        // on it here.
        onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(screenshot) {
            screenshot=false;
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            // Decodes the frame as NV21, the preview's default format, and compresses it to
            // quality-100 JPEG so BitmapFactory can decode it.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            Rect rect = new Rect(0, 0, previewSize.width, previewSize.height);
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
            yuvimage.compressToJpeg(rect, 100, outstr);
            // RGB_565 uses two bytes per pixel, half of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Both cameras rotate by 90; camera 1 is also mirrored horizontally first.
            if(currentCameraId==0){
                cam_bmp=RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, false);
            }
            else {
                cam_bmp=RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, true);
            }
            // The bitmap is stretched to the view's current size, ignoring aspect, whenever that
            // size exceeds the layout size or both sides are nonzero.
            if (getWidth() > w || getHeight() > h) {
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, getWidth(), getHeight(), false);
            }
            else if(getWidth()>0&&getHeight()>0){
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, getWidth(), getHeight(), false);
            }

            // OnShot is called only when a receiver is set.
            if(callback!=null && cam_bmp!=null){
                callback.OnShot(cam_bmp);
            }
        }
    }

    /**
     * preScale mirrors in source coordinates before postRotate turns the result, and the last
     * argument enables filtering. For example, a 640x480 source rotated 90 comes back 480x640.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip)
    {
        Matrix matrix = new Matrix();

        if(flip)
            matrix.preScale(-1,1);

        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The frame callback is cleared before release, and mCam is nulled so later calls see no
     * camera.
     */
    public void onPause(){
        if(null!=mCam){
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam=null;
        }
    }

    /**
     * Only opens the camera; the preview starts when onSurfaceTextureAvailable runs. A failed open
     * is swallowed, leaving mCam unchanged.
     */
    public void onResume(){

        try{
            mCam=Camera.open(currentCameraId);
        }
        catch(Exception e){

        }
    }

    /**
     * Unlike onResume, a failed open throws here, and surface setup follows at once.
     */
    public void open(){
        mCam=Camera.open(currentCameraId);
        onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
    }

    /**
     * Selects id 1 for the next open when a second camera exists; the camera already open stays as
     * it is.
     */
    public void setFrontCamera(){
        if(Camera.getNumberOfCameras()>1){
            currentCameraId=1;
        }
    }
}
