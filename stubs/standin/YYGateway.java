/* Stand-in for a YunYing gateway on the LAN (a device that can't be had here), on the UDP ports that the engine's YYUtils
 * uses: a query broadcast to 25878 gets a query-ack with its sn, mac and ip; AES messages to 25879 list its scenes
 * (get-scenelist) and run one (invoke-scene), which it keeps in invoked(). It answers on port 25880 of the sender, from
 * the port that was asked. */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalnedex.edgehvac.core.utils.AESUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class YYGateway implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int REPLY_PORT = 25880;
    private final String sn;
    private final String mac;
    /** its scenes, by sid */
    private final Map<String, String> scenes;
    private final List<String> invoked = new CopyOnWriteArrayList<>();
    private DatagramSocket query;
    private DatagramSocket scene;

    public YYGateway(String sn, String mac, Map<String, String> scenes) {
        this.sn = sn;
        this.mac = mac;
        this.scenes = scenes;
    }

    /**
     * The names of the scenes run, in order.
     */
    public List<String> invoked() {
        return invoked;
    }

    public YYGateway start() throws IOException {
        query = new DatagramSocket(25878);
        scene = new DatagramSocket(25879);
        listen(query, this::query);
        listen(scene, this::scene);
        return this;
    }

    private interface Answer {
        byte[] to(byte[] message) throws IOException;
    }

    private static void listen(DatagramSocket socket, Answer answer) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] reply = answer.to(Arrays.copyOf(buffer, packet.getLength()));
                    if (reply != null) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), REPLY_PORT));
                    }
                } catch (IOException e) {
                    // closed, or a message it can't read
                }
            }
        }, "yy-gateway-" + socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private byte[] query(byte[] message) throws IOException {
        if (!JSON.readTree(message).path("cmd").asText().equals("query")) {
            return null;
        }
        ObjectNode ack = JSON.createObjectNode().put("cmd", "query-ack");
        ack.putObject("data").put("sn", sn).put("mac", mac).put("eth0_ip", "127.0.0.1");
        return JSON.writeValueAsBytes(ack);
    }

    private byte[] scene(byte[] message) throws IOException {
        JsonNode request = JSON.readTree(AESUtil.getInstance().decrypt(message));
        JsonNode gateway = request.path("req_list").path(0);
        if (!gateway.path("gw_sn").asText().equals(sn) || !gateway.path("gw_mac").asText().equals(mac)) {
            return null;
        }
        ObjectNode reply = JSON.createObjectNode().put("msg_id", request.path("msg_id").asText()).put("intent", "scene");
        ObjectNode answer = reply.putObject("rsp_obj").put("gw_sn", sn).put("gw_mac", mac);
        switch (request.path("type").asText()) {
            case "get-scenelist" -> scenes.forEach((sid, name) -> answer.withArray("scenes_list").addObject().put("sid", sid).put("name", name));
            case "invoke-scene" -> {
                for (JsonNode asked : gateway.path("scenes_list")) {
                    String sid = asked.path("sid").asText();
                    boolean known = scenes.containsKey(sid);
                    if (known) {
                        invoked.add(scenes.get(sid));
                    }
                    answer.withArray("scenes_list").addObject().put("sid", sid).put("status", known ? 0 : 1);
                }
            }
            default -> {
                return null;
            }
        }
        reply.put("type", request.path("type").asText());
        return AESUtil.getInstance().encrypt(JSON.writeValueAsString(reply));
    }

    @Override
    public void close() {
        query.close();
        scene.close();
    }
}
