/*
 * Edits a start time, an end time and an on/off switch in one dialog that swaps between two views.
 * The detail view shows the start and end texts with the switch. Tapping either text loads its
 * HH:mm value into the hour and minute pickers and swaps to the picker view, recording which text
 * was tapped in isSelectStart. In the picker view the right button writes the picked time back and
 * swaps back; in the detail view it dismisses and reports both times and the switch state. Setters
 * must run before creation, and updateContent needs onCreate to have run, since it uses the views
 * assigned there.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.forward.androids.views.StringScrollPicker;

import com.app.devlib.app.App;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.ArrayList;

public class RuntimeDialog extends Dialog {
    private String left;
    private String right;

    private TextView title_tv;
    private TextView start;
    private TextView end;
    private StringScrollPicker hourPic;
    private StringScrollPicker minPic;
    private View runtime_detail;
    private View runtime_time;
    private View title;
    private View runtime_title_layout;
    /**
     * True after the start text was tapped and false after the end text; decides which text the
     * picked time is written to.
     */
    private boolean isSelectStart;
    private boolean switchStatus;
    private String stime;
    private String etime;

    public RuntimeDialog setStime(String stime) {
        this.stime = stime;
        return this;
    }

    public RuntimeDialog setEtime(String etime) {
        this.etime = etime;
        return this;
    }

    /**
     * The Boolean is unboxed into the field, so passing null throws a NullPointerException.
     */
    public RuntimeDialog setSwitch(Boolean runtimeSwitch) {
        this.switchStatus = runtimeSwitch;
        return this;
    }

    public void updateContent(String stime, String etime, Boolean runtimeSwitch) {
        // A null argument leaves that value and its view unchanged, so callers can update one part
        // alone.
        if (stime != null) {
            this.stime = stime;
            this.start.setText(stime);
        }
        if (etime != null) {
            this.etime = etime;
            this.end.setText(etime);
        }
        if (runtimeSwitch != null) {
            this.switchStatus = runtimeSwitch;
            findViewById(R.id.runtime_switch_tv).setBackgroundResource(runtimeSwitch ?  R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
        }
    }

    public RuntimeDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.runtime_dialog);

        View v = findViewById(R.id.dialog_main);
        v.getLayoutParams().width = App.width - Utils.dip2px(getContext(), 65);

        TextView right_tv = (TextView) findViewById(R.id.right_tv);
        start = (TextView) findViewById(R.id.start_tv);
        end = (TextView) findViewById(R.id.end_tv);
        runtime_detail = findViewById(R.id.runtime_detail_layout);
        runtime_time = findViewById(R.id.runtime_time_layout);
        title = findViewById(R.id.title_layout);
        title_tv = (TextView) findViewById(R.id.se_title);
        hourPic = (StringScrollPicker) findViewById(R.id.view_hour);
        minPic = (StringScrollPicker) findViewById(R.id.view_min);
        runtime_title_layout = findViewById(R.id.runtime_title_layout);
        // Applies the switch state stored before creation; the toggle below flips it locally, and
        // only the confirm path reports it.
        findViewById(R.id.runtime_switch_tv).setBackgroundResource(switchStatus ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);

        right_tv.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(right)) {
            right_tv.setText(right);
        }

        findViewById(R.id.runtime_switch_tv).setOnClickListener(view -> {
            switchStatus = !switchStatus;
            findViewById(R.id.runtime_switch_tv).setBackgroundResource(switchStatus ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
        });

        right_tv.setOnClickListener(v1 -> {
            // The right button's role follows which view is showing: detail visible means confirm,
            // otherwise apply the picker selection.
            if (runtime_detail.getVisibility() == View.VISIBLE) {
                dismiss();
                if (clickListener != null) {
                    clickListener.onRightClick(start.getText().toString(), end.getText().toString(), switchStatus);
                }
            } else {
                runtime_detail.setVisibility(View.VISIBLE);
                runtime_title_layout.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                runtime_time.setVisibility(View.GONE);
                // Selected items are two-digit strings, so hour "08" and minute "05" give "08:05",
                // the same form the start and end taps split.
                String time = hourPic.getSelectedItem() + ":" + minPic.getSelectedItem();
                if (isSelectStart) {
                    start.setText(time);
                } else {
                    end.setText(time);
                }
            }
        });

        start.setOnClickListener(view -> {
            String time = start.getText().toString();
            // The text must hold a colon, or mTime[1] throws ArrayIndexOutOfBoundsException. Each
            // part must match a two-digit picker entry, since indexOf returns -1 otherwise.
            String[] mTime = time.split(":");
            hourPic.setSelectedPosition(hourPic.getData().indexOf(mTime[0]));
            minPic.setSelectedPosition(minPic.getData().indexOf(mTime[1]));
            isSelectStart = true;
            title_tv.setText("开始时间");
            runtime_detail.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            runtime_time.setVisibility(View.VISIBLE);
            runtime_title_layout.setVisibility(View.GONE);
        });

        end.setOnClickListener(view -> {
            String time = end.getText().toString();
            String[] mTime = time.split(":");
            hourPic.setSelectedPosition(hourPic.getData().indexOf(mTime[0]));
            minPic.setSelectedPosition(minPic.getData().indexOf(mTime[1]));
            isSelectStart = false;
            title_tv.setText("结束时间");
            runtime_detail.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            runtime_time.setVisibility(View.VISIBLE);
            runtime_title_layout.setVisibility(View.GONE);
        });

        ArrayList<CharSequence> listH = new ArrayList<>();
        ArrayList<CharSequence> listM = new ArrayList<>();
        // Zero padding makes entries "00" to "23" and "00" to "59", so indexOf on a stored part
        // such as "08" finds position 8.
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                listH.add("0" + i);
            } else {
                listH.add(String.valueOf(i));
            }
        }
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                listM.add("0" + i);
            } else {
                listM.add(String.valueOf(i));
            }
        }
        hourPic.setData(listH);
        minPic.setData(listM);

        // Null times keep the layout's default text, which the start and end taps then parse.
        if (stime != null) {
            start.setText(stime);
        }
        if (etime != null) {
            end.setText(etime);
        }

        // The selection listeners only log; the picked values are read when the right button is
        // pressed.
        hourPic.setOnSelectedListener((picker, position) -> Log.i("select hour->", String.valueOf(picker.getSelectedItem())));
        minPic.setOnSelectedListener((picker, position) -> Log.i("select min->", String.valueOf(picker.getSelectedItem())));

    }

    public RuntimeDialog setLeft(String left) {
        this.left = left;
        return this;
    }

    public RuntimeDialog setRight(String right) {
        this.right = right;
        return this;
    }

    private RuntimeDialog.OnClickListener clickListener;

    public RuntimeDialog setClickListener(RuntimeDialog.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface OnClickListener {
        void onRightClick(String stime, String etime, Boolean runtimeSwitch);

    }
}
