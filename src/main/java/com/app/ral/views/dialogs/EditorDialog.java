/*
 * Shows an editable text prefilled from the stored content, using chained setters that only fill
 * fields, which onCreate then applies once. The right button hands the edited text to the listener
 * only when it differs from the original content. The left button just reports the press, and
 * touching the close view dismisses with no callback.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class EditorDialog extends Dialog {
    // 0：不显示按钮 1：只显示左边 2：只显示右边 3：两个都显示
    private int showBtnNum = 2;
    private String title;
    private String content;
    private String left;
    private String right;

    private TextView title_tv;
    private TextView left_tv;
    private EditText edit_tv;
    private TextView right_tv;

    public EditorDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_dialog);

        View v = findViewById(R.id.dialog_main);
        // Width is App.width minus 65 dp in pixels.
        v.getLayoutParams().width = App.width - Utils.dip2px(getContext(), 65);

        title_tv = (TextView) findViewById(R.id.title_tv);
        left_tv = (TextView) findViewById(R.id.left_tv);
        right_tv = (TextView) findViewById(R.id.right_tv);
        edit_tv = (EditText) findViewById(R.id.editor_tv);
        View line = findViewById(R.id.btn_line);

        // The default mode 2 traces to left gone, right visible and divider gone, so only the
        // right button shows unless setShowBtnNum changes it before creation.
        left_tv.setVisibility(showBtnNum == 0 || 2 == showBtnNum ? View.GONE : View.VISIBLE);
        right_tv.setVisibility(showBtnNum == 0 || 1 == showBtnNum ? View.GONE : View.VISIBLE);
        line.setVisibility(3 == showBtnNum ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(title)) {
            title_tv.setText(title);
        }

        // The content field is kept after prefilling because the right button compares the edited
        // text against it.
        if (!TextUtils.isEmpty(content)) {
            edit_tv.setText(content);
        }
        if (!TextUtils.isEmpty(left)) {
            left_tv.setText(left);
        }
        if (!TextUtils.isEmpty(right)) {
            right_tv.setText(right);
        }

        left_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (clickListener != null) {
                    clickListener.onLeftClick();
                }
            }
        });

        right_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Unchanged text gives no callback: content "abc" left as "abc" only dismisses,
                // while "abd" calls onRightClick("abd"). When content is null, equals always
                // fails, so any text, even empty, is reported.
                if (clickListener != null && !edit_tv.getText().toString().equals(content)) {
                    clickListener.onRightClick(edit_tv.getText().toString());
                }
            }
        });

        // Dismisses on the first touch event received, normally the press, without waiting for
        // release, and returns true to consume the event.
        findViewById(R.id.close_btn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                dismiss();
                return true;
            }
        });
    }

    public EditorDialog setShowBtnNum(int showBtnNum) {
        this.showBtnNum = showBtnNum;
        return this;
    }

    public EditorDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public EditorDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public EditorDialog setLeft(String left) {
        this.left = left;
        return this;
    }

    public EditorDialog setRight(String right) {
        this.right = right;
        return this;
    }

    private EditorDialog.OnClickListener clickListener;

    public EditorDialog setClickListener(EditorDialog.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface OnClickListener {
        void onLeftClick();

        void onRightClick(String content);
    }
}
