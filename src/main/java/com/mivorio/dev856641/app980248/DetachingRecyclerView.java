/*
 * A RecyclerView that drops its adapter whenever it is removed from a window, so a detached view
 * no longer holds on to it.
 */
package com.mivorio.dev856641.app980248;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes the current item views and recycles them.
        swapAdapter(null, true);
    }
}
