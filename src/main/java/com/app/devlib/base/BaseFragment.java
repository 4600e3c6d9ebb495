/*
 * Base fragment that inflates getContentView and sets isInit once its view exists. It offers typed
 * view lookup and the same design-to-screen scaling as BaseActivity. It is also its own click
 * listener with an empty default, so subclasses can pass this to setOnClickListener and override
 * onClick.
 */
package com.app.devlib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Becomes true in onViewCreated and is not reset anywhere here, so it stays true after the
     * view is destroyed.
     */
    public boolean isInit;

    public BaseFragment() {
    }

    public abstract int getContentView();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getContentView(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isInit = true;
    }

    public <T extends View> T getView(int id) {
        // Unchecked cast to the caller's type. Fragment.getView() is null before onCreateView and
        // after the view is destroyed, so call this only while the view exists.
        return (T) getView().findViewById(id);
    }

    public int getViewWidth(int px) {
        return BaseActivity.getViewWidth(px);
    }

    public int getViewHeight(int px) {
        return BaseActivity.getViewHeight(px);
    }

    @Override
    public void onClick(View v) {
    }
}
