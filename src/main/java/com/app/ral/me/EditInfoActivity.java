/*
 * Shows and edits the signed-in user's avatar, nickname, account and address inside a right-side
 * dialog fragment. initDatas fills the fields from AccountBiz.getUserInfo, or from a bundled
 * default avatar and fixed text when the "switch_serial" preference is true. Tapping the avatar
 * opens SelectPicDialog. The camera or gallery choice then passes a permission check and reaches
 * SysPhotoCropper, whose callback previews the cropped image and uploads it. The commit button
 * sends the nickname, plus the loaded mobile number, to AccountBiz.modifyUserInfo. Successful
 * edits broadcast an update_userinfo intent, and a nickname success also closes the dialog through
 * a delayed handler message.
 */
package com.app.ral.me;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.models.AccountBean;
import com.app.devlib.util.ConstData;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.SysPhotoCropper;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.views.SelectPicDialog;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends BaseCompatFragment {


    private ImageView avatar_imgview;
    private EditText nickname_edittext;
    private EditText account_edittext;
    private EditText address_edittext;
    private View commit_tv;

    private SelectPicDialog selectPicDialog;
    private SysPhotoCropper sysPhotoCropper;
    /**
     * Filled by refreshData's server callback. It stays null in offline mode, or until that
     * response arrives, and modifyUserInfo then leaves the mobile field out.
     */
    private AccountBean accountBean;
    /**
     * Path of the last cropped avatar, set in onPhotoCropped just before modifyAvatar reads it.
     */
    private String imagePath;
    @Override
    public void initViews() {
        this.avatar_imgview = (ImageView)getView(R.id.avatar_imgview);
        this.nickname_edittext = (EditText)getView(R.id.nickname_edittext);
        this.account_edittext = (EditText)getView(R.id.account_edittext);
        this.address_edittext = (EditText)getView(R.id.address_edittext);
        this.commit_tv = getView(R.id.commit_tv);
        // Sizes the commit button through the base class's getViewWidth conversion of the design
        // value 621.
        this.commit_tv.getLayoutParams().width = getViewWidth(621);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes a pending close message so it cannot fire after the view is gone. Nulling
        // handler is what the modifyUserInfo callback checks to skip responses that arrive late.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void initListeners() {

        findViewById(R.id.close_btn).setOnClickListener(v -> {
            // Asks the hosting RightDialogFragment to close by a local broadcast carrying
            // ACTION_CLOSE, instead of holding a reference to it.
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_CLOSE));
        });

        this.avatar_imgview.setOnClickListener(v -> {
            // A new dialog is built on each tap. photoChooseListener dismisses it through this
            // field, so the field must be set before the dialog is shown.
            selectPicDialog = new SelectPicDialog(getActivity());
            selectPicDialog.setPhotoChooseListener(photoChooseListener);
            selectPicDialog.show();
        });

        // Commit clicks are routed to this fragment's onClick, which switches on the view id.
        this.commit_tv.setOnClickListener(this);


        // The cropper is created here, so initListeners must run before any takePhoto, pickPhoto,
        // permission result or activity result reaches sysPhotoCropper.
        this.sysPhotoCropper = new SysPhotoCropper(getActivity(), new SysPhotoCropper.PhotoCropCallBack() {
            @Override
            public void onPhotoCropped(Uri photoUri) {
                // getPath turns the cropped Uri into a file path. Glide previews it at once,
                // before the upload result is known.
                imagePath = photoUri.getPath();
                Glide.with(requireActivity()).load(imagePath).into(EditInfoActivity.this.avatar_imgview);
                modifyAvatar();
            }

            @Override
            public void onFailed(String message) {
                ToastUtils.showLong(getActivity(), message);
            }
        });
    }



    @Override
    public void initDatas() {
        refreshData();
    }

    private void refreshData(){
        // When switch_serial is false the profile is requested from the server. When it is true,
        // no request is made and the fields get the bundled avatar and fixed placeholder text.
        if(!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))
            AccountBiz.getUserInfo(getActivity(), (status, text, bean) -> {
                accountBean = bean;
                // A null bean from a failed request leaves the fields as they are in the layout.
                if(accountBean != null){
                    Glide.with(requireActivity()).load(accountBean.avatar).into(avatar_imgview);
                    nickname_edittext.setText(accountBean.userNickname);
                    account_edittext.setText(accountBean.userName);
                    address_edittext.setText(accountBean.address);
                }
            });
        else{
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.img_default_avatar, null);
            avatar_imgview.setImageBitmap(bitmap);
            nickname_edittext.setText("家庭");
            account_edittext.setText("主人");
            address_edittext.setText("隐藏");
        }
    }

    SelectPicDialog.PhotoChooseListener photoChooseListener = new SelectPicDialog.PhotoChooseListener() {
        @Override
        public void takePhoto() {
            selectPicDialog.dismiss();
            // Request code 102 is the one that onRequestPermissionsResult maps back to the camera
            // crop after a grant.
            if(checkCameraPermession()){
                sysPhotoCropper.cropForCamera();
            }
        }

        @Override
        public void pickPhoto() {
            selectPicDialog.dismiss();
            // Request code 101 is the one that onRequestPermissionsResult maps back to the gallery
            // crop after a grant.
            if(checkGRANTEDPermession()){
                sysPhotoCropper.cropForGallery();
            }
        }
    };



    private boolean checkGRANTEDPermession(){
        return Utils.checkPermession(getActivity(), ConstData.PERMESSION_WRITE_EXTERNAL_STORAGE, 101);
    }

    private boolean checkCameraPermession(){
        return Utils.checkPermession(getActivity(), ConstData.PERMESSION_CAMERA, 102);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.commit_tv:
                String nickname = this.nickname_edittext.getText().toString();
                // An empty nickname is rejected with the hint text. Text made only of spaces
                // passes, because TextUtils.isEmpty only checks length.
                if(!TextUtils.isEmpty(nickname)){
                    Utils.hideSoftKeyboard(requireActivity());
                    modifyUserInfo(nickname);
                }else{
                    ToastUtils.toast(getActivity(), getString(R.string.nick_name_hint));
                }

                break;
        }
    }


    //修改头像
    private void modifyAvatar(){
        // Only online mode uploads. Code 0 counts as success and broadcasts update_userinfo; a
        // failure shows the server's msg if there is one, otherwise a default failure toast.
        if(!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))
            AccountBiz.modifyAvatar(getActivity(), imagePath,  (status, text, bean) -> {
                if(bean != null && bean.code == 0){
                    ToastUtils.toast(getActivity(), "头像修改成功");
                    notifyUpdateUserInfo();
                }
                else{
                    ToastUtils.toast(getActivity(), bean != null && !TextUtils.isEmpty(bean.msg)? bean.msg :"头像修改失败");
                }
            });
        else{
            ToastUtils.toast(getActivity(), "头像修改失败，需联网模式");
        }
    }

    private void notifyUpdateUserInfo() {
        // The action is the package name plus ".update_userinfo", the same filter MeFragment
        // registers, so both sides must build it the same way.
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(requireActivity().getPackageName()+".update_userinfo"));
    }


    //修改用户昵称信息
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // what 0 is the only message posted, from a successful nickname save, and it closes
            // the dialog the same way the close button does.
            if(msg.what == 0) LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_CLOSE));
            super.handleMessage(msg);
        }
    };
    private void modifyUserInfo(String nickName){
        JSONObject jsonObject  = new JSONObject();
        try {
            jsonObject.put("userNickname", nickName);
            // mobile is sent only when refreshData has already loaded the account.
            if(accountBean != null) {
                jsonObject.put("mobile", accountBean.mobile);
            }
            if(!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))
                AccountBiz.modifyUserInfo(getActivity(), jsonObject, (status, text, bean) -> {
                    // the view may already be destroyed when the response arrives
                    if (handler == null) {
                        return;
                    }
                    if(bean != null && bean.code == 0){
                        ToastUtils.toast(getActivity(), "修改成功");
                        // The close is delayed 500 ms so the success toast is visible before the
                        // dialog goes away.
                        handler.sendEmptyMessageDelayed(0, 500);
                        notifyUpdateUserInfo();
                    }
                    else{
                        ToastUtils.toast(getActivity(), bean != null && !TextUtils.isEmpty(bean.msg)? bean.msg :"修改失败");
                    }
                });
            else{
                ToastUtils.toast(getActivity(), "修改失败，需联网模式");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read, matching the single permission each check asks for:
        // 101 resumes the gallery crop and 102 the camera.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode ==  101) {
                sysPhotoCropper.cropForGallery();
            } else if (requestCode ==  102) {
                sysPhotoCropper.cropForCamera();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results stop here and never reach the cropper or super.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // SysPhotoCropper handles the results it recognises and returns true; any other result
        // falls through to the base class.
        if (sysPhotoCropper.handlerOnActivtyResult(requestCode,resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getContentView() {
        return R.layout.edit_userinfo_layout;
    }
}
