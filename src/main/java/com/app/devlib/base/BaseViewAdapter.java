/*
 * Base RecyclerView adapter whose rows are BaseViewHolder. It keeps the context the holders need
 * and declares a callback for handing an item's BaseBean back so it can be refreshed.
 */
package com.app.devlib.base;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public Context context;

    public BaseViewAdapter(Context context) {
        this.context = context;
    }

    public interface OnItemRefreshListener {
        void onItemRefresh(BaseBean itemBean);
    }
}
