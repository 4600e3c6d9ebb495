/*
 * Shows notices in two tabbed pages inside a fragment. The page titles come from TITLES, and each
 * page is a NoticeFragment whose type is its page index. The base class must call initViews before
 * initDatas, because initDatas wires the adapter into the pager and tabs found there. The close
 * button does not dismiss anything directly; it sends a local broadcast that the enclosing
 * RightDialogFragment listens for.
 */
package com.app.ral.notice;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.ral.R;

public class NoticeActivity extends BaseCompatFragment {

    /**
     * The array length sets the page count, and index i becomes NoticeFragment type i, so adding a
     * title adds a page of the next type.
     */
    private static final String[] TITLES =new String[]{"系统消息","通知"};


    private XTabLayout tabs;

    private ViewPager viewpager;

    @Override
    public void initViews() {
        tabs = (XTabLayout) getView(R.id.tabs);
        viewpager = (ViewPager) getView(R.id.viewpager);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close request travels as the RIGHTDIALOGFRAGMENT_ACTION broadcast, with
                // ACTION_CLOSE in the "action" extra.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION)
                        .putExtra("action", RightDialogFragment.ACTION_CLOSE));
            }
        });
    }

    @Override
    public void initDatas() {
        // Uses the child fragment manager so the page fragments are nested under this fragment
        // rather than under the activity.
        viewpager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
        // This must follow setAdapter, because the tabs are built from the adapter's page count
        // and titles.
        tabs.setupWithViewPager(viewpager);
    }

    @Override
    public int getContentView() {
        return R.layout.notice_layout;
    }


    class FragmentAdapter extends FragmentStatePagerAdapter{

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The state adapter may call this again after it destroys a page, so each call builds
            // a fresh fragment whose type is the position.
            return new NoticeFragment(position);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager rebuild every page whenever the adapter
            // reports a data change.
            return POSITION_NONE;
        }
    }


}
