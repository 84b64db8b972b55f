package quarobex.delverlens.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/* ScrollAwareFAB - Hides FAB when scrolling down and shows it again otherwise */
public class ScrollAwareFAB extends FloatingActionButton.Behavior {

    public ScrollAwareFAB(Context context, AttributeSet attrs) {
        super();
    }

    /**
     * React on nested scrolling
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       FloatingActionButton child,
                                       View directTargetChild,
                                       View target,int nestedScrollAxes) {
        // Returns true for every axis and target, so all nested scrolls are accepted.
        return true;
    }

    /**
     * React on vertical scrolling
     */
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                                       FloatingActionButton child,
                                       View target, int dxConsumed, int dyConsumed,
                                       int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // The visibility checks make each call fire once per change of direction rather than on
        // every scroll step. Positive dyConsumed with the button visible calls hide(); zero or
        // negative with it hidden calls show().
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    // hide() leaves the button GONE, and CoordinatorLayout sends no nested scroll
                    // to a GONE child, so the button would never come back.
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed <= 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }

    /**
     * Depend on RecyclerView siblings
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent,
                          FloatingActionButton child,
                          View dependency) {
        // Only RecyclerView siblings are treated as dependencies.
        return dependency instanceof RecyclerView;
    }
}
