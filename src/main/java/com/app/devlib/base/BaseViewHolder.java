/*
 * Base row holder that keeps its context and owning adapter so subclasses can reach both while
 * binding. refreshUi is the binding hook; it takes the row position and its BaseBean and is empty
 * by default.
 */
package com.app.devlib.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    protected Context context;
    protected BaseViewAdapter viewAdapter;

    public BaseViewHolder(Context context, BaseViewAdapter viewAdapter, View itemView) {
        super(itemView);
        this.context = context;
        this.viewAdapter = viewAdapter;
    }

    /**
     * Searches under the given root rather than itemView, so it also works for nested sub-views.
     */
    public View getView(View root, int id) {
        return root.findViewById(id);
    }

    public void refreshUi(int position, BaseBean bean) {
    }
}
