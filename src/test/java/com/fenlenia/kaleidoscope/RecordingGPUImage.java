/*
 * Shadow for GPUImage that replaces three calls with plain field stores. Tests reach it through
 * Shadow.extract and read the last filter, camera set-up, and saved bitmap with its listener.
 */
package com.fenlenia.kaleidoscope;

import android.graphics.Bitmap;
import android.hardware.Camera;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps what the app hands to GPUImage, whose GL thread never draws here.
 */
@Implements(GPUImage.class)
public class RecordingGPUImage {
    GPUImageFilter filter;
    Camera camera;
    int degrees;
    boolean mirror;
    Bitmap saved;
    GPUImage.OnPictureSavedListener savedListener;

    @Implementation
    protected void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    @Implementation
    protected void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.camera = camera;
        this.degrees = degrees;
        // Only the horizontal flip is kept; the vertical flag is dropped.
        this.mirror = flipHorizontal;
    }

    @Implementation
    protected void saveToPictures(Bitmap bitmap, String folderName, String fileName,
                                  GPUImage.OnPictureSavedListener listener) {
        saved = bitmap;
        // The listener is stored and never called here, so a test calls onPictureSaved itself to
        // finish a save.
        savedListener = listener;
    }
}
