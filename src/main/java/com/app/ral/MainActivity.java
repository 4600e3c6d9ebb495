/*
 * Main screen: a three-page ViewPager for home, room and me fragments, switched by a popup menu.
 * initDatas builds the home fragment from LocalControl's current system state and installs the
 * adapter, then asks SystemBiz for the latest version and opens an upgrade dialog if it is newer.
 * The adapter reads and fills the activity's fragment fields, creating the room and me pages on
 * first use. Activity results, and permission results it does not handle itself, are passed to
 * every fragment, nested ones included. A RECONNECT StringEvent refreshes the home page, and the
 * room page once it is initialised.
 */
package com.app.ral;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.StringEvent;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.home.HomeFragment;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomFragment;
import com.app.ral.utils.LocalControl;
import com.app.ral.views.MenuPop;
import com.app.ral.views.dialogs.VersionUpGradeDialog;
import com.elvishew.xlog.XLog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/***
 * 主页面
 */
public class MainActivity extends CBaseActivity {

	private ViewPager viewpager;
	private HomeFragment homeFragment;
	private MeFragment meFragment;
	private RoomFragment roomFragment;

	private View btn_menu;
	private MenuPop menuPop;

	/**
	 * Time of the last back press that only showed the toast; starting at 0 makes the first press
	 * always warn.
	 */
	long exitTime = 0L;

   	protected Handler handler;

	@Override
	public void initViews() {
		btn_menu = getView(R.id.btn_menu);
		viewpager = (ViewPager) getView(R.id.viewpager);
	}

	@Override
	public void initListeners() {
        // Width and height both get getViewWidth(160), so the button is square.
        btn_menu.getLayoutParams().width = btn_menu.getLayoutParams().height = getViewWidth( 160);
        btn_menu.setOnClickListener(view -> {
			// Any open popup is closed first so only one menu shows at a time; choices go to
			// changeMenu and closing restores the window alpha.
			if (menuPop != null) {
				menuPop.dismiss();
				menuPop = null;
			}
			menuPop = new MenuPop(MainActivity.this);
			menuPop.setMenuSelectListener(this::changeMenu);
			menuPop.setOnDismissListener(() -> showPopBg(false));
			menuPop.showAsDropDown(view, 200,-getViewHeight(10));

			showPopBg(true);
		});

		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Keeps fragment on the page being scrolled, creating room and me on demand just
				// as the adapter does, so both share one instance.
				switch (position) {
					case 0:
						fragment = homeFragment;
						break;
					case 1:
						if (roomFragment == null) {
							roomFragment = new RoomFragment();
						}
						fragment = roomFragment;
						break;
					default:
						if (meFragment == null) {
							meFragment = new MeFragment();
						}
						fragment = meFragment;
						break;
				}
			}

			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private void showPopBg(boolean gray) {
		final WindowManager.LayoutParams wlBackground = getWindow().getAttributes();
		// Alpha 0.7 dims the whole activity window while the popup is open, and 1.0 restores it.
		wlBackground.alpha = gray ? 0.7f : 1.0f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setAttributes(wlBackground);
	}

	@Override
	public void initDatas() {
		refreshBoxs();
		checkAppUpdate();
	}

	private VersionUpGradeDialog upGradeDialog;
	//检测app 新版本
	private void checkAppUpdate(){
		SystemBiz.appVersion(this, (OnHttpRequestListener<AppVersionBean>) (status, msg, bean) -> {
			if(bean!=null){
				// Only a strictly larger number triggers the dialog, e.g. server 111 against
				// installed 110; an equal or lower number, or a null bean, does nothing.
				if(bean.number>Utils.obtainVersionCode(getApplicationContext())){
					appUpdate(bean);
				}
			}
		});
	}
	//软件版本更新
	private void appUpdate(final AppVersionBean versionBean){
		upGradeDialog = new VersionUpGradeDialog(this).
				setUpgradeText(versionBean.msg).setUpgradeUrl(versionBean.downloadUrl);
		// Back presses and outside taps cannot close the dialog, leaving only its own controls.
		upGradeDialog.setCancelable(false);
		upGradeDialog.setCanceledOnTouchOutside(false);
		upGradeDialog.show();
	}

	private void refreshBoxs(){
		refreshSystemState();
	}

	private void refreshSystemState(){
		// Each call makes a new HomeFragment with the current system state and a new adapter; an
		// offscreen limit of 2 keeps all three pages alive once built.
		homeFragment = new HomeFragment(LocalControl.getInstance().getCurSystemState());
		fragment=homeFragment;
		viewpager.setAdapter(new FragmentAdapter(getSupportFragmentManager(),
				MainActivity.this));
		viewpager.setOffscreenPageLimit(2);
	}


	/**
	 * Casts its context to MainActivity to reach the fragment fields, so it must be given a
	 * MainActivity, with homeFragment set before page 0 is requested.
	 */
	static class FragmentAdapter extends FragmentStatePagerAdapter {
		private final Context context;

		public FragmentAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.context = context;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {

				case 0:
        			return ((MainActivity) context).homeFragment;

				case 1:
					if (((MainActivity) context).roomFragment == null) {
						((MainActivity) context).roomFragment = new RoomFragment();
					}
					return ((MainActivity) context).roomFragment;

				case 2:
				default:
					if (((MainActivity) context).meFragment == null) {
						((MainActivity) context).meFragment = new MeFragment();
					}
					return ((MainActivity) context).meFragment;
			}
		}

		//刷新fragment
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every data change rebuild all pages instead of keeping the
			// existing ones.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}


	/**
	 * Menu types 0, 1 and 2 select home, room and me; any other value is ignored.
	 */
	private void changeMenu(int type) {
		switch (type) {
			case 0://home
				viewpager.setCurrentItem(0);
				break;
			case 1://room
				viewpager.setCurrentItem(1);
				break;
			case 2://my
				viewpager.setCurrentItem(2);
				break;
			default:
				break;
		}
	}

	@Override
	public int getContentView() {
		return R.layout.main_layout;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The activity's own handling runs first, then each fragment gets the same request code,
		// result code and data.
		eachPage(getSupportFragmentManager(), page -> page.onActivityResult(requestCode, resultCode, data));
	}

	/**
	 * Hands a result on to every page, those in the right-hand panels too.
	 */
	private static void eachPage(FragmentManager manager, Consumer<Fragment> call) {
		// Depth-first: each page is called before its own child pages, so fragments at any nesting
		// depth get the call.
		for (Fragment page : manager.getFragments()) {
			call.accept(page);
			eachPage(page.getChildFragmentManager(), call);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 111 retries the upgrade on grant and 123 only warns on denial, both returning
		// before super; an empty result array falls through to super without forwarding, and any
		// other code goes to every fragment and then to super.
		if(requestCode==111){//检查App存储权限
			if (grantResults.length > 0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//同意 权限 重新 更新软件
				if(upGradeDialog!=null){
					upGradeDialog.startVersionUpGrade();
				}
				return;
			}else if(grantResults.length > 0&&grantResults[0] == PackageManager.PERMISSION_DENIED){
				ToastUtils.showLong(this,"需要前往手机设置 授权App存储相关权限才能正常下载更新版本（如相册）",Gravity.CENTER);
				return;
			}
		}else if(requestCode == 123){
			if (grantResults.length > 0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//同意 录音权限 才能使用 小睿语音
				return;
            }else if(grantResults.length > 0&&grantResults[0] == PackageManager.PERMISSION_DENIED){
                ToastUtils.showLong(this,"需要前往手机设置 授权App录音权限才可以正常使用小睿语音控制",Gravity.CENTER);
                return;
            }
        }else{
			eachPage(getSupportFragmentManager(), page -> page.onRequestPermissionsResult(requestCode, permissions, grantResults));//fragment的权限回调
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		// A second press within 2000 ms finishes the activity and exits the process; otherwise it
		// shows the toast and starts a new 2000 ms window.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			ToastUtils.showShort(getApplicationContext(), getString(R.string.double_click_exit));
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

        // Dismissing here keeps the upgrade dialog from outliving the activity.
        if(upGradeDialog!=null){
            upGradeDialog.dismiss();
            upGradeDialog = null;
        }
	}

	/**
	 * Runs on an EventBus background thread; the catch also covers roomFragment being null until
	 * page 1 has been built, logging instead of throwing.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onMessageEvent(StringEvent event) {
		if(event.getTitle().equals(StringEvent.RECONNECT)) {
			try {
				System.out.println("mainActivity refreshData");
    			homeFragment.refreshData();
        		if (roomFragment.isInit) {//如果房间fragment 界面已经创建
					roomFragment.refreshData();
                }
			} catch (Exception e) {
				XLog.e("onMessageEvent failured, exception->", e);
			}
		}
	}
}
