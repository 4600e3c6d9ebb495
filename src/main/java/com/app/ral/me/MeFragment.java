/*
 * Shows the profile header, made up of the default avatar, a fixed name and the edge MAC from
 * LocalControl, along with entries for edit info, feedback, about and settings. A
 * LocalBroadcastManager receiver, registered in onViewCreated for the package name plus
 * ".update_userinfo", calls refreshData whenever another screen reports a profile change. The
 * receiver is unregistered in onDestroyView. Edit, feedback and settings only show a not-supported
 * toast. About opens the about-us URL from AppData.appConf inside a RightDialogFragment, and only
 * in online mode.
 */
package com.app.ral.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.util.AppData;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.R;
import com.app.ral.utils.LocalControl;

public class MeFragment extends BaseFragment {

    private ImageView bg_avatar_imgview;
    private ImageView avatar_imgview;
    private TextView username_tv;
    private TextView phone_tv;
    private RightDialogFragment rightDialogFragment;



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered on each view creation and unregistered in onDestroyView, so registrations
        // stay paired with the view's lifetime.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiverOfMe, new IntentFilter(requireActivity().getPackageName()+".update_userinfo"));
        this.bg_avatar_imgview = (ImageView) getView(R.id.bg_avatar_imgview);
        this.avatar_imgview = (ImageView) getView(R.id.avatar_imgview);
        View editinfo_btn = getView(R.id.editinfo_btn);
        this.username_tv = (TextView) getView(R.id.username_tv);
        this.phone_tv = (TextView) getView(R.id.phone_tv);


        editinfo_btn.setOnClickListener(this);
        getView(R.id.feedback_tv).setOnClickListener(this);
        getView(R.id.aboutus_tv).setOnClickListener(this);
        getView(R.id.setting_tv).setOnClickListener(this);

        refreshData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiverOfMe);
        // Dismissing with state loss allowed lets teardown go ahead even after the instance state
        // has been saved.
        if(this.rightDialogFragment != null){
            this.rightDialogFragment.dismissAllowingStateLoss();
            this.rightDialogFragment = null;
        }
    }

    BroadcastReceiver receiverOfMe = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored; any update broadcast simply reapplies the header.
            refreshData();
        }
    };


    private void refreshData() {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.img_default_avatar, null);
            // The header content is fixed locally, so every refresh shows the same avatar, name
            // and MAC.
            this.avatar_imgview.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.img_default_avatar));
            this.username_tv.setText("家庭");
            this.phone_tv.setText(LocalControl.getEdgeMac());
            bitmap.recycle();
    }

    @Override
    public int getContentView() {
        return R.layout.me_layout;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            // Edit, feedback and settings fall through to the same not-supported toast.
            case R.id.editinfo_btn:
            case R.id.feedback_tv:
            case R.id.setting_tv:
                Toast.makeText(getContext(), "一体机版本暂不支持该功能", Toast.LENGTH_LONG).show();
                break;
            case R.id.aboutus_tv:
                // Without the loaded app config there is no about-us URL, so the tap does nothing.
                if(AppData.appConf == null) {
                    return;
                }
                if(!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)){
                    // Any earlier dialog is dismissed first, so the field only ever holds one
                    // dialog.
                    if(rightDialogFragment != null){
                        rightDialogFragment.dismissAllowingStateLoss();
                        rightDialogFragment = null;
                    }
                    rightDialogFragment = new RightDialogFragment();
                    Bundle bundle = new Bundle();
                    // The dialog receives the class name of the page it should host and the url
                    // that page shows, both as arguments.
                    bundle.putString(RightDialogFragment.FRAGMENT_PATH, "com.app.devlib.common.WebContentActivity");
                    bundle.putString("url", AppData.appConf.aboutUsUrl);
                    rightDialogFragment.setArguments(bundle);
                    rightDialogFragment.show(getChildFragmentManager(), "WebContentActivity");
                }else{
                    Toast.makeText(getContext(), "该功能需联网模式", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
