/*
 * A relative layout that draws all its children scaled by one factor, which a pinch gesture
 * changes between 0.1 and 5. onTouchEvent passes every event to the scale detector and consumes
 * it. dispatchDraw applies the factor to the canvas around the children's drawing only.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

public class ZoomableRelativeLayout extends RelativeLayout
{
    private ScaleGestureDetector mScaleDetector;
    float mScaleFactor = 1.0f;
    
    public ZoomableRelativeLayout(Context context,
            AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    public ZoomableRelativeLayout(Context context,
            AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    public ZoomableRelativeLayout(Context context)
    {
        super(context);
        init();
    }   
    
    private void init() 
    {
        
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    
        // Returning true keeps the rest of the gesture coming to this view so the detector sees
        // both fingers.
        mScaleDetector.onTouchEvent(ev);
        return true;
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) 
    {
        // Saving and restoring confines the scale to the children's drawing. Scaling is about the
        // top-left corner, so content grows right and down.
        canvas.save();
        canvas.scale(mScaleFactor, mScaleFactor);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
    
    /**
     * Takes effect at the next draw; this method does not request one.
     */
    public void setScaleFactor(float scaleFactor)
    {
        mScaleFactor = scaleFactor;
    }
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) 
        {
            // Factors compound across events; 4 × 1.5 = 6 is clamped to 5.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
            
            Log.i("SCALE", ""+mScaleFactor);

            // Requests a redraw so that dispatchDraw applies the new factor.
            invalidate();
            return true;
        }
    }
     
}
