/*
 * Startup screen that scales its two banner images to the screen width, opens the event bus with
 * this device's IPv4 address, loads the app config and shows a gateway initialization dialog. When
 * the init-config stage message arrives through the bus, the dialog is marked as a success or a
 * failure. Dismissing the dialog calls goHome, which opens MainActivity.
 */
package com.app.ral;

import android.content.Intent;
import android.widget.ImageView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.AppData;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.utils.LocalControl;
import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Objects;

public class Welcome extends BaseActivity {
    /**
     * Static, so it outlives any single Welcome instance. onDestroy closes it, and
     * receiveSystemStage relies on initDatas having already assigned it.
     */
    private static LoadingDialog loadingDialog;

    @Override
    public void initViews() {
        App.getScreenSize(Welcome.this);
        ImageView topImg = (ImageView) findViewById(R.id.top_img);
        ImageView bottomImg = (ImageView) findViewById(R.id.bottom_img);
        // Sizes are scaled from a 1920-wide design in integer math, multiplying before dividing.
        // For example, App.width 1280 gives a top height of 610*1280/1920 = 406.
        topImg.getLayoutParams().height = 610 * App.width / 1920;
        bottomImg.getLayoutParams().width = 373 * App.width / 1920;
        // The height follows the computed width at the image's 373:139 ratio, so a width of 248
        // gives 139*248/373 = 92.
        bottomImg.getLayoutParams().height = 139 * bottomImg.getLayoutParams().width / 373;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.close();
        }
        // Unregistering stops the bus from delivering stage messages to a destroyed activity.
        EventBusUtil.unregister(this);
    }

    @Override
    public void initListeners() {
        EventBusUtil.register(this);
        // Registration comes first, so this activity is already subscribed when the bus is opened.
        ReallinksEventBus.of().setIp(getDeviceIpAddress()).open(getApplicationContext());
    }

    /**
     * Returns the first IPv4 address on an interface that is up and not loopback, in enumeration
     * order. IPv6 addresses are skipped, and null is returned when nothing matches or enumeration
     * throws.
     */
    public String getDeviceIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            XLog.e("getDeviceIpAddress failured, exception->", e);
        }
        return null;
    }

    @Override
    public void initDatas() {
        ApiRequest.getInstace().init(this, "https://app.edgegateway.example/");
        ApiRequest.getInstace().init(getApplicationContext(), "https://app.edgegateway.example/");
        // AppData.appConf is replaced only when a bean comes back, so an empty result keeps the
        // previous value.
        SystemBiz.getAppConfig(this, (status, text, bean) -> {
            if (bean != null) {
                AppData.appConf = bean.appConf;
            }
        });
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setLoadingText(LocalControl.getEdgeMac() + " 网关初始化中")
                .setSuccessText("网关初始化完成")
                .setFailedText("网关初始化失败")
                .setInterceptBack(false)
                .setLoadSpeed(LoadingDialog.Speed.SPEED_ONE)
                .show();
        loadingDialog.setDimissListener(this::goHome);
    }

    private void goHome() {
        openActivity(new Intent(Welcome.this, MainActivity.class), true);
    }

    @Subscribe
    public void receiveSystemStage(SystemStageMessage msg) {
        // Other subtypes are ignored. The dialog is updated on the UI thread whatever thread
        // delivers the message, and Objects.equals treats a null return code as a failure instead
        // of throwing.
        if (msg.getSubType().equals(RLEventType.INIT_INITCONFIG.getSubType())) {
            runOnUiThread(() -> {
                if (Objects.equals(msg.getRetCode(), HVACError.NONE.code)) {
                    loadingDialog.loadSuccess();
                } else {
                    loadingDialog.loadFailed();
                }
            });
        }
    }

    @Override
    public int getContentView() {
        return R.layout.welcome;
    }

}
