/*
 * Base screen with a fixed start-up order. It first records the screen size, then sets the layout
 * from getContentView, then calls initViews, initListeners and initDatas in turn. Listeners can
 * therefore rely on views already being found, and data loading can rely on listeners already
 * being set. It also scales sizes from the 1920 x 1080 design to the real screen.
 */
package com.app.devlib.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.app.devlib.app.App;

public abstract class BaseActivity extends AppCompatActivity {
    protected Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so App.width and App.height are set before subclasses size any views; until
        // then getViewWidth and getViewHeight return 0.
        App.getScreenSize(this);
        setContentView(getContentView());
        initViews();
        initListeners();
        initDatas();
    }

    public abstract int getContentView();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initDatas();

    public View getView(int id) {
        return findViewById(id);
    }

    // sizes are given on a 1920 x 1080 design
    public static int getViewWidth(int px) {
        // Multiplies before dividing to keep integer precision: 960 design px on a 1280-wide
        // screen gives 960 * 1280 / 1920 = 640.
        return px * App.width / 1920;
    }

    public static int getViewHeight(int px) {
        // Uses the same scaling against the 1080 design height: 540 on a 720-high screen gives
        // 360.
        return px * App.height / 1080;
    }

    /**
     * finish comes after startActivity, so the next screen is already requested by the time this
     * one closes.
     */
    public void openActivity(Intent intent, boolean finishSelf) {
        startActivity(intent);
        if (finishSelf) {
            finish();
        }
    }
}
