package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.app.ral.R;

/**
 * Says that the connection to the cloud is lost, until it is back.
 */
public class MqttDisDialog extends Dialog {

    /**
     * Nothing in this class dismisses the dialog, so whoever shows it must close it when the
     * connection returns.
     */
    public MqttDisDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mqtt_dis_dialog);
    }
}
