package com.selbero.azimov.recycler;

import android.util.SparseArray;

import java.util.ArrayDeque;

/**
 * A pool of views put aside for reuse, by a key such as their kind.
 *
 * @param <T> the view class
 */
public class ViewRecycler<T> {

    private final SparseArray<ArrayDeque<T>> mViews = new SparseArray<>();

    /**
     * Takes a view of the key out of the pool.
     *
     * @return the view, or null when the pool has none of the key
     */
    public T get(int key) {
        ArrayDeque<T> views = mViews.get(key);
        return views == null ? null : views.poll();
    }

    /**
     * Puts a view in the pool under the key.
     */
    public void put(int key, T view) {
        ArrayDeque<T> views = mViews.get(key);
        if (views == null) {
            views = new ArrayDeque<>();
            mViews.put(key, views);
        }
        views.push(view);
    }
}
