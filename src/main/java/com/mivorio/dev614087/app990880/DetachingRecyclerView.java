/*
 * RecyclerView that lets go of its adapter whenever the view leaves the window.
 */
package com.mivorio.dev614087.app990880;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Swapping in null with true removes and recycles the current item views, so neither the
        // old adapter nor its views stay attached here.
        swapAdapter(null, true);
    }
}
