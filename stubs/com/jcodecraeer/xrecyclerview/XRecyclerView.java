/* Stand-in for XRecyclerView (com.jcodecraeer.xrecyclerview, not served here): a vertical RecyclerView whose refresh ends on refreshComplete. */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class XRecyclerView extends RecyclerView {

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    // this list has no pull-to-refresh header, so there is nothing to end
    public void refreshComplete() {
    }
}
