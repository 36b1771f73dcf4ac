/*
 * Keeps its own Matrix for the image: fit sets it to show the whole drawable centred in the view
 * and resets scale to 1, and each pinch step multiplies it by a clamped factor around the fingers'
 * focus. fit runs whenever the drawable or the view size changes, so any zoom is dropped then.
 * Every touch goes to the scale detector.
 */
package com.vellevo.ggmobile.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that shows its whole image fitted and centred, which the user zooms with two fingers,
 * between 1x and 4x of that fitted size, around the fingers.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix imageMatrix = new Matrix();
    /**
     * Zoom relative to the fitted size, kept between 1 and MAX_SCALE.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so the product stays within 1 to 4: at scale 3 a factor of 1.5
                // becomes min(1.5, 4/3), so scale ends at 4; at scale 1 a factor of 0.8 becomes
                // max(1, 0.8) = 1, so the image never shrinks below fitted.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // postScale applies after the fit already in the matrix, about the focus point in
                // view coordinates, so the point under the fingers stays put.
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image is refitted at once and its zoom starts again at 1.
        fit();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fit();
    }

    private void fit() {
        // Also called from the super constructor, before the fields are set, with no size yet.
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        imageMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true claims every gesture, so the detector keeps receiving the moves that
        // follow the first touch.
        return true;
    }
}
