/*
 * Shows a full-height dialog pinned to the right edge of the screen and hosts child fragments
 * inside it, each created by reflection from a class name. onViewCreated registers a local
 * broadcast receiver and then loads the first child named by the FRAGMENT_PATH argument. Later
 * broadcasts with the same action either swap in another child, hiding the current one, or dismiss
 * the dialog. The field fragment tracks the child in front, and onDestroy unregisters the
 * receiver.
 */
package com.app.devlib.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.R;
import com.app.devlib.util.Utils;

import java.lang.reflect.Field;

public class RightDialogFragment extends DialogFragment {
    /**
     * Local broadcast action the receiver listens on; the int extra "action" selects ACTION_BACK,
     * ACTION_CLOSE or ACTION_NEW, and the FRAGMENT_PATH extra carries a fully qualified Fragment
     * class name.
     */
    public static final String RIGHTDIALOGFRAGMENT_ACTION = "com.app.devlib.base.rightdialogfragment_action";
    public static final String FRAGMENT_PATH ="fragment_path";
    public static final int ACTION_BACK = 0;
    public static final int ACTION_CLOSE = 1;
    public static final int ACTION_NEW = 2;
    /**
     * Child currently in front; switchContent hides it and then points this field at the new
     * child.
     */
    private Fragment fragment;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        View decorView = window.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        // An empty ColorDrawable replaces the themed window background, so only the inflated
        // layout draws.
        window.setBackgroundDrawable(new ColorDrawable());
        WindowManager.LayoutParams wl = window.getAttributes();
        BaseActivity ma = (BaseActivity) getActivity();

        // Width comes from BaseActivity.getViewWidth, height fills the screen and right gravity
        // pins the window to the right edge.
        wl.width = BaseActivity.getViewWidth(1280);
        wl.height = WindowManager.LayoutParams.MATCH_PARENT;
        wl.gravity = Gravity.RIGHT;
        window.setAttributes(wl);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // On Android N and later, reflection writes a hidden DecorView field so the
                    // status bar scrim is transparent as well; any failure here is swallowed and
                    // the dialog keeps the default scrim.
                    Class decorViewClazz = Class.forName("com.android.internal.policy.DecorView");
                    Field field = decorViewClazz.getDeclaredField("mSemiTransparentStatusBarColor");
                    field.setAccessible(true);
                    field.setInt(window.getDecorView(), Color.TRANSPARENT);  //改为透明
                } catch (Exception e) {
                }
            }
        }
        return dialog;
    }

    public int getTheme() {
        return R.style.MyDialogStyleRight;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in the public field view so findViewById below can search it.
        view = inflater.inflate(R.layout.right_fragment_dialog_layout, null);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The receiver is registered before the first child loads and stays registered until
        // onDestroy, so broadcasts sent while the dialog exists reach it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(RIGHTDIALOGFRAGMENT_ACTION));
        super.onViewCreated(view, savedInstanceState);
        // Arguments must be present and hold FRAGMENT_PATH; the same Bundle is handed on to the
        // child.
        loadFragment(getArguments().getString(FRAGMENT_PATH));
    }

    private void loadFragment(String path) {
        try {
            // The class needs a public no-argument constructor; any failure is printed and the
            // content container stays empty.
            fragment = (Fragment) Class.forName(path).newInstance();
            fragment.setArguments(getArguments());

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.content, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new instance with the given bundle as its arguments, so switchContent
     * below always takes the add branch for it.
     */
    public void switchContent(String path, Bundle bundle) {
        try {
            Fragment fragment = (Fragment) Class.forName(path).newInstance();
            fragment.setArguments(bundle);
            switchContent(this.fragment, fragment, R.id.content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when from and to are the same instance, changing nothing; otherwise it
     * hides from, adds or reshows to, and returns false. If the activity is finishing it returns
     * false without touching anything. commitAllowingStateLoss lets the switch go through even
     * after state has been saved.
     */
    public boolean switchContent(Fragment from, Fragment to, int containerId) {
        if(getActivity().isFinishing()) return false;
        if (from != to) {
            this.fragment = to;
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (!to.isAdded()) {
                ft.hide(from);
                ft.add(containerId, to).commitAllowingStateLoss();
            } else {
                ft.hide(from);
                ft.show(to).commitAllowingStateLoss();
            }
            return false;
        }
        return true;

    }

    public View view;

    /**
     * The generic return spares callers a cast; the cast is unchecked, so asking for the wrong
     * view type throws ClassCastException where the result is used.
     */
    public <T extends View> T findViewById(int id) {
        return (T) view.findViewById(id);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.hideSoftKeyboard(getActivity());
            // An intent without the action extra is treated as ACTION_BACK.
            int action = intent.getIntExtra("action", ACTION_BACK);
            switch (action){
                case ACTION_BACK:
                    String path =  intent.getStringExtra(FRAGMENT_PATH);
                    // For ACTION_BACK an empty path dismisses the dialog; otherwise the named
                    // class is shown, with the intent's extras as its arguments. ACTION_NEW skips
                    // this empty check and always tries to switch.
                    if(TextUtils.isEmpty(path))
                        dismiss();

                    else
                        switchContent(path, intent.getExtras());
                    break;
                case ACTION_CLOSE:
                    dismiss();
                    break;
                case ACTION_NEW:
                    String path1 =  intent.getStringExtra(FRAGMENT_PATH);
                    switchContent(path1, intent.getExtras());
                    break;
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onViewCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Pops the child back stack down to its first entry, keeping that entry since the flag is 0;
     * an empty back stack is left as it is.
     */
    public void onBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() == 0)
            return;
        FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
        if(entry != null)
            fm.popBackStack(entry.getId(), 0);
    }

}
