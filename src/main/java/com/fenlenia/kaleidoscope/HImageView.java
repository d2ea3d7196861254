/*
 * An ImageView that listens to its own touches and tints its drawable while pressed: on
 * ACTION_DOWN it lays a half-alpha white over the image, and on ACTION_UP or ACTION_CANCEL it
 * clears that tint.
 */
package com.fenlenia.kaleidoscope;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class HImageView extends ImageView implements View.OnTouchListener {

    public HImageView(Context context) {
        super(context);
        init(null, 0);
    }

    public HImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                HImageView view = (HImageView) v;
                // SRC_ATOP paints the tint only where the drawable has pixels, so transparent
                // areas stay clear; a drawable must be set.
                view.getDrawable().setColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                HImageView view = (HImageView) v;
                view.getDrawable().clearColorFilter();
                v.invalidate();
                break;
            }
        }
        // Returning false leaves the event unconsumed, so click handling on the view still runs.
        return false;
    }
}
