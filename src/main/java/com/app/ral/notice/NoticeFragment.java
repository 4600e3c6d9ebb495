/*
 * Loads one kind of notice list from BoxBiz.getNoticeList and shows it in a vertical
 * XRecyclerView, with a placeholder view when nothing comes back. The list kind is the int type,
 * which is also stored in the arguments bundle. onViewCreated reads the type from the bundle
 * before refreshData runs, so the no-argument constructor used on recreation still gets it.
 */
package com.app.ral.notice;

import android.os.Bundle;
import android.view.View;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.models.NoticeBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.ral.R;
import com.app.ral.notice.adapter.NoticeAdapter;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.List;

public class NoticeFragment extends BaseFragment {

    private NoticeAdapter adapter;

    /**
     * Passed to getNoticeList; it stays 0 when no arguments were set.
     */
    private int type;

    private XRecyclerView notice_listview;

    private View empty_view;

    /**
     * Used when the framework recreates the fragment; type is then restored from the arguments in
     * onViewCreated.
     */
    public NoticeFragment(){
        super();
    }

    public NoticeFragment(int type){
        this.type=type;
        // 系统重建时由参数恢复
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Overrides the field from the bundle, which covers both constructors.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }
        notice_listview = (XRecyclerView) getView(R.id.notice_listview);
        empty_view = getView(R.id.empty_view);

        RecyclerViewLayout.setRecyclerViewVertical(getActivity(),notice_listview);

        adapter=new NoticeAdapter(getActivity());
        notice_listview.setAdapter(adapter);

        // The only request made here, once per view creation.
        refreshData();
    }


    private void refreshData() {
        BoxBiz.getNoticeList(getActivity(), type, new OnHttpRequestListListener<NoticeBean>() {
            @Override
            public void onResult(int resultCode, String resultMsg, List<NoticeBean> noticeBeans) {
                adapter.setList(noticeBeans);
                notice_listview.refreshComplete();
                // resultCode is not checked, so the placeholder shows for a null or empty list on
                // any result and hides otherwise.
                empty_view.setVisibility(noticeBeans!=null && !noticeBeans.isEmpty()?View.GONE:View.VISIBLE);
            }
        });
    }

    @Override
    public int getContentView() {
        return R.layout.notice_fragment;
    }
}
