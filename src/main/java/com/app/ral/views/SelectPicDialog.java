/*
 * Bottom dialog offering take-photo, pick-photo and cancel. The first two call the
 * PhotoChooseListener, while cancel only dismisses. setPhotoChooseListener must be called before
 * the user can tap an entry.
 */
package com.app.ral.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.app.devlib.views.UpPopBottomDialog;
import com.app.ral.R;

/**
 * Asks whether to take a photo or pick one.
 */
public class SelectPicDialog extends UpPopBottomDialog {
    private PhotoChooseListener photoChooseListener;

    public interface PhotoChooseListener {
        void takePhoto();

        void pickPhoto();
    }

    public SelectPicDialog(Activity activity) {
        super(activity);
    }

    public void setPhotoChooseListener(PhotoChooseListener photoChooseListener) {
        this.photoChooseListener = photoChooseListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the base's no-title request comes before the content is
        // set.
        setContentView(R.layout.select_pic_dialog);
        // Stretches the window to full width at the height of its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The dialog stays open after a choice; the listener decides whether to dismiss it.
        findViewById(R.id.take_photo_tv).setOnClickListener(v -> photoChooseListener.takePhoto());
        findViewById(R.id.pick_photo_tv).setOnClickListener(v -> photoChooseListener.pickPhoto());
        findViewById(R.id.cancel_tv).setOnClickListener(v -> dismiss());
    }
}
