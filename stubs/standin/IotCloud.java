/* Stand-in for the engine's IoT cloud (a server that commands other machines; it can't be had here). On loopback it
 * answers GET {domain}/platform/auth/getMqttConfig?edgeNo=hvac_<id> or dog_<id> with the MQTT broker it is given, and
 * answers each reallinkiot/edge/<id>/devices/sync on that broker with a devices/sync/reply whose zipUrl it serves:
 * a product.zip packed from an installation folder (product.json, productService.json, the device models). It answers
 * each ruleengine/info with the scene links of the asked model that the folder scenelinks beside it holds, and serves them. */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IotCloud implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final File installation;
    private final File sceneLinks;
    private final int brokerPort;
    private final ExecutorService replies = Executors.newSingleThreadExecutor();
    private HttpServer http;
    private MqttClient mqtt;

    public IotCloud(File installation, int brokerPort) {
        this.installation = installation;
        this.sceneLinks = new File(installation.getParentFile(), "scenelinks");
        this.brokerPort = brokerPort;
    }

    /**
     * @return the domain for the engine's baseconfig.json
     */
    public String start() throws IOException, MqttException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/platform/auth/getMqttConfig", this::mqttConfig);
        http.createContext("/product.zip", exchange -> send(exchange, 200, "application/zip", productZip()));
        http.createContext("/scenelink/", exchange -> send(exchange, 200, "application/json",
                Files.readAllBytes(new File(sceneLinks, new File(exchange.getRequestURI().getPath()).getName()).toPath())));
        http.start();
        mqtt = new MqttClient("tcp://127.0.0.1:" + brokerPort, "iotcloud-" + UUID.randomUUID(), new MemoryPersistence());
        mqtt.connect();
        mqtt.subscribe("reallinkiot/edge/+/devices/sync", (topic, message) -> replies.submit(() -> syncReply(topic, message)));
        mqtt.subscribe("reallinkiot/edge/+/ruleengine/info", (topic, message) -> replies.submit(() -> sceneLinksReply(topic, message)));
        return domain();
    }

    public String domain() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void mqttConfig(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String edgeNo = query == null || !query.startsWith("edgeNo=") ? "" : URLDecoder.decode(query.substring(7), "UTF-8");
        ObjectNode reply = JSON.createObjectNode();
        if (edgeNo.startsWith("hvac_") || edgeNo.startsWith("dog_")) {
            reply.put("code", 0);
            reply.putObject("data")
                    .put("serverUrl", "tcp://127.0.0.1")
                    .put("port", String.valueOf(brokerPort))
                    .put("secret", UUID.randomUUID().toString())
                    .put("ts", String.valueOf(System.currentTimeMillis()))
                    .putObject("expands");
        } else {
            reply.put("code", 404).put("msg", "unknown edge " + edgeNo);
        }
        send(exchange, 200, "application/json", JSON.writeValueAsBytes(reply));
    }

    private byte[] productZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : installation.listFiles(File::isFile)) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void syncReply(String topic, MqttMessage request) {
        try {
            JsonNode sync = JSON.readTree(request.getPayload());
            ObjectNode reply = JSON.createObjectNode()
                    .put("messageId", sync.path("messageId").asText())
                    .put("timestamp", String.valueOf(System.currentTimeMillis()))
                    .put("zipUrl", domain() + "/product.zip");
            mqtt.publish(topic + "/reply", JSON.writeValueAsBytes(reply), 1, false);
        } catch (IOException | MqttException e) {
            e.printStackTrace();
        }
    }

    private void sceneLinksReply(String topic, MqttMessage request) {
        try {
            String modelId = JSON.readTree(request.getPayload()).path("content").path("id").asText();
            ObjectNode reply = JSON.createObjectNode().put("type", "sceneLink").put("subType", "get");
            ArrayNode links = reply.putArray("content");
            for (File file : sceneLinks.listFiles()) {
                JsonNode link = JSON.readTree(file);
                if (link.path("mId").asText().equals(modelId)) {
                    links.addObject().put("id", link.path("id").asText()).put("enable", link.path("enable").asBoolean())
                            .put("url", domain() + "/scenelink/" + file.getName());
                }
            }
            mqtt.publish(topic + "/reply", JSON.writeValueAsBytes(reply), 1, false);
        } catch (IOException | MqttException e) {
            e.printStackTrace();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() throws MqttException {
        replies.shutdownNow();
        http.stop(0);
        mqtt.disconnect();
        mqtt.close();
    }
}
