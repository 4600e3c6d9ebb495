/*
 * Dialog whose window sits at the bottom, with no title and no default frame. It enters and leaves
 * with the platform's input-method animation, like a keyboard.
 */
package com.app.devlib.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

/**
 * A dialog that slides up from the bottom of the screen.
 */
public class UpPopBottomDialog extends Dialog {

    public UpPopBottomDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this runs before
        // super.onCreate and before any subclass's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // An empty ColorDrawable is transparent and replaces the default dialog frame background.
        window.setBackgroundDrawable(new ColorDrawable());
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(android.R.style.Animation_InputMethod);
    }
}
