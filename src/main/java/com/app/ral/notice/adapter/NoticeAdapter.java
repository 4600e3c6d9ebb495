/*
 * Binds NoticeBean items to rows inflated from notice_item. setList replaces the whole list and
 * refreshes every row. The row holder looks up five TextViews and fills time, title and content
 * from the bean on each bind. A null list counts as zero items, so onBindViewHolder is never
 * reached with a null list.
 */
package com.app.ral.notice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.NoticeBean;
import com.app.ral.R;

import java.util.List;

public class NoticeAdapter extends BaseViewAdapter {
    public NoticeAdapter(Context context) {
        super(context);
    }

    /**
     * Stored by reference, so later changes the caller makes to this list show only after the next
     * notify.
     */
    private List<NoticeBean> list;

    public void setList(List<NoticeBean> list) {
        this.list = list;
        // Redraws all rows, since no finer change information is kept.
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout_* attributes on the row's root are not
        // applied by this inflate call.
        NoticeViewHolder holder = new NoticeViewHolder(context, this, View.inflate(context, R.layout.notice_item, null));
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // refreshUi casts the item to NoticeBean, so the list must hold only that type.
        holder.refreshUi(position, list.get(position));
    }


    @Override
    public int getItemCount() {
        // A null list reports 0 items, so the view asks for no bindings before setList supplies
        // data.
        return list == null ? 0 : list.size();
    }


    class NoticeViewHolder extends BaseViewHolder {

        TextView time_tv;
        TextView title_tv;
        TextView content_tv;
        TextView detail_tv;
        TextView appointment_tv;

        public NoticeViewHolder(Context context, BaseViewAdapter baseViewAdapter, View itemView) {
            super(context, baseViewAdapter, itemView);
            time_tv = (TextView) getView(itemView, R.id.time_tv);
            title_tv = (TextView) getView(itemView, R.id.title_tv);
            content_tv = (TextView) getView(itemView, R.id.content_tv);
            detail_tv = (TextView) getView(itemView, R.id.detail_tv);
            appointment_tv = (TextView) getView(itemView, R.id.appointment_tv);
        }

        @Override
        public void refreshUi(int position, BaseBean data) {
            super.refreshUi(position, data);
            // The cast holds because the list is typed as NoticeBean.
            NoticeBean bean = (NoticeBean) data;
            time_tv.setText(bean.createdAt);
            title_tv.setText(bean.title);
            content_tv.setText(bean.content);
            // The listener is set again on every bind, because holders are reused for different
            // positions.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("********");
                }
            });

        }
    }
}
