package com.app.devlib.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A page of RightDialogFragment, made by class name: initViews, initListeners, then initDatas once its view exists.
 */
public abstract class BaseCompatFragment extends BaseFragment {

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initDatas();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // super runs first so isInit is already true when the init steps run.
        super.onViewCreated(view, savedInstanceState);
        initViews();
        initListeners();
        initDatas();
    }

    /**
     * Goes through BaseFragment.getView(id), so it only works while the fragment's view exists.
     */
    public <T extends View> T findViewById(int id) {
        return getView(id);
    }
}
