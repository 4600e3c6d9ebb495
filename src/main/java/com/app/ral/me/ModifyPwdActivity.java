/*
 * Lets the user change their password on a page hosted by a right-side dialog, which this page
 * reaches only through local broadcasts on RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION.
 * initViews binds the three password fields and the commit button. initListeners wires the back
 * and close buttons, one shared TextWatcher that enables commit only while all three fields have
 * text, and the commit click. modifyPassword validates the input, calls AccountBiz.modifyPassword,
 * and on success queues a delayed message on handler that broadcasts a close. handler also serves
 * as an alive flag: onDestroyView clears its queue and sets it to null, so a late response does
 * nothing.
 */
package com.app.ral.me;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class ModifyPwdActivity extends BaseCompatFragment {

    private EditText oldpwd_edittext;
    private EditText newpwd_edittext;
    private EditText confirm_newpwd_edittext;
    private TextView commit_btn;

    @Override
    public int getContentView() {
        return R.layout.modify_pwd_layout;
    }

    @Override
    public void initViews() {
        oldpwd_edittext = (EditText) getView(R.id.oldpwd_edittext);
        newpwd_edittext = (EditText) getView(R.id.newpwd_edittext);
        confirm_newpwd_edittext = (EditText) getView(R.id.confirm_newpwd_edittext);

        commit_btn = (TextView) getView(R.id.commit_btn);
        // Edits the existing layout params in place, setting the button width to whatever
        // getViewWidth returns for 621.
        commit_btn.getLayoutParams().width = getViewWidth(621);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending delayed close so it cannot fire after the view is gone.
        handler.removeCallbacksAndMessages(null);
        // This null is the signal onResult checks, and it is set only after the queue above has
        // been cleared.
        handler = null;
    }

    @Override
    public void initDatas() {

    }

    @Override
    public void initListeners() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the settings page: the broadcast carries ACTION_BACK plus
                // SettingActivity's canonical name as FRAGMENT_PATH.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_BACK).putExtra(RightDialogFragment.FRAGMENT_PATH, SettingActivity.class.getCanonicalName()));
            }
        });
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close sends ACTION_CLOSE with no fragment path.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_CLOSE));
            }
        });

        // One watcher instance serves all three fields, because its check reads every field rather
        // than the changed text s.
        oldpwd_edittext.addTextChangedListener(textWatcher);
        newpwd_edittext.addTextChangedListener(textWatcher);
        confirm_newpwd_edittext.addTextChangedListener(textWatcher);

        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPassword();
            }
        });
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Commit is enabled only when none of the three fields is empty, and is dimmed to half
            // alpha otherwise. The isEnabled guards change alpha and enabled only on a transition;
            // for example, typing another character into an already-filled form changes nothing.
            if (TextUtils.isEmpty(oldpwd_edittext.getText()) || TextUtils.isEmpty(newpwd_edittext.getText()) || TextUtils.isEmpty(confirm_newpwd_edittext.getText())) {
                if (commit_btn.isEnabled()) {
                    commit_btn.setAlpha(0.5f);
                    commit_btn.setEnabled(false);
                }
            } else {
                if (!commit_btn.isEnabled()) {
                    commit_btn.setAlpha(1f);
                    commit_btn.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void modifyPassword() {
        Utils.hideSoftKeyboard(getActivity());
        String oldPwd = oldpwd_edittext.getText().toString();
        // The old password is only checked for being non-empty; no length rule applies to it here.
        if (TextUtils.isEmpty(oldPwd)) {
            ToastUtils.showShort(getActivity(), getString(R.string.old_pwd_hint), Gravity.CENTER);
            return;
        }
        final String newPwd = newpwd_edittext.getText().toString();
        // The length must be 6 to 12 inclusive: 5 or 13 characters are rejected, while 6 and 12
        // pass. An empty new password also fails here, so it needs no separate empty check.
        if (newPwd.length() < 6 || newPwd.length() > 12) {
            ToastUtils.showShort(getActivity(), getString(R.string.unvalid_pwd), Gravity.CENTER);
            return;
        }
        String confirmNewPwd = confirm_newpwd_edittext.getText().toString();
        if (TextUtils.isEmpty(confirmNewPwd)) {
            ToastUtils.showShort(getActivity(), getString(R.string.input_confirm_new_pwd_2), Gravity.CENTER);
            return;
        }
        // The confirmation goes through the same 6 to 12 range before the equality test, so a
        // short confirmation reports unvalid_pwd rather than new_confirm_diff.
        if (confirmNewPwd.length() < 6 || confirmNewPwd.length() > 12) {
            ToastUtils.showShort(getActivity(), getString(R.string.unvalid_pwd), Gravity.CENTER);
            return;
        }
        if (!confirmNewPwd.equals(newPwd)) {
            ToastUtils.showShort(getActivity(), getString(R.string.new_confirm_diff), Gravity.CENTER);
            return;
        }
        // Only the old and new passwords are sent; the confirmation is used only for the local
        // checks above.
        AccountBiz.modifyPassword(getActivity(), oldPwd, newPwd, new OnHttpRequestListener<HttpResultBean>() {
            @Override
            public void onResult(int requestCode, String requestUrl, HttpResultBean result) {
                // nothing to show once the page is closed
                if (handler == null) {
                    return;
                }
                // Success means a non-null result with code 0, and result.data is shown as the
                // toast text.
                if (result != null && result.code == 0) {
                    ToastUtils.showShort(getActivity(), result.data, Gravity.CENTER);
                    // the view may already be destroyed when the response arrives
                    if (handler != null) {
                        // The page is closed 500 ms later through message 0 in handleMessage,
                        // rather than at once.
                        handler.sendEmptyMessageDelayed(0, 500);
                    }
                } else {
                    // Failure shows the server's msg, falling back to modify_pwd_error when result
                    // is null or msg is empty.
                    ToastUtils.showShort(getActivity(), result != null && !TextUtils.isEmpty(result.msg) ? result.msg : getString(R.string.modify_pwd_error), Gravity.CENTER);
                }
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 is acted on, which is the message queued after a successful change.
            if (msg.what == 0) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_CLOSE));
            }
            super.handleMessage(msg);
        }
    };

}
