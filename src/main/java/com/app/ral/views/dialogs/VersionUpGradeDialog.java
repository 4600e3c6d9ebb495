/*
 * Shows an upgrade offer whose text and download URL are set through the chained setters before
 * the dialog is shown, because onCreate reads upgradeText once, when the view is built. Tapping
 * right_tv starts the upgrade only if the storage-write permission check passes.
 */
package com.app.ral.views.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.app.devlib.util.ConstData;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.utils.UpdateVersion;

/**
 * Offers a new app version; upgrading downloads and installs it once storage may be written (else asks, code 111).
 */
public class VersionUpGradeDialog extends Dialog {
    /**
     * Must be an Activity, because both the permission check and UpdateVersion cast it.
     */
    private final Context context;
    private String upgradeText;
    private String upgradeUrl;

    public VersionUpGradeDialog(Context context) {
        super(context, R.style.DialogStyle);
        this.context = context;
    }

    public VersionUpGradeDialog setUpgradeText(String upgradeText) {
        this.upgradeText = upgradeText;
        return this;
    }

    public VersionUpGradeDialog setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_upgrade_dialog);
        ((TextView) findViewById(R.id.content_tv)).setText(upgradeText);
        // When the check returns false, nothing more happens here, so the upgrade needs a later
        // tap or a direct call to startVersionUpGrade.
        findViewById(R.id.right_tv).setOnClickListener(v -> {
            if (Utils.checkPermession((Activity) context, ConstData.PERMESSION_WRITE_EXTERNAL_STORAGE, 111)) {
                startVersionUpGrade();
            }
        });
    }

    public void startVersionUpGrade() {
        // The dialog is dismissed before the URL is handed to UpdateVersion.
        dismiss();
        UpdateVersion.updateVersion((Activity) context, upgradeUrl);
    }
}
