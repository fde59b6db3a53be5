/*
 * Turns fling gestures on a view into four swipe callbacks for subclasses to override. onTouch
 * forwards every event to a GestureDetector. Its SwipeGestureListener decides the direction in
 * onFling from the start and end points of the gesture.
 */
package app.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener 
implements View.OnTouchListener {
    public final GestureDetector gestureDetector;

    public SwipeTouchListener (Context ctx){
        gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());
    }

    // throws NullPointerException unless overridden
    public void onSwipeLeft() {
        throw null;
    }

    // throws NullPointerException unless overridden
    public void onSwipeRight() {
        throw null;
    }
    
    public void onSwipeUp() {
    }  
    
    public void onSwipeDown() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's answer, so the view consumes the events the detector handles.
        return gestureDetector.onTouchEvent(event);
    }


    public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Both thresholds are 1, so almost any fling counts as a swipe.
         */
        private static final int SWIPE_MIN_DISTANCE = 1;
        private static final int SWIPE_THRESHOLD_VELOCITY = 1;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture from its first event, so the detector goes on to
            // report the fling.
            return true;
        }



        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float deltaY = e2.getY() - e1.getY();
                float deltaX = e2.getX() - e1.getX();

                // The axis with the larger movement chooses the pair of callbacks: deltaX -120
                // with deltaY 30 is a left swipe. Equal movement on both axes goes to the vertical
                // branch.
                if (Math.abs(deltaX) > Math.abs(deltaY))
                {
                    // greater movement in x
                    if (Math.abs (deltaX) > SWIPE_MIN_DISTANCE && Math.abs (velocityX) > SWIPE_THRESHOLD_VELOCITY)
                    {
                        if (deltaX > 0)
                        {
                            // right
                            onSwipeRight();
                        }
                        else
                        {
                            //left
                            onSwipeLeft();
                        }               
                    }
                }
                else
                {
                    // greater movement in y
                    if (Math.abs (deltaY) > SWIPE_MIN_DISTANCE && Math.abs (velocityY) > SWIPE_THRESHOLD_VELOCITY)
                    {
                        if (deltaY > 0)
                        {
                            // down
                            onSwipeDown();
                        }
                        else
                        {
                            // up
                            onSwipeUp();
                        }
                    }
                }  
                // True even when no callback fired. An exception from a callback, such as the
                // default onSwipeLeft, is printed and false is returned.
                result = true;

            } 
            catch (Exception e) {
                e.printStackTrace();
            }
            return result;  
        }
    }
}
