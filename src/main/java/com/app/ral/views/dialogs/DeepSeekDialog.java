/*
 * Shows a title in an editable field above scrollable content, with a SpeechRadarView whose fade
 * and playback the caller turns on and off through startAnimation and stopAnimation. The set
 * methods store text before creation and onCreate applies it. The update methods write the field
 * and the view together, so they need onCreate to have run, because titleText and contentView are
 * only assigned there. Detaching the window stops the radar playback.
 */
package com.app.ral.views.dialogs;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.views.SpeechRadarView;

public class DeepSeekDialog extends Dialog {
    private String title;
    private String content;

    private EditText titleText;
    private TextView contentView;
    private OnClickListener clickListener;

    public DeepSeekDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deepseek_layout);
        View v = findViewById(R.id.dialog_main);
        // Width is App.width minus 65 dp, converted to pixels by Utils.dip2px.
        v.getLayoutParams().width = App.width - Utils.dip2px(getContext(), 65);


        titleText = (EditText) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        // The movement method lets text longer than the view scroll inside it.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SpeechRadarView radarView = (SpeechRadarView) findViewById(R.id.speechRadarView);
        radarView.stopPlay();
    }

    public DeepSeekDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public DeepSeekDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public void updateTitle(String title) {
        this.title = title;
        // An empty or null title still replaces the field but leaves the shown text unchanged.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }

    public void updateContent(String content) {
        this.content = content;
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
    }

    public void startAnimation() {
        SpeechRadarView radarView = (SpeechRadarView) findViewById(R.id.speechRadarView);
        // Fades alpha from 0 to 1 over 500 ms while making the view visible and starting playback.
        ObjectAnimator animator = ObjectAnimator.ofFloat(radarView, "alpha", 0f, 1f);
        animator.setDuration(500);
        animator.start();
        radarView.setVisibility(View.VISIBLE);
        radarView.startPlay(0);
    }

    public void stopAnimation() {
        SpeechRadarView radarView = (SpeechRadarView) findViewById(R.id.speechRadarView);
        // Reverse of startAnimation: alpha goes from 1 to 0 over 500 ms, then the view is hidden
        // and playback is stopped.
        ObjectAnimator animator = ObjectAnimator.ofFloat(radarView, "alpha", 1f, 0f);
        animator.setDuration(500);
        animator.start();
        radarView.setVisibility(View.INVISIBLE);
        radarView.stopPlay();
    }


    public DeepSeekDialog setClickListener(DeepSeekDialog.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface OnClickListener {
        void onLeftClick();

        void onRightClick(String content);
    }
}
