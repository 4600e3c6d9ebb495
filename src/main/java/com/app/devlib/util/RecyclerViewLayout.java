/*
 * Attaches a new layout manager (vertical list, horizontal list or grid) to a RecyclerView and
 * returns it, so the caller can later scroll or query positions through it. Each call replaces
 * whatever layout manager the view had.
 */
package com.app.devlib.util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewLayout {

    public static LinearLayoutManager setRecyclerViewVertical(Context context, RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager;
    }

    public static LinearLayoutManager setRecyclerViewHorizontal(Context context, RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager;
    }

    public static GridLayoutManager setRecyclerViewGrid(Context context, RecyclerView recyclerView, int column) {
        // column is the span count, so 3 lays items out three per row; GridLayoutManager rejects
        // values below 1.
        GridLayoutManager layoutManager = new GridLayoutManager(context, column);
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager;
    }

}
