/*
 * Shows a live camera preview on a GPUImage GL surface, filtered by a chain of gamma, contrast, an
 * RGB tint chosen by the activity's choose value, and a kaleidoscope filter whose sides value the
 * plus and minus buttons step by 0.5 within 1 to 15. A CameraView built over the same GPUImage is
 * told to resume, shoot, toggle and pause, and hands each shot back through OnShot, which saves it
 * to pictures and restarts the preview. Permissions gate both steps: onResume asks for the camera
 * half a second after resuming, and the save button asks for storage. Each path reaches
 * resultRequest once the permission is held. The camShot flag blocks a second shot until the save
 * finishes or the fragment stops.
 */
package com.fenlenia.kaleidoscope;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;

public class CameraFragment extends Fragment implements CameraView.CameraViewCallback{

    public static String LOG_TAG;
    public CameraView camera;
    public GLSurfaceView glsv;

    private View currentView;
    private ImageView flash;
    private AlphaAnimation flashAnim;
    private MediaPlayer cameraClick;

    /**
     * Palette index copied from MainActivity in initViews. Values 0 and 1 share one tint, and a
     * value outside 0 to 4 adds no RGB filter.
     */
    private int choose=1;
    /**
     * Kaleidoscope parameter, reset to 6 for each new view and kept within 1 to 15 by the buttons;
     * for example, three minus clicks from 6 give 4.5.
     */
    private float sides=6;
    private Handler handler=new Handler();
    /**
     * Set when a shot starts and cleared by OnShot or onStop, so extra save taps while a shot is
     * pending do nothing.
     */
    boolean camShot=false;

    /**
     * Request codes passed to requestPermissions and switched on in onRequestPermissionsResult and
     * resultRequest.
     */
    public final int REQUEST_CAMERA=1;
    public final int REQUEST_WRITE=2;
    public final int REQUEST_READ=3;
    public final int REQUEST_RECORD=4;

    public GPUImage mGPUImage;
    public GPUImageFilterGroup filterGroup;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LOG_TAG=getClass().getSimpleName();
        initViews(view);
    }

    public void initViews(View view){

        this.currentView=view;
        glsv=currentView.findViewById(R.id.cameragl);
        // GLSurfaceView needs the ES 2 context version before it gets a renderer, so this must
        // come before setGLSurfaceView.
        glsv.setEGLContextClientVersion(2);

        mGPUImage = new GPUImage(getActivity());
        mGPUImage.setGLSurfaceView(glsv);

        // The camera object gets the same GPUImage instance that the filter group below is set on.
        camera=new CameraView(getActivity(), mGPUImage);
        flash=currentView.findViewById(R.id.flash);
        camera.setCallback(this);

        // With one camera or none, the switch button is hidden because there is nothing to toggle
        // to.
        if(camera.getCameraNums()>1){
        }
        else{
            currentView.findViewById(R.id.useOtherCamera).setVisibility(View.INVISIBLE);
        }

        sides=6;

        // The cast requires the fragment to be attached to a MainActivity; any other host throws
        // ClassCastException.
        choose=((MainActivity)getActivity()).choose;
        // Each case picks RGB multipliers; for example, choose 2 passes 5, 5, 1. An unknown value
        // sets no filter group here, and filterGroup stays unset until plus or minus is pressed.
        switch(choose) {
            case 0:
            case 1:
                setFilterColor(5.0f, 1.0f, 5.0f);
                break;
            case 2:
                setFilterColor(5.0f, 5.0f, 1.0f);
                break;
            case 3:
                setFilterColor(3.0f, 5.0f, 1.0f);
                break;
            case 4:
                setFilterColor(5.0f, 5.0f, 0.0f);
                break;
            default:
                break;
        }

        // Must run before clicks are wired, because resultRequest uses the click player and the
        // flash animation made here.
        setMusic();
        setViews();
        setButtonOnClick();
    }

    @Override
    public void OnShot(Bitmap b){
        // A shot that could not be decoded is not saved; the preview restarts for the next one.
        if(b==null){
            camera.resumeCamera();
            camShot=false;
            return;
        }
        // Rendering switches to on-demand while the file is written and back to continuous in the
        // save callback.
        glsv.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // The millisecond stamp in the name keeps successive shots from sharing a file name.
        mGPUImage.saveToPictures(b, getString(R.string.app_name), "share_" + System.currentTimeMillis() + ".jpg", new GPUImage.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Uri uri) {

                // For a shot that is saved, the preview restarts and the shot guard clears only
                // here. A save that never calls back keeps shots blocked until onStop.
                camera.resumeCamera();
                camShot = false;

                glsv.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                // Once the fragment has detached, getString throws; the catch stops that from
                // escaping the save callback.
                try {
                    Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_LONG).show();
                }
                catch(Exception e)
                {

                }
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();

        // The check runs half a second after resuming, and onPause and onStop drop it if the
        // fragment leaves first. If the permission is already held, the camera resumes at once;
        // otherwise the answer comes to onRequestPermissionsResult.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(requestPermission(new String[]{ Manifest.permission.CAMERA}, REQUEST_CAMERA)) {
                    resultRequest(REQUEST_CAMERA);
                }
            }
        }, 500);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Drops the pending delayed camera check so it can't run while paused.
        handler.removeCallbacksAndMessages(null);
        if(camera!=null){
            camera.onPause();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        handler.removeCallbacksAndMessages(null);
        // Clearing the guard here lets shots work again after a save that never called back.
        camShot=false;
        if(camera!=null){
            camera.onPause();
        }
    }

    /**
     * Only permission[0] is checked, but the whole array is requested. Returns true when the
     * permission is already held, and false after starting an asynchronous request whose answer
     * comes to onRequestPermissionsResult.
     */
    public boolean requestPermission(String permission[], int type){
        if (ActivityCompat.checkSelfPermission(getActivity(), permission[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), permission, type);
            return false;
        }
        else{
            return true;
        }
    }

     /**
      * Callback received when a permissions request has been completed.
      */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions, int[] grantResults) {

        // Any other code, REQUEST_WRITE included, is passed to the superclass.
        if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_READ || requestCode == REQUEST_RECORD) {
            // An empty result array, as a cancelled request gives, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                resultRequest(requestCode);
                Toast.makeText(getActivity(), R.string.permission_granted, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.permission_notgranted, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Carries out the action a held permission unlocks: the camera code resumes the preview, and
     * the write code takes one shot.
     */
    public void resultRequest(int requestCode){
        switch(requestCode){
            case REQUEST_CAMERA:
                camera.resumeCamera();
                break;
            case REQUEST_WRITE:
                if(!camShot) {
                    camShot=true;
                    // The click is paused and rewound so a quick repeat replays from its start.
                    if(cameraClick.isPlaying()){
                        cameraClick.pause();
                    }
                    cameraClick.seekTo(0);
                    cameraClick.start();

                    flash.setVisibility(View.VISIBLE);
                    // clearAnimation restarts the fade even if the previous one is still running.
                    flash.clearAnimation();
                    flash.startAnimation(flashAnim);
                    // Only requests a capture; the bitmap arrives later through OnShot.
                    camera.shot();
                }
                break;
            default:
                break;
        }
    }

    private void setViews(){
        // Fades the overlay from opaque to clear over 200 ms. fillAfter holds it at alpha 0, and
        // the end listener hides it until the next shot shows it.
        flashAnim= new AlphaAnimation(1, 0);
        flashAnim.setDuration(200);
        flashAnim.setFillAfter(true);
        flashAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flash.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setMusic(){
        // The player of an earlier view of this screen is released before the new one is made.
        if(cameraClick!=null){
            cameraClick.release();
        }
        cameraClick= MediaPlayer.create(getActivity(), R.raw.camera_click);
    }

    /**
     * Builds a new group in a fixed order: gamma 1.5, contrast 1.1, the RGB multipliers from the
     * first three arguments, then the kaleidoscope with the current sides. Callers must pass at
     * least three values.
     */
    private void setFilterColor(float... rgb){
        filterGroup = new GPUImageFilterGroup();
        filterGroup.addFilter(new GPUImageGammaFilter(1.5f));
        filterGroup.addFilter(new GPUImageContrastFilter(1.1f));
        filterGroup.addFilter(new GPUImageRGBFilter(rgb[0], rgb[1], rgb[2]));
        filterGroup.addFilter(new GPUImageKaleidoscopeFilter(sides));
        mGPUImage.setFilter(filterGroup);
    }

    private void setButtonOnClick(){
        currentView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(requestPermission(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE)) {
                    resultRequest(REQUEST_WRITE);
                }
            }
        });

        currentView.findViewById(R.id.useOtherCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera.toggleCamera();
            }
        });

        currentView.findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down by 0.5 and clamps; for example, 1.5 becomes 1, and a further click
                // stays at 1.
                sides=sides-0.5f;
                if(sides<1){
                    sides=1;
                }
                // Repeats setFilterColor's chain with the new sides, so this case table must stay
                // in step with the one in initViews.
                filterGroup = new GPUImageFilterGroup();
                filterGroup.addFilter(new GPUImageGammaFilter(1.5f));
                filterGroup.addFilter(new GPUImageContrastFilter(1.1f));
                switch(choose) {
                    case 0:
                    case 1:
                        filterGroup.addFilter(new GPUImageRGBFilter(5.0f, 1.0f, 5.0f));
                        break;
                    case 2:
                        filterGroup.addFilter(new GPUImageRGBFilter(5.0f, 5.0f, 1.0f));
                        break;
                    case 3:
                        filterGroup.addFilter(new GPUImageRGBFilter(3.0f, 5.0f, 1.0f));
                        break;
                    case 4:
                        filterGroup.addFilter(new GPUImageRGBFilter(5.0f, 5.0f, 0.0f));
                        break;
                    default:
                        break;
                }
                filterGroup.addFilter(new GPUImageKaleidoscopeFilter(sides));
                mGPUImage.setFilter(filterGroup);

            }
        });
        currentView.findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps up by 0.5 and clamps; for example, 14.5 becomes 15, and a further click
                // stays at 15.
                sides=sides+0.5f;
                if(sides>15){
                    sides=15;
                }

                // Same rebuilt chain as the minus button, using the raised sides value.
                filterGroup = new GPUImageFilterGroup();
                filterGroup.addFilter(new GPUImageGammaFilter(1.5f));
                filterGroup.addFilter(new GPUImageContrastFilter(1.1f));
                switch(choose) {
                    case 0:
                    case 1:
                        filterGroup.addFilter(new GPUImageRGBFilter(5.0f, 1.0f, 5.0f));
                        break;
                    case 2:
                        filterGroup.addFilter(new GPUImageRGBFilter(5.0f, 5.0f, 1.0f));
                        break;
                    case 3:
                        filterGroup.addFilter(new GPUImageRGBFilter(3.0f, 5.0f, 1.0f));
                        break;
                    case 4:
                        filterGroup.addFilter(new GPUImageRGBFilter(5.0f, 5.0f, 0.0f));
                        break;
                    default:
                        break;
                }
                filterGroup.addFilter(new GPUImageKaleidoscopeFilter(sides));
                mGPUImage.setFilter(filterGroup);
            }
        });
        // Asks MainActivity to switch to fragment index 0.
        currentView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).setFragment(0, false);
            }
        });
    }
}
