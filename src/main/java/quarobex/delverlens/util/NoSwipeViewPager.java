/*
 * A ViewPager that ignores touch gestures unless setSwipe(true) is called. With swiping off, both
 * touch handlers return false, so dragging never changes pages. Page changes are then left to
 * ViewPager's own programmatic methods.
 */
package quarobex.delverlens.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoSwipeViewPager extends ViewPager {

    private boolean swipeEnabled = false;

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.swipeEnabled) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    public void setSwipe(boolean swipe) {
        this.swipeEnabled = swipe;
    }
}
