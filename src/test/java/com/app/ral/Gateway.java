package com.app.ral;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.ral.home.HomeFragment;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.room.RoomFragment;
import com.app.ral.utils.RalConstData;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.HvacDevices;
import standin.IotCloud;
import standin.TeslaApi;
import standin.TuyaCloud;
import standin.VendorCloud;
import standin.XiaomiService;
import standin.YYGateway;

/**
 * The gateway tablet's surroundings on this machine: Debian's mosquitto (started when none listens), the IoT-cloud,
 * device and car stand-ins, and the engine's settings pointing at them; then the app from Welcome, as it starts, and what its
 * screens show.
 */
public class Gateway {
    /**
     * Resolved against the working directory of the test run.
     */
    public static final File INSTALLATION = new File("stubs/standin/installation");
    public static final String GATEWAY_ID = "A4:5E:60:C1:22:01";
    public static final int BROKER_PORT = 1883;
    public static final int SLAVE_PORT = 1502;
    public static HvacDevices devices;
    public static IotCloud cloud;
    public static TeslaApi car;
    public static TuyaCloud tuya;
    public static XiaomiService xiaomi;
    public static YYGateway yy;
    public static VendorCloud vendorCloud;

    /**
     * The vendor cloud and broker start first because IotCloud is given the broker port.
     * baseconfig.json holds only the domain that cloud.start returned.
     */
    public static void startStandIns(Context context) throws Exception {
        startVendorCloud(context);
        devices = new HvacDevices().start();
        car = new TeslaApi().start();
        tuya = new TuyaCloud("standin-client", "standin-secret").start();
        tuya.device("601").put("switch_1", false).put("mode", "normal").put("countdown_1", 0);
        tuya.device("602").put("switch_1", false);
        xiaomi = new XiaomiService("127.0.0.1", "standin-token").start();
        yy = new YYGateway("YY0001", "A4:5E:60:C1:30:01", Map.of("11", "回家模式", "12", "离家模式")).start();
        cloud = new IotCloud(INSTALLATION, BROKER_PORT);
        String domain = cloud.start();
        FileUtils.writeStringToFile(new File(context.getFilesDir(), "baseconfig.json"), "{\"domain\":\"" + domain + "\"}", StandardCharsets.UTF_8);
        // The engine reads the gateway's MAC from this file, and it is set to GATEWAY_ID.
        CommonUtils.setProperty(context.getFilesDir() + "/temp/tempconfig.properties", "mac_address", GATEWAY_ID);
        siteSystems(context);
    }

    /**
     * The site's other systems that the engine serves: a building system's Modbus slave (temp/slave, TCP port
     * SLAVE_PORT) and LocalControl (temp/LocalControl, stopped with this JVM).
     */
    public static void siteSystems(Context context) throws Exception {
        File temp = new File(context.getFilesDir(), "temp");
        FileUtils.writeStringToFile(new File(temp, "slave"), "{\"tcp\":{\"port\":" + SLAVE_PORT + ",\"slaveId\":1}}", StandardCharsets.UTF_8);
        FileUtils.copyFile(new File("stubs/standin/LocalControl"), new File(temp, "LocalControl"));
        new File(temp, "LocalControl").setExecutable(true);
        // Registered on every call, so calling this twice adds a second hook.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // the leaves first (its mosquitto): LocalControl then ends and is reaped, and no later start finds it running
            ProcessHandle.current().descendants().filter(process -> process.children().findAny().isEmpty()).forEach(ProcessHandle::destroy);
            // Waits up to 5 s per child. completeOnTimeout keeps join from blocking JVM exit on a
            // child that does not end.
            ProcessHandle.current().children().forEach(child -> child.onExit().completeOnTimeout(child, 5, TimeUnit.SECONDS).join());
        }));
    }

    /**
     * The app's vendor cloud and what the tablet has for it: the broker that the cloud's MQTT settings name, an Android
     * id, and Retrofit answering on the main thread, as it does when it finds Android's VM.
     */
    public static void startVendorCloud(Context context) throws Exception {
        startBroker();
        androidId(context);
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform", true, Gateway.class.getClassLoader());
        System.setProperty("java.vm.name", vm);
        vendorCloud = new VendorCloud(INSTALLATION).start();
    }

    /**
     * The tablet's Android id, which the app's requests carry (App reads it when it is created).
     */
    public static void androidId(Context context) {
        // A fixed id, so request signatures and the MQTT client id are the same on every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a45e60c12201");
        App.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Anything already listening on BROKER_PORT counts as the broker. Waits at most 50 × 100 ms =
     * 5 s, then returns even if nothing listens yet.
     */
    private static void startBroker() throws Exception {
        if (listening()) {
            return;
        }
        Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(BROKER_PORT))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        for (int i = 0; i < 50 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // Each probe gives up after 200 ms.
            socket.connect(new InetSocketAddress("127.0.0.1", BROKER_PORT), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Launches Welcome and runs the main looper alongside the engine's threads until Welcome opens MainActivity;
     * each text the loading dialog shows goes to loadingTexts.
     */
    public static MainActivity open(Consumer<String> loadingTexts) throws InterruptedException {
        ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class).setup();
        String shown = null;
        Intent next = null;
        long deadline = System.currentTimeMillis() + 120000;
        while (next == null && System.currentTimeMillis() < deadline) {
            ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            String text = ((TextView) content.getChildAt(0)).getText().toString();
            if (!text.equals(shown)) {
                loadingTexts.accept(shown = text);
            }
            idle(100);
            next = shadowOf(welcome.get()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * The real sleep lets the engine's threads run. The paused main looper is then advanced by the
     * same time.
     */
    public static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the first fragment of the type and throws if none is attached.
     */
    private static View page(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName());
    }

    /**
     * The home page: mode, scene, fan speed, and each air-quality value.
     */
    public static List<String> home(MainActivity activity) {
        View home = page(activity, HomeFragment.class);
        List<String> lines = new ArrayList<>();
        // A negative index means no mode is selected, shown as 关.
        int mode = ((ModeAdapter) ((RecyclerView) home.findViewById(R.id.mode_listview)).getAdapter()).getSelectModeIndex();
        lines.add("模式: " + (mode < 0 ? "关" : RalConstData.MODE_TITLES.get(mode)));
        // Scenes are read from the resource each background was created from. Leave-home wins when
        // both show on.
        boolean leaveHome = shadowOf(home.findViewById(R.id.leave_home_img).getBackground()).getCreatedFromResId() == R.mipmap.intelligent_mode_on;
        boolean smart = shadowOf(home.findViewById(R.id.intelligent_img).getBackground()).getCreatedFromResId() == R.mipmap.intelligent_mode_on;
        lines.add("场景: " + (leaveHome ? "离家模式" : smart ? "智能模式" : "—"));
        lines.add("风速: " + ((TextView) home.findViewById(R.id.windspeed_tv)).getText());
        RecyclerView air = home.findViewById(R.id.airinfo_listview);
        // Covers only the item views currently attached, not every item in the adapter.
        for (int i = 0; i < air.getChildCount(); i++) {
            lines.add("空气质量 " + text(air.getChildAt(i), R.id.airquality_title_tv) + ": "
                    + text(air.getChildAt(i), R.id.airquality_tv) + text(air.getChildAt(i), R.id.airquality_unit_tv));
        }
        return lines;
    }

    /**
     * The rooms page: each room card's name, temperature and humidity.
     */
    public static List<String> rooms(MainActivity activity) {
        List<String> lines = new ArrayList<>();
        collectRooms(page(activity, RoomFragment.class), lines);
        return lines;
    }

    /**
     * Recursion stops at a list_item, so a list_item nested inside another is not reported.
     */
    private static void collectRooms(View view, List<String> lines) {
        if (view.getId() == R.id.list_item) {
            lines.add("房间 " + text(view, R.id.room_title_tv) + ": " + text(view, R.id.room_temp_tv) + " " + text(view, R.id.room_humidity_tv));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectRooms(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
