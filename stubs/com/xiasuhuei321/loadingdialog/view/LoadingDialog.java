/* Stand-in for LoadingDialog (com.xiasuhuei321.loadingdialog, not served here): shows its text; after loadSuccess/loadFailed shows the result, closes and calls the dismiss listener. */
package com.xiasuhuei321.loadingdialog.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class LoadingDialog {

    public enum Speed {
        SPEED_ONE, SPEED_TWO
    }

    public interface OnDimissListener {
        void onDimiss();
    }

    private final Dialog dialog;
    private final TextView text;
    private String successText = "";
    private String failedText = "";
    private Speed speed = Speed.SPEED_TWO;
    private OnDimissListener dimissListener;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        text = new TextView(context);
        text.setPadding(48, 48, 48, 48);
        dialog.setContentView(text);
    }

    public LoadingDialog setLoadingText(String loadingText) {
        text.setText(loadingText);
        return this;
    }

    public LoadingDialog setSuccessText(String successText) {
        this.successText = successText;
        return this;
    }

    public LoadingDialog setFailedText(String failedText) {
        this.failedText = failedText;
        return this;
    }

    public LoadingDialog setInterceptBack(boolean interceptBack) {
        dialog.setCancelable(!interceptBack);
        return this;
    }

    public LoadingDialog setLoadSpeed(Speed speed) {
        this.speed = speed;
        return this;
    }

    public void setDimissListener(OnDimissListener listener) {
        this.dimissListener = listener;
    }

    public void show() {
        dialog.show();
    }

    public void close() {
        dialog.dismiss();
    }

    public void loadSuccess() {
        finish(successText);
    }

    public void loadFailed() {
        finish(failedText);
    }

    private void finish(String result) {
        text.setText(result);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            close();
            if (dimissListener != null) {
                dimissListener.onDimiss();
            }
        }, speed == Speed.SPEED_ONE ? 1000 : 2000);
    }
}
