/*
 * Shows the settings page inside the same right-side dialog host, with the app cache size and a
 * row for each action, all routed through onClick. initDatas measures the cache once when the page
 * loads, and clearing the cache measures it again. Navigation to the password page and to web
 * content works by broadcasting ACTION_NEW with a fragment class name. When the "switch_serial"
 * shared preference is true, it blocks both the web pages and logout.
 */
package com.app.ral.me;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.util.AppData;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.views.dialogs.ConfirmDialog;

import java.io.File;

public class SettingActivity extends BaseCompatFragment {

    private TextView cache_tv;

    @Override
    public int getContentView() {
        return R.layout.setting_layout;
    }

    @Override
    public void initViews() {
        cache_tv = (TextView) getView(R.id.cache_tv);
    }

    @Override
    public void initDatas() {
        refreshCache();
    }

    @Override
    public void initListeners() {
        // The fragment itself is the click listener for every row, and onClick dispatches on the
        // view id.
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.help_tv).setOnClickListener(this);
        findViewById(R.id.functiondesc_tv).setOnClickListener(this);
        findViewById(R.id.noticealarm_tv).setOnClickListener(this);
        findViewById(R.id.checkversion_tv).setOnClickListener(this);
        findViewById(R.id.clearcache_layout).setOnClickListener(this);
        findViewById(R.id.modifypwd_tv).setOnClickListener(this);
        findViewById(R.id.logout_tv).setOnClickListener(this);
    }

    private void refreshCache() {
        // Builds /data/data/<package>/cache/ from the package name and sums its file sizes with
        // Utils.getFileSizes; formetFileSize turns the byte count into the label text.
        long appsize = Utils.getFileSizes(new File("/data/data/" + requireActivity().getPackageName() + "/cache/"));
        cache_tv.setText(Utils.formetFileSize(appsize));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_CLOSE));
                break;
            case R.id.help_tv:
                // When appConf is null, the tap does nothing.
                if (AppData.appConf != null) {
                    openWeb(AppData.appConf.helpUrl);
                }
                break;
            case R.id.functiondesc_tv:
                if (AppData.appConf != null) {
                    openWeb(AppData.appConf.appIntroUrl);
                }
                break;
            case R.id.clearcache_layout:
                // Deletes under the same cache path that refreshCache measures, then re-measures
                // so the label shows what remains.
                Utils.deleteFolderFile("/data/data/" + requireActivity().getPackageName() + "/cache/", false);
                refreshCache();
                break;
            case R.id.modifypwd_tv:
                // Opens the password page by broadcasting ACTION_NEW with ModifyPwdActivity's
                // canonical name; that page's back button returns here by naming this class.
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_NEW).putExtra(RightDialogFragment.FRAGMENT_PATH, ModifyPwdActivity.class.getCanonicalName()));
                break;
            case R.id.logout_tv:
                logoutConfirm();
                break;
        }
    }

    private void openWeb(String url) {
        // With "switch_serial" unset or false, web content opens as a new page named by class,
        // passing the url and this class as pre_fragment; otherwise only a long toast appears.
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            LocalBroadcastManager.getInstance(requireActivity())
                    .sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_NEW)
                            .putExtra(RightDialogFragment.FRAGMENT_PATH, "com.app.devlib.common.WebContentActivity").putExtra("url", url)
                            .putExtra("pre_fragment", SettingActivity.class.getCanonicalName()));
        } else {
            Toast.makeText(getContext(), "该功能需联网模式", Toast.LENGTH_LONG).show();
        }
    }

    private void logoutConfirm() {
        // logout runs only from the dialog's right button, and the left-button callback does
        // nothing.
        new ConfirmDialog(getActivity()).setTitle(getString(R.string.logout))
                .setContent(getString(R.string.logout_confirm))
                .setClickListener(new ConfirmDialog.OnClickListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {
                        logout();
                    }
                })
                .show();
    }

    private void logout() {
        // This uses the same switch_serial gate as openWeb, so when it is true the confirmed tap
        // has no effect. The AccountBiz.logout callback is empty, so this page does nothing
        // further after the request.
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            AccountBiz.logout(getActivity(), (requestCode, requestUrl, result) -> {
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
