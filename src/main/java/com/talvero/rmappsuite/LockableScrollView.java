package com.talvero.rmappsuite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be switched off and on with setScrollingEnabled.
 */
public class LockableScrollView extends ScrollView {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean mScrollable = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
    * Set Enabling and Disabling of scroll
    * 
    */
    public void setScrollingEnabled(boolean enabled) {
        // Takes effect from the next touch event. Nothing else is reset.
        this.mScrollable = enabled;
    }

    @Override 
    public boolean onTouchEvent(MotionEvent ev) {
        // While locked, ACTION_DOWN returns false, so this view does not take up the gesture.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
             // if we can scroll pass the event to the superclass
            if (mScrollable) 	
                 return super.onTouchEvent(ev);
        // only continue to handle the touch event if scrolling enabled
            return mScrollable; 
            // Actions other than ACTION_DOWN always reach ScrollView, whether locked or not.
            default:
            return super.onTouchEvent(ev);
        }
    }

    /* Intercepts touch events only while scrolling is enabled
    */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Prevents scrolling if scrolling disabled
        return mScrollable ? super.onInterceptTouchEvent(ev) : false; 
    }
}
