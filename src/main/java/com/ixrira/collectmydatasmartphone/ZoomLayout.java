/*
 * A layout that pans and pinch-zooms its first child by setting that child's scale and
 * translation, and turns fast horizontal flings into SwipeRight or SwipeLeft EventBus posts. One
 * touch listener updates a small mode state (none, drag or zoom) from each event. It then feeds
 * the event to a scale detector and a gesture detector, clamps the translation to the zoomed
 * child's overflow, and applies it. The layout needs at least one child, since child() returns
 * index 0.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixrira.noyau.Evenement;

import org.greenrobot.eventbus.EventBus;

public class ZoomLayout extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener 
{
    private enum Mode 
    {
        NONE,
        DRAG,
        ZOOM
    }
    
    /**
     * The touch listener moves the mode from NONE to DRAG on the first finger, to ZOOM on a second
     * finger, back to DRAG when one lifts, and to NONE on the last lift.
     */
    private Mode mode = Mode.NONE;

    /**
     * Kept between 1 and 10 by onScale; lastScaleFactor is 0 until a factor has been applied.
     */
    private float scale = 1.0f;
    private float lastScaleFactor = 0f;
    
    // Where the finger first  touches the screen
    private float startX = 0f;
    /**
     * Stored as finger position minus the current translation, so a new drag continues from the
     * child's last offset instead of jumping back.
     */
    private float startY = 0f;
    
    // How much to translate the child
    private float dx = 0f;
    private float dy = 0f;
    private float prevDx = 0f;
    /**
     * The translation at the last finger lift, used as the base for the next drag.
     */
    private float prevDy = 0f;

    private static final String TAG = "ZoomLayout";
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 10f;
    
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener 
    {

        private static final int SWIPE_THRESHOLD = 300;
        private static final int SWIPE_VELOCITY_THRESHOLD = 2000;

        /**
         * Returning true from onDown lets the gesture detector go on to report the fling.
         */
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                
                // Only the dominant axis is tested, and a swipe needs more than 300 px of travel
                // and 2000 px/s on that axis. For example, diffX −400, diffY 50 and velocityX
                // −2500 give a left swipe.
                if (Math.abs(diffX)>Math.abs(diffY)) 
                {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) 
                    {
                        if (diffX > 0) 
                        {
                            onSwipeRight();
                        } 
                        else 
                        {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } 
                else if(Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) 
                {
                    if (diffY > 0) 
                    {
                        onSwipeBottom();
                    } 
                    else 
                    {
                        onSwipeTop();
                    }
                    result = true;
                }
            } 
            catch (Exception exception) 
            {
                exception.printStackTrace();
            }
            return result;
        }
    }    

    public void onSwipeRight() 
    {
        Log.i("CMD", "swipeRight");
        EventBus.getDefault().post(new Evenement.SwipeRight());
     }

    public  void onSwipeLeft() 
    {
        Log.i("CMD", "swipeLeft");
        EventBus.getDefault().post(new Evenement.SwipeLeft());
    }

    public void onSwipeTop() 
    {
    }

    public void onSwipeBottom() 
    {
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) 
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context) 
    {
        super(context);
        init(context);
    }

    public void init(Context context) 
    {
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);

        final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener());  
        
        setOnTouchListener(new OnTouchListener(){
            
            @Override
            public boolean onTouch(View v, MotionEvent ev) 
            {
                // Get the action that's being performed on the screen
                final int action = ev.getAction();
                switch (action & MotionEvent.ACTION_MASK) 
                {
                case MotionEvent.ACTION_DOWN: // Handles single touch
                    Log.i(TAG, "DOWN");
                    // Set the mode to DRAG
                    if (scale>=MIN_ZOOM) {
                        mode = Mode.DRAG;
                        startX = ev.getX() - prevDx;
                        startY = ev.getY()- prevDy;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: 
                    // Set the mode to ZOOM
                    mode = Mode.ZOOM;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Switch back from mode = ZOOM to mode = DRAG, from the finger that stays down
                    mode = Mode.DRAG;
                    // The pointer that stays down is index 1 if index 0 lifted, else index 0; its
                    // start is rebased on dx so that dragging continues smoothly.
                    startX = ev.getX(ev.getActionIndex() == 0 ? 1 : 0) - dx;
                    startY = ev.getY(ev.getActionIndex() == 0 ? 1 : 0) - dy;
                    break;
                case MotionEvent.ACTION_UP:
                    Log.i(TAG, "UP");
                    // Stop updating translation
                    mode = Mode.NONE;
                    // The final translation is saved so that the next ACTION_DOWN can rebase on
                    // it.
                    prevDx = dx;
                    prevDy = dy;
                    break;
    
                case MotionEvent.ACTION_MOVE: // Handles drag gesture
                    if (mode == Mode.DRAG) {
                        // Update positions
                        dx = (ev.getX() - startX);
                        dy = (ev.getY() - startY);
                    }
                    break;
                }
    
                // Tell scaleDetector to process the events
                scaleDetector.onTouchEvent(ev);

                gestureDetector.onTouchEvent(ev);
                
                // Evaluated as (DRAG and scale ≥ 1) or ZOOM.
                if (mode == Mode.DRAG && scale >= MIN_ZOOM || mode == Mode.ZOOM) 
                {
                    // Keep the parent from intercepting the events
                    getParent().requestDisallowInterceptTouchEvent(true);

                    // This equals width × (scale − 1) / 2, the overflow on each side when scaling
                    // about the centre. Width 1000 at scale 2 allows dx in [−500, 500]; at scale 1
                    // the limit is 0, so no panning is possible.
                    float maxDx = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
                    float maxDy = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;
                    dx = Math.min(Math.max(dx, -maxDx), maxDx);
                    dy = Math.min(Math.max(dy, -maxDy), maxDy);
                    Log.i(TAG, "Width: " + child().getWidth() + ", scale " + scale + ", dx " + dx + ", max " + maxDx);
                    
                    applyScaleAndTranslation();
                }
                
                // Every event is consumed, so this layout receives the whole gesture sequence.
                return true;
            }
           
        });
    }
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i(TAG, "onScaleBegin");
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) 
    {
        float scaleFactor = detector.getScaleFactor();
        Log.i(TAG,"onScale"+scaleFactor);
        
        // When a factor's sign differs from the last applied one, that event is skipped and the
        // memory is cleared, so the next factor is applied.
        if(lastScaleFactor!=0 && Math.signum(scaleFactor)!= Math.signum(lastScaleFactor))
        {
            lastScaleFactor = 0;
        }
        else
        {
            scale *= scaleFactor;
            // For example, scale 4 with factor 3 becomes 12 and is clamped to 10.
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;
        }
        return true;
        
    }
    
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.i(TAG, "onScaleEnd");
    }

    private void applyScaleAndTranslation() 
    {
        // Scale and translation are applied together so the clamped dx and dy always match the
        // current scale.
        child().setScaleX(scale);
        child().setScaleY(scale);
        child().setTranslationX(dx);
        child().setTranslationY(dy);
    }
    
    private View child() 
    {
        return getChildAt(0);
    }
    
}
