/*
 * Shows a full-screen clock made of hour, minute and second flip views, plus date and weekday
 * text. onCreate makes the window transparent, full size, screen-on and immersive, and sets the
 * flip views to the time captured when the dialog object was built. It then starts a one-second
 * Timer whose task posts start() to the UI thread. start() compares the new time with the previous
 * snapshot in oldNumber and flips only the parts that changed; onStop cancels the timer.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.devlib.util.Utils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.views.FlipLayout;
import com.app.ral.views.TimeTAG;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class LockScreenDialog extends Dialog {
    /**
     * Kept so the timer task can reach runOnUiThread. The cast in the task requires this to be a
     * CBaseActivity, otherwise a ClassCastException is thrown on the timer thread.
     */
    private final Context context;
    private Timer timer = null;
    private FlipLayout bit_hour;
    private FlipLayout bit_minute;
    private FlipLayout bit_second;
    // 上一次刷新时的时间
    private Calendar oldNumber = Calendar.getInstance();

    public LockScreenDialog(Context context) {
        super(context, R.style.DialogStyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lockscreen_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Whenever system UI visibility changes, for example when navigation is brought back, the
        // full immersive flag set is applied again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        });

        bit_second = (FlipLayout) findViewById(R.id.bit_flip_3);
        bit_minute = (FlipLayout) findViewById(R.id.bit_flip_2);
        bit_hour = (FlipLayout) findViewById(R.id.bit_flip_1);

        // Sets the initial values with their ranges: 24 for hours, 60 for minutes and seconds.
        bit_hour.flip(oldNumber.get(Calendar.HOUR_OF_DAY), 24, TimeTAG.hour);
        bit_minute.flip(oldNumber.get(Calendar.MINUTE), 60, TimeTAG.min);
        bit_second.flip(oldNumber.get(Calendar.SECOND), 60, TimeTAG.sec);

        Calendar mTime = Calendar.getInstance();
        String ymd_data = Utils.getYMDData(mTime);

        ((TextView) findViewById(R.id.str_ymd)).setText(ymd_data);
        ((TextView) findViewById(R.id.str_week)).setText(Utils.getWeekData(mTime));

        // First run after 1000 ms, then every 1000 ms. TimerTask runs off the UI thread, so the
        // view update is posted to it.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ((CBaseActivity) context).runOnUiThread(() -> {
                    start();
                });
            }

        }, 1000, 1000);


        findViewById(R.id.btn_out).setOnClickListener(v -> {
            dismiss();
        });
    }


    private void fullScreenImmersive(View view) {
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Only API level 19 gets these flags here; on any other version this method does nothing.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // for kitkat only
            view.setSystemUiVisibility(uiOptions);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // 以返回键、点外部或 dismiss 关闭时同样停掉计时
        if (timer != null) {
            // Clearing the reference makes a second stop a no-op.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void show() {
        // The window is shown non-focusable, the immersive flags are applied, and focus is then
        // re-enabled, so the flags are in place before the window can take focus.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        fullScreenImmersive(getWindow().getDecorView());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void start() {
        Calendar mTime = Calendar.getInstance();
        int mHour = mTime.get(Calendar.HOUR_OF_DAY);
        int mMinute = mTime.get(Calendar.MINUTE);
        int mSecond = mTime.get(Calendar.SECOND);

        int oldHour = oldNumber.get(Calendar.HOUR_OF_DAY);
        int oldMinute = oldNumber.get(Calendar.MINUTE);
        int oldSecond = oldNumber.get(Calendar.SECOND);

        String ymd_data = Utils.getYMDData(mTime);
        String week_data = Utils.getWeekData(mTime);
        TextView str_ymd = (TextView) findViewById(R.id.str_ymd);
        TextView str_week = (TextView) findViewById(R.id.str_week);
        // Text is only replaced when the formatted string differs, so the date and weekday are not
        // reset every second.
        if (!str_ymd.getText().equals(ymd_data)) {
            str_ymd.setText(ymd_data);
        }
        if (!str_week.getText().equals(week_data)) {
            str_week.setText(week_data);
        }
        oldNumber = mTime;

        int hourNumber = mHour - oldHour;
        int minuteNumber = mMinute - oldMinute;
        int secondNumber = mSecond - oldSecond;

        if (hourNumber != 0) {
            // Adding the range before the modulo turns a wrap into a forward step: 23 to 0 gives
            // -23, and (-23 + 24) % 24 is 1; seconds going from 59 to 0 likewise give 1.
            bit_hour.smoothFlip((hourNumber + 24) % 24, 24, TimeTAG.hour, false);
        }

        if (minuteNumber != 0) {
            bit_minute.smoothFlip((minuteNumber + 60) % 60, 60, TimeTAG.min, false);
        }

        if (secondNumber != 0) {
            bit_second.smoothFlip((secondNumber + 60) % 60, 60, TimeTAG.sec, false);
        }
    }
}
