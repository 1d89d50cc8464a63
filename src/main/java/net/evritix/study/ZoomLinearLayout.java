/*
 * Pinch zoom and one-finger drag for a LinearLayout's children, once attach has made the scale
 * detector; until then touches go to the plain LinearLayout. Scale and offsets are kept here and
 * written to every child by applyTransform, so all children zoom and move together, and reset
 * returns them to scale 1 at the origin.
 */
package net.evritix.study;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose content, once attached, zooms with a pinch and moves with a drag.
 */
public class ZoomLinearLayout extends LinearLayout {
    private ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;

    public ZoomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach(Context context) {
        // A second attach keeps the first detector and the current state.
        if (scaleDetector != null) {
            return;
        }
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom never goes below 1: a factor of 0.5 at scale 1.5 gives 1, not 0.75.
                scale = Math.max(1f, scale * detector.getScaleFactor());
                applyTransform();
                return true;
            }
        });
    }

    /**
     * Scale 1 and no offset.
     */
    public void reset() {
        scale = 1f;
        offsetX = 0;
        offsetY = 0;
        applyTransform();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves during a pinch or with two fingers only update the last point, so zooming
                // doesn't also pan. From 100,100 a move to 140,130 then to 150,130 gives offsets
                // of 50 and 30, in pixels and not divided by the scale.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    offsetX += event.getX() - lastX;
                    offsetY += event.getY() - lastY;
                    applyTransform();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Returning true, ACTION_DOWN included, keeps the rest of the gesture coming to this view.
        return true;
    }

    private void applyTransform() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(offsetX);
            child.setTranslationY(offsetY);
        }
    }
}
