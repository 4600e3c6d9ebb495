/*
 * Collects a feedback message, a contact phone number and optional images, then submits them
 * through SystemBiz. The commit button is enabled only while at least one of the two text fields
 * has non-blank text. A click validates the phone and message, shows a progress dialog and
 * disables the button. Without images, commit runs at once. Otherwise each selected image is
 * compressed by Luban and uploaded, and commit runs once the number of returned ids equals the
 * number of selected images. commit joins those ids with commas into the request, and on code 0
 * closes the hosting right dialog by local broadcast after 500 ms.
 */
package com.app.ral.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.NetTools;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.me.adapter.FeedBackImgAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class FeedBackActivity extends  BaseCompatFragment {



    private ProgressDialog progressDialog;
    private EditText feedback_phone_edittext;
    private EditText feedback_edittext;
    private RecyclerView images_listview;
    private FeedBackImgAdapter adapter;
    private TextView commit_btn;
    /**
     * Read from the fragment arguments in initDatas and sent as the uuid field.
     */
    private String uuid;
    /**
     * Upload results, collected in arrival order. The list is cleared before each image batch so
     * the count check in uploadImgs starts from zero.
     */
    private List<String> imgUrls = new ArrayList<>();
    @Override
    public void initViews() {
        this.feedback_phone_edittext = (EditText)getView(R.id.feedback_phone_edittext);
        this.feedback_edittext = (EditText)getView(R.id.feedback_edittext);
        this.images_listview = (RecyclerView)getView(R.id.images_listview);
        this.commit_btn = (TextView)getView(R.id.commit_btn);
        this.commit_btn.getLayoutParams().width = getViewWidth(621);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_CLOSE));
            }
        });
        // Lays images_listview out as a grid through the helper, passing 5.
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), images_listview, 5);
        // This decoration only calls super, which leaves every offset at zero, so it adds no
        // spacing.
        images_listview.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
            }
        });

        // Both fields share one watcher, because the enable rule reads both of them.
        feedback_edittext.addTextChangedListener(textWatcher);
        feedback_phone_edittext.addTextChangedListener(textWatcher);
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //验证电话号码是否合法
                if(!Utils.isPhoneNumberValid(feedback_phone_edittext.getText().toString() )){
                    ToastUtils.toastCenter(getActivity(), getString(R.string.unvalid_phone));
                    return;
                }

                if(TextUtils.isEmpty(feedback_edittext.getText().toString())) {
                    ToastUtils.toastCenter(getActivity(), getString(R.string.empty_feedback_text));
                    return;
                }
                // The dialog can be cancelled with back but not by touching outside it. The
                // response callback dismisses it.
                progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.committing));
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                // Disabled so a second submit cannot start while the request runs. It is
                // re-enabled only by a failed response.
                commit_btn.setEnabled(false);
                // A null or empty image list goes straight to commit, which then sends an empty
                // attachIds string.
                if(adapter.getImgs() == null || adapter.getImgs().isEmpty()) commit();
                else {
                    imgUrls.clear();
                    compressImg(adapter.getImgs());
                }
            }
        });
    }

    @Override
    public void initDatas() {
        // Requires fragment arguments; if the Bundle is missing, this line throws.
        this.uuid = getArguments().getString("uuid");
        adapter = new FeedBackImgAdapter(getActivity());
        images_listview.setAdapter(adapter);
    }

    private void compressImg(final ArrayList<String> imgs){

        // Luban reports each compressed file to onSuccess separately, so one upload starts per
        // image as its compression finishes.
        Luban.with(getActivity())
                .load(imgs)                     //传人要压缩的图片列表
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }
                    @Override
                    public void onSuccess(File file) {
                        //压缩成功后调用，返回压缩后的图片文件
                        uploadImgs(file);
                    }

                    @Override
                    public void onError(Throwable e) {
                        //当压缩过程出现问题时调用
                        e.printStackTrace();
                    }
                }).launch();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button turns off, at half alpha, only when both fields are blank after trimming,
            // and turns on otherwise. The isEnabled checks skip updates when the state is already
            // right.
            if(TextUtils.isEmpty(feedback_phone_edittext.getText().toString().trim()) && TextUtils.isEmpty(feedback_edittext.getText().toString().trim())){
                if(commit_btn.isEnabled()){
                    commit_btn.setEnabled(false);
                    commit_btn.setAlpha(0.5f);
                }
            }
            else{
                if(!commit_btn.isEnabled()) {
                    commit_btn.setEnabled(true);
                    commit_btn.setAlpha(1f);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void uploadImgs(File file){
        SystemBiz.uploadImg(getActivity(), file, new OnHttpRequestListener<String>() {
            @Override
            public void onResult(int resultCode, String msg, String bean) {
                // Each upload response adds one entry. When the size reaches the selected image
                // count, for example 3 of 3, commit runs.
                imgUrls.add(bean);
                if(imgUrls.size() == adapter.getImgs().size()){
                    FeedBackActivity.this.commit();
                }
            }
        });
    }


    private void commit(){
        // Joins the ids with commas and no trailing comma: ids a, b and c become "a,b,c". An empty
        // list leaves an empty string.
        String imgIds ="";
        if(!imgUrls.isEmpty()){
            for(int i=0;i<imgUrls.size();i++){
                if(i < imgUrls.size()-1)imgIds += imgUrls.get(i)+",";
                else imgIds += imgUrls.get(i);
            }
        }

        JSONObject params = new JSONObject();
        try {
            params.put("attachIds", imgIds);
            params.put("client", 1);
            params.put("edgeNo", App.selectBoxDeviceNo);   //盒子编号
            params.put("mobile", feedback_phone_edittext.getText().toString());
            params.put("attachIds", imgIds);
            params.put("content", feedback_edittext.getText().toString());
            params.put("ipaddr", NetTools.getInstance().getIp(getActivity()));
            params.put("networkType", NetTools.getInstance().getNetType(getActivity()));
            params.put("uuid", uuid);
            params.put("version", Utils.obtainVersionName(getActivity()));
            SystemBiz.commitFeedBack(getActivity(), params, new OnHttpRequestListener<HttpResultBean>() {
                @Override
                public void onResult(int resultCode, String msg, HttpResultBean bean) {
                    // UI work is skipped if the host activity is already finishing.
                    if(!getActivity().isFinishing()){
                        progressDialog.dismiss();
                        if(bean != null && bean.code == 0) {
                            ToastUtils.showShort(getActivity(), getString(R.string.commit_ok), Gravity.CENTER);
                            // The close is posted 500 ms later so the success toast shows first.
                            commit_btn.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_CLOSE));
                                }
                            }, 500);
                        }
                        else{
                            commit_btn.setEnabled(true);
                            ToastUtils.showShort(getActivity(), getString(R.string.commit_err), Gravity.CENTER);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request code 2002 carries the chosen image paths under selectItems. They replace the
        // adapter's list, which the commit click reads later.
        if(2002 == requestCode && data != null){
            ArrayList<String> imgs = data.getStringArrayListExtra("selectItems");
            adapter.setImgs(imgs);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getContentView() {
        return R.layout.feedback_layout;
    }
}
