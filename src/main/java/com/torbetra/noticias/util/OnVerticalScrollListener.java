/*
 * Watches a RecyclerView's scrolling through the LinearLayoutManager it was built with, which has
 * to be the one attached to that list, and leaves the reaction to the subclass.
 */
package com.torbetra.noticias.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onScrolledToBottom when a downward scroll shows the list's last item.
 */
public abstract class OnVerticalScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;

    public OnVerticalScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Fires on every downward scroll step while the last item is showing, so one fling can
        // call it several times; upward steps (dy < 0) and layout passes (dy == 0) never call it.
        if (dy > 0 && layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
            onScrolledToBottom();
        }
    }

    public abstract void onScrolledToBottom();
}
