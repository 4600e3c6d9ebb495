/*
 * Base activity that shows a lock dialog after five minutes without touch and a disconnect dialog
 * while a disconnect is pending. A Timer started in onCreate and onResume, and restarted on each
 * touch release, posts the string "lockScreen" on EventBus when it fires. onMessageEvent receives
 * that string and the DISCONNECT and RECONNECT strings on the main thread and shows, hides or
 * defers the two dialogs. Both dialog fields are static and so are shared by every subclass. The
 * disconnect dialog is kept away while the lock dialog is up and shown again after it closes if no
 * reconnect came.
 */
package com.app.ral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.event.StringEvent;
import com.app.ral.views.dialogs.LockScreenDialog;
import com.app.ral.views.dialogs.MqttDisDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class CBaseActivity extends BaseActivity {
    /**
     * While this is non-null the touch handler leaves the timer alone, so the countdown stays
     * stopped while the screen is locked.
     */
    private static LockScreenDialog lockScreenDialog;
    private static MqttDisDialog disconnectDialog;
    private Timer timer = null;
    /**
     * Set by DISCONNECT and cleared by RECONNECT or by the user closing the disconnect dialog; the
     * lock dialog's dismiss listener reads it to bring that dialog back.
     */
    private boolean mqtt_discon = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);//注册订阅者
        startTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);//注销订阅者
        stopTimer();
        if (lockScreenDialog != null) {
            lockScreenDialog.dismiss();
            lockScreenDialog = null;
        }
        // The owner check leaves a disconnect dialog that belongs to another activity in place,
        // since the static field is shared.
        if (disconnectDialog != null && disconnectDialog.getOwnerActivity() == this) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
        // Pausing unlocks the screen; the dismiss listener then sees a non-resumed state and skips
        // the timer, and onResume restarts it.
        if (lockScreenDialog != null) {
            lockScreenDialog.dismiss();
            lockScreenDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Down cancels the countdown and up starts a fresh one, so the five minutes count from the
        // last release; nothing changes while the lock dialog is showing.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (lockScreenDialog == null) {
                    stopTimer();//按下停止定时器，并清空之前的定时
                }
                break;
            case MotionEvent.ACTION_UP:
                if (lockScreenDialog == null) {
                    startTimer();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event.equals(StringEvent.DISCONNECT)) {
            mqtt_discon = true;

            // While locked only the flag is set, so the lock dialog's dismiss listener can show
            // this dialog later.
            if (disconnectDialog == null && lockScreenDialog == null) {
                disconnectDialog = new MqttDisDialog(this);
                disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        disconnectDialog = null;
                        // A dismissal by the user also clears the flag, so the dialog does not
                        // come back after the next unlock.
                        mqtt_discon=false;
                    }
                });
                disconnectDialog.show();
            }

        }
        if(event.equals(StringEvent.RECONNECT)){
            mqtt_discon = false;
            if(disconnectDialog!=null){
                disconnectDialog.dismiss();
                disconnectDialog = null;
            }

        }

        // The lock removes any disconnect dialog first but keeps mqtt_discon, so that dialog
        // reappears once the lock is dismissed.
        if (event.equals("lockScreen")) {
            if(disconnectDialog!=null){
                disconnectDialog.dismiss();
                disconnectDialog = null;
            }
            if (lockScreenDialog == null) {
                lockScreenDialog = new LockScreenDialog(this);
                lockScreenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        lockScreenDialog = null;
                        // 暂停时关闭的不重启计时，恢复时 onResume 再启动
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            startTimer();
                        }
                        if(mqtt_discon&&disconnectDialog==null){
                            disconnectDialog = new MqttDisDialog(CBaseActivity.this);
                            disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    disconnectDialog = null;
                                    mqtt_discon=false;
                                }
                            });
                            disconnectDialog.show();
                        }
                    }
                });
                lockScreenDialog.show();
            }
        }
    }

    /**
     * Synchronized on the activity, the same monitor as the task's block, so a firing task and
     * start or stop calls do not interleave on timer. The task runs once after 5 * 60 * 1000 =
     * 300000 ms and nulls the field so the next start can schedule again.
     */
    private synchronized void  startTimer(){
        System.out.println("start lock time.");
        // A start while a countdown is running does nothing, so onResume right after onCreate
        // neither resets nor doubles it.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (CBaseActivity.this) {
                        if(timer != null){
                            timer.cancel();
                            timer = null;
                        }
                    }
                    // Posted from the timer thread outside the lock; ThreadMode.MAIN delivers it
                    // to onMessageEvent on the main thread.
                    EventBus.getDefault().post("lockScreen");
                }
            }, 5 * 60 * 1000);
        }
    }

    private synchronized void stopTimer(){
        System.out.println("stop lock time.");
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }
}
