/*
 * Builds a two-button confirmation dialog in two phases: the chained setters only store the title,
 * content, button labels, content gravity, button mode and listener in fields, and onCreate, which
 * Dialog runs when the dialog is first created, copies them into the views. Setter calls made
 * after that point change the fields but not what is on screen. Either button dismisses the dialog
 * and then tells the optional listener which side was pressed.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.ral.R;

public class ConfirmDialog extends Dialog {
    // 0：不显示按钮 1：只显示左边 2：只显示右边 3：两个都显示
    private int showBtnNo = 3;
    private String title;
    private String content;
    private String left;
    private String right;

    private TextView title_tv;
    private TextView content_tv;
    private TextView left_tv;
    private TextView right_tv;
    private int gravity;

    public ConfirmDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog);

        View v = findViewById(R.id.dialog_main);
        // Width is a third of App.width using integer division, so a value of 1080 gives 360 and
        // 1000 gives 333.
        v.getLayoutParams().width = App.width / 3;

        title_tv = (TextView) findViewById(R.id.title_tv);
        content_tv = (TextView) findViewById(R.id.content_tv);
        left_tv = (TextView) findViewById(R.id.left_tv);
        right_tv = (TextView) findViewById(R.id.right_tv);
        View line = findViewById(R.id.btn_line);

        // Mode 1 traces to left visible, right gone and divider gone; mode 3 shows both buttons
        // and the divider. Any value outside 0 to 3 shows both buttons but hides the divider.
        left_tv.setVisibility(showBtnNo == 0 ||  2 == showBtnNo ? View.GONE : View.VISIBLE);
        right_tv.setVisibility(showBtnNo == 0 || 1 == showBtnNo ? View.GONE : View.VISIBLE);
        line.setVisibility(3 == showBtnNo ? View.VISIBLE : View.GONE);

        // Null or empty strings skip the setText, so the layout's default text stays.
        if (!TextUtils.isEmpty(title)) {
            title_tv.setText(title);
        }

        if (!TextUtils.isEmpty(content)) {
            content_tv.setText(content);
        }

        if (!TextUtils.isEmpty(left)) {
            left_tv.setText(left);
        }

        if (!TextUtils.isEmpty(right)) {
            right_tv.setText(right);
        }

        // Gravity 0, the field's default, leaves the layout's gravity; only positive values are
        // applied.
        if (gravity > 0) {
            content_tv.setGravity(gravity);
        }

        left_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal happens before the callback, and with no listener set the button only
                // closes the dialog.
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
                if (clickListener != null) {
                    clickListener.onRightClick();
                }
            }
        });
    }

    public ConfirmDialog setShowBtnNo(int showBtnNo) {
        this.showBtnNo = showBtnNo;
        return this;
    }

    /**
     * A String argument resolves to this overload rather than Dialog.setTitle(CharSequence), so it
     * only stores text for the title view and does not set the window title.
     */
    public ConfirmDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public ConfirmDialog setLeft(String left) {
        this.left = left;
        return this;
    }

    public ConfirmDialog setRight(String right) {
        this.right = right;
        return this;
    }

    public ConfirmDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    private  ConfirmDialog.OnClickListener clickListener;

    public ConfirmDialog setClickListener(ConfirmDialog.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface OnClickListener {
        void onLeftClick();

        void onRightClick();
    }
}
