/*
 * Keeps a registry of gateway boxes and their scenes, and talks to them through a broadcast
 * server. batchRead adds an unknown gateway serial to the registry and broadcasts a plain query on
 * port 25878. A query-ack or online message fills in that box's MAC and IP and sends an encrypted
 * get-scenelist request. The reply then replaces that box's scene list. Later sync notifications
 * add, remove or re-id scenes in the list. String events from the event bus pick scenes by name
 * and send encrypted invoke-scene requests on port 25879.
 */
package com.jalnedex.edgehvac.core.server.yunying;

import android.os.Build;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.server.broadcast.BCServer;
import com.jalnedex.edgehvac.core.server.multicast.MCRecMsgInterface;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;
import com.jalnedex.edgehvac.core.utils.AESUtil;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.core.utils.MacUtils;

import io.netty.util.CharsetUtil;

import lombok.Data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class YYUtils implements MCRecMsgInterface {

    /**
     * One scene reported by a gateway, keyed by sid for removal and by name for selection and sid
     * updates.
     */
    @Data
    public static class Scene {
        private String sid;
        private String name;
    }

    /**
     * Registry entry for one gateway, matched everywhere by sn; mac and eth0_ip stay null until a
     * query-ack or online message arrives.
     */
    @Data
    public static class BoxData {
        private String sn;
        private String mac;
        private String eth0_ip;
        private List<Scene> scene = new CopyOnWriteArrayList<>();
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before
     * construction is visible.
     */
    private static volatile YYUtils instance = null;
    /**
     * Copy-on-write, so the loops in updateScene, batchRead and onRecMessage iterate over a
     * snapshot and don't fail when an entry is added during iteration.
     */
    private final List<BoxData> boxData = new CopyOnWriteArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Port for AES-encrypted gateway traffic, used both as the send target and to recognise such
     * senders in onRecMessage; being a constant lets it serve as a case label.
     */
    private final int SPORT = 25879;
    private BCServer bcServer = null;

    /**
     * Registers for event bus delivery, opens the broadcast server on a pool thread, then blocks
     * the caller.
     */
    private YYUtils() {
        EventBusUtil.register(this);
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            try {
                // Assigned from the pool thread; it stays null if open throws, which batchRead
                // checks before sending.
                bcServer = new BCServer()
                        .setMcRecMsgInterface(this)
                        .setRport(25880);
                bcServer.open();
            } catch (Exception e) {
                XLog.e("create BCServer failure, exception->", e);
            }
        });

        // Waits up to two seconds on this instance's monitor, giving the background open time to
        // finish before getInstance returns the object.
        synchronized (this) {
            // 等待两秒
            try {
                wait(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Double-checked locking: the second null test inside the lock keeps two racing callers from
     * both running the blocking constructor.
     */
    public static YYUtils getInstance() {
        if (instance == null) {
            synchronized (YYUtils.class) {
                if (instance == null) {
                    instance = new YYUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Receives String events posted on the event bus and maps them to scene names: "default"
     * selects one fixed name and "leaveHome" another. Every scene with that name on every
     * registered box is invoked, so two boxes that each hold it produce two requests. A failure is
     * logged per scene and the loop goes on. Iterable.forEach needs API 24, so on older Android
     * versions the event does nothing.
     */
    @Subscribe
    private void updateScene(String scene) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boxData.forEach(x -> {
                x.getScene().forEach(y -> {
                    if (scene.equals("default") && y.getName().equals("回家模式")) {
                        try {
                            invokeScene(y.getSid(), x.sn, x.mac);
                            XLog.i("update scene ->" + scene + " name->" + y.name + " sid->" + y.sid);
                        } catch (JsonProcessingException e) {
                            XLog.e("update scene ->" + x.getScene() + " failure, exception->", e);
                        }
                    }

                    if (scene.equals("leaveHome") && y.getName().equals("离家模式")) {
                        try {
                            invokeScene(y.getSid(), x.sn, x.mac);
                            XLog.i("update scene ->" + scene + " name->" + y.name + " sid->" + y.sid);
                        } catch (JsonProcessingException e) {
                            XLog.e("update scene ->" + x.getScene() + " failure, exception->", e);
                        }
                    }
                });
            });
        }
    }

    /**
     * Builds {msg_id, time, src, intent:"scene", type:"invoke-scene", req_list:[{gw_sn, gw_mac,
     * scenes_list:[{sid}]}]}, pretty-prints it as JSON, AES-encrypts it and sends it to SPORT.
     * msg_id and time are numeric millisecond values, read by two separate clock calls.
     */
    private void invokeScene(String sid, String gw_sn, String gw_mac) throws JsonProcessingException {
        Map<String, Object> yy = new HashMap<>();
        yy.put("msg_id", System.currentTimeMillis());
        yy.put("time", System.currentTimeMillis());
        // The source tag uses the eth0 MAC when one is found and otherwise the en0 MAC, each
        // followed by "#reallinks".
        if (MacUtils.getMacAddress("eth0") != null) {
            yy.put("src", MacUtils.getMacAddress("eth0") + "#reallinks");
        } else {
            yy.put("src", MacUtils.getMacAddress("en0") + "#reallinks");
        }
        yy.put("intent", "scene");
        yy.put("type", "invoke-scene");

        Map<String, Object> req_obj = new HashMap<>();
        Map<String, Object> scenes_list = new HashMap<>();
        scenes_list.put("sid", sid);
        ArrayList<Object> scenes_list_array = new ArrayList<>();
        scenes_list_array.add(scenes_list);
        req_obj.put("gw_sn", gw_sn);
        req_obj.put("gw_mac", gw_mac);
        req_obj.put("scenes_list", scenes_list_array);
        ArrayList<Object> req_list_array = new ArrayList<>();
        req_list_array.add(req_obj);
        yy.put("req_list", req_list_array);
        String msg = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(yy);
        bcServer.sendData(SPORT, AESUtil.getInstance().encrypt(msg));
    }

    /**
     * Same envelope as invokeScene, but with msg_id and time as strings, and a req_list entry that
     * has only gw_sn and gw_mac. The gateway's get-scenelist reply is handled in onRecMessage.
     */
    private void getScenelist(String gw_sn, String gw_mac) throws JsonProcessingException {
        Map<String, Object> yy = new HashMap<>();
        yy.put("msg_id", String.valueOf(System.currentTimeMillis()));
        yy.put("time", String.valueOf(System.currentTimeMillis()));
        if (MacUtils.getMacAddress("eth0") != null) {
            yy.put("src", MacUtils.getMacAddress("eth0") + "#reallinks");
        } else {
            yy.put("src", MacUtils.getMacAddress("en0") + "#reallinks");
        }
        yy.put("intent", "scene");
        yy.put("type", "get-scenelist");

        Map<String, Object> req_obj = new HashMap<>();
        req_obj.put("gw_sn", gw_sn);
        req_obj.put("gw_mac", gw_mac);
        ArrayList<Object> req_list = new ArrayList<>();
        req_list.add(req_obj);
        yy.put("req_list", req_list);
        String msg = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(yy);
        bcServer.sendData(SPORT, AESUtil.getInstance().encrypt(msg));
    }

    public void control(Device device, PropertyMetadata property, String mac, Object value) throws Exception {

    }

    /**
     * Never returns anything but null; its effect is registering the device's gateway. A device
     * whose protocol carries a "gwSn" expand value that isn't yet registered gets a stub BoxData
     * with only sn, causes a plain query broadcast and makes the call throw ConnectException. For
     * example, the first read for gateway "A" throws; later reads return null, even before a
     * query-ack has supplied mac.
     */
    public Object batchRead(Device device, String mac) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (device.getProtocol().isPresent()) {
                Object gwSn = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gwSn = device.getProtocol().get().getExpands().get("gwSn");
                }
                if (gwSn == null) return null;
                boolean have = false;
                for (BoxData x : boxData) {
                    // equals compares the stored String with an Object, so a non-String gwSn never
                    // matches and then fails at the cast below.
                    if (x.getSn().equals(gwSn)) {
                        have = true;
                        break;
                    }
                }
                if (!have) {
                    BoxData box = new BoxData();
                    box.setSn((String) gwSn);
                    boxData.add(box);
                    if (bcServer != null) {
                        bcServer.sendData(25878, "{ \"cmd\": \"query\" }".getBytes(StandardCharsets.UTF_8));
                    }
                    throw new ConnectException("device disconnect");
                }
            }
        }
        return null;
    }

    /**
     * Dispatches on the sender port, taken from the text after the first ':' in from. Port 25879
     * carries AES-encrypted JSON, selected by "type", and 25878 carries plain JSON, selected by
     * "cmd". Other ports are ignored. A missing port, a failed decrypt or a missing JSON field
     * throws, and the catch at the end only logs it, so the message is dropped.
     */
    @Override
    public void onRecMessage(String from, String to, byte[] info) {
        try {
            switch (Integer.parseInt(from.split(":")[1])) {
                case SPORT:
                    info = AESUtil.getInstance().decrypt(info);
                    XLog.i("rec yy message from->" + from + " info->" + new String(info, CharsetUtil.UTF_8));
                    JsonNode jsonNode = mapper.readTree(info);
                    switch (jsonNode.get("type").asText()) {
                        // cmd 1 appends each listed scene without checking for duplicates, cmd 0
                        // removes entries with the same sid, and cmd 2 gives the first entry with
                        // the same name the new sid. For example, cmd 2 with {name:"X", sid:"9"}
                        // changes the existing "X" to sid 9. Other cmd values change nothing.
                        case "sync-sceneslist-notify": {
                            JsonNode next = jsonNode.get("req_obj");
                            String gw_sn = next.get("gw_sn").asText();
                            int status = next.get("cmd").asInt();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                boxData.forEach(x -> {
                                    if (x.getSn().equals(gw_sn)) {
                                        JsonNode scenes_list = next.get("scenes_list");
                                        Iterator<JsonNode> iterator1 = scenes_list.elements();
                                        while (iterator1.hasNext()) {
                                            JsonNode next1 = iterator1.next();
                                            Scene scene = new Scene();
                                            scene.setName(next1.get("name").asText());
                                            scene.setSid(next1.get("sid").asText());
                                            if (status == 1) {
                                                x.scene.add(scene);
                                            } else if (status == 0) {
                                                x.scene.removeIf(y -> y.getSid().equals(scene.getSid()));
                                            } else if (status == 2) {
                                                for (Scene z : x.scene) {
                                                    if (z.getName().equals(scene.getName())) {
                                                        z.setSid(scene.getSid());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        }

                        // Replaces the matching box's scene list as a whole, clearing it and then
                        // adding each reported scene, so the list mirrors the gateway's latest
                        // reply.
                        case "get-scenelist": {
                            JsonNode jsonNode1 = jsonNode.get("rsp_obj");
                            String gw_sn = jsonNode1.get("gw_sn").asText();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                boxData.forEach(x -> {
                                    if (x.getSn().equals(gw_sn)) {
                                        x.scene.clear();
                                        JsonNode jsonNode2 = jsonNode1.get("scenes_list");
                                        Iterator<JsonNode> iterator1 = jsonNode2.elements();
                                        while (iterator1.hasNext()) {
                                            JsonNode next = iterator1.next();
                                            Scene scene = new Scene();
                                            scene.setName(next.get("name").asText());
                                            scene.setSid(next.get("sid").asText());
                                            x.scene.add(scene);
                                        }
                                    }
                                });
                            }
                            break;
                        }

                        // Only gateways already added by batchRead are updated and asked for their
                        // scene list; an online message for an unknown serial is ignored. The
                        // temporary box only carries the parsed fields.
                        case "online": {
                            JsonNode jsonNode1 = jsonNode.get("req_obj");
                            BoxData box = new BoxData();
                            box.setSn(jsonNode1.get("gw_sn").asText());
                            box.setMac(jsonNode1.get("gw_mac").asText());
                            box.setEth0_ip(jsonNode1.get("eth0_ip").asText());
                            for (BoxData x : boxData) {
                                if (x.getSn().equals(box.getSn())) {
                                    x.setMac(box.getMac());
                                    x.setEth0_ip(box.getEth0_ip());
                                    getScenelist(box.getSn(), box.getMac());
                                    break;
                                }
                            }
                            break;
                        }

                        // Only logs the per-sid status for a registered gateway; the stored scenes
                        // are not changed.
                        case "invoke-scene": {
                            JsonNode jsonNode1 = jsonNode.get("rsp_obj");
                            String gw_sn = jsonNode1.get("gw_sn").asText();
                            JsonNode jsonNode2 = jsonNode1.get("scenes_list");
                            for (BoxData x : boxData) {
                                if (x.getSn().equals(gw_sn)) {
                                    Iterator<JsonNode> iterator1 = jsonNode2.elements();
                                    while (iterator1.hasNext()) {
                                        JsonNode next = iterator1.next();
                                        XLog.i("invoke-scene gw_sn->" + gw_sn
                                                + " sid->" + next.get("sid").asText()
                                                + " status->" + next.get("status").asInt());
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;

                // Plain replies to the query broadcast by batchRead; the reused jsonNode variable
                // is declared in the SPORT case, which shares the switch scope.
                case 25878: {
                    XLog.i("rec yy message from->" + from + " info->" + new String(info, CharsetUtil.UTF_8));
                    jsonNode = mapper.readTree(info);
                    // A query-ack completes the registry entry and starts the encrypted scene-list
                    // exchange, which is what lets updateScene later find that box's scenes.
                    if (jsonNode.get("cmd").asText().equals("query-ack")) {
                        String mac = jsonNode.get("data").get("mac").asText();
                        String sn = jsonNode.get("data").get("sn").asText();
                        String eth0_ip = jsonNode.get("data").get("eth0_ip").asText();
                        for (BoxData x : boxData) {
                            if (x.getSn().equals(sn)) {
                                x.setMac(mac);
                                x.setEth0_ip(eth0_ip);
                                getScenelist(sn, mac);
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            XLog.e("real yy message failure, exception->", e);
        }
    }
}
