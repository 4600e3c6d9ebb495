/*
 * Edits a text value with a fixed button layout: both buttons always show and the divider is
 * hidden. Setters store the title, content, labels and listener before creation, and onCreate
 * applies them. The right button reports the edited text only if it differs from the stored
 * content; the close view dismisses on touch with no callback.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class LocalControlDialog extends Dialog {
    private String title;
    private String content;
    private String left;
    private String right;

    private EditText edit_tv;

    public LocalControlDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.localcontrol_layout);

        View v = findViewById(R.id.dialog_main);
        // Width is App.width minus 65 dp in pixels.
        v.getLayoutParams().width = App.width - Utils.dip2px(getContext(), 65);

        TextView title_tv = (TextView) findViewById(R.id.title_tv);
        TextView left_tv = (TextView) findViewById(R.id.left_tv);
        TextView right_tv = (TextView) findViewById(R.id.right_tv);
        edit_tv = (EditText) findViewById(R.id.editor_tv);
        View line = findViewById(R.id.btn_line);

        // Visibility is fixed here, so this dialog has no button mode.
        left_tv.setVisibility(View.VISIBLE);
        right_tv.setVisibility(View.VISIBLE);
        line.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(title)) {
            title_tv.setText(title);
        }

        if (!TextUtils.isEmpty(content)) {
            // The prefilled text is also the baseline the right button compares against.
            edit_tv.setText(content);
        }
        if (!TextUtils.isEmpty(left)) {
            left_tv.setText(left);
        }
        if (!TextUtils.isEmpty(right)) {
            right_tv.setText(right);
        }

        // The dialog is dismissed before the listener runs.
        left_tv.setOnClickListener(v1 -> {
            dismiss();
            if (clickListener != null) {
                clickListener.onLeftClick();
            }
        });

        right_tv.setOnClickListener(v12 -> {
            dismiss();
            // With content "on", leaving "on" only closes, while "off" calls onRightClick("off");
            // a null content makes every text, even empty, get reported.
            if (clickListener != null && !edit_tv.getText().toString().equals(content)) {
                clickListener.onRightClick(edit_tv.getText().toString());
            }
        });

        // Any touch on the close view dismisses at once and the event is consumed.
        findViewById(R.id.close_btn).setOnTouchListener((view, motionEvent) -> {
            dismiss();
            return true;
        });
    }

    public LocalControlDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public LocalControlDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public LocalControlDialog setLeft(String left) {
        this.left = left;
        return this;
    }

    public LocalControlDialog setRight(String right) {
        this.right = right;
        return this;
    }

    private LocalControlDialog.OnClickListener clickListener;

    public LocalControlDialog setClickListener(LocalControlDialog.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface OnClickListener {
        void onLeftClick();

        void onRightClick(String content);
    }
}
