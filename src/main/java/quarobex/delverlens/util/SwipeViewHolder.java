/*
 * A RecyclerView row holder that looks up the child with id swipe once, at construction.
 * getSwipeView returns it, or null if the layout has no such view.
 */
package quarobex.delverlens.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import quarobex.delverlens.R;

public class SwipeViewHolder extends RecyclerView.ViewHolder {

    private View swipeView;

    public SwipeViewHolder(View itemView) {
        super(itemView);
        swipeView = itemView.findViewById(R.id.swipe);
    }

    public View getSwipeView() {
        return swipeView;
    }
}
