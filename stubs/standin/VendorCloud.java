/* Stand-in for the app's vendor cloud (a server that commands other machines; it can't be had here): the HTTPS hosts
 * api.vendor.example, login.example, api.homecloud.example, app.smartbox.example and openrouter.ai, on 127.0.0.1:443.
 * The JVM finds it through the hosts file stubs/standin/hosts (-Djdk.net.hosts.file) and trusts the certificate that it
 * makes at its first start with keytool (-Djavax.net.ssl.trustStore=target/vendorcloud.p12, password standin).
 * It answers each endpoint that the app's biz classes call with the JSON they parse, from the home that
 * vendorcloud.json beside it holds, and keeps in memory what is posted: a command changes the state it then reports
 * (a smart-home command is also answered with a properties/write/reply on the broker), an edit the profile it then
 * returns, an upload is kept. The skeleton of a smart-home device is its model in the installation folder. The chat
 * completion, standing in for a language model, answers with the question it was asked. */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorCloud implements AutoCloseable {
    public static final File KEYSTORE = new File("target/vendorcloud.p12");
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String HOSTS = "api.vendor.example,login.example,api.homecloud.example,app.smartbox.example,openrouter.ai";
    private static final ObjectMapper JSON = new ObjectMapper();
    private final File installation;
    private final ObjectNode home;
    private final Map<String, List<byte[]>> received = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpsServer https;
    private MqttClient mqtt;

    public VendorCloud(File installation) throws IOException {
        this.installation = installation;
        home = (ObjectNode) JSON.readTree(new File(installation.getParentFile(), "vendorcloud.json"));
    }

    public VendorCloud start() throws Exception {
        if (!KEYSTORE.exists()) {
            KEYSTORE.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", KEYSTORE.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "vendorcloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=api.vendor.example", "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:")).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::serve);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return this;
    }

    /**
     * Publishes a newer app: appVersion then names it, and its file is served for download.
     */
    public synchronized void release(int number, String msg, byte[] apk) {
        String name = "ral-" + number + ".apk";
        files.put(name, apk);
        ((ObjectNode) home.get("appVersion")).put("number", number).put("version", String.valueOf(number)).put("msg", msg)
                .put("downloadUrl", "https://api.vendor.example/download/" + name);
    }

    /**
     * @return the bodies posted to a path, in their order
     */
    public synchronized List<byte[]> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    public synchronized JsonNode home() {
        return home.deepCopy();
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] field = pair.split("=", 2);
            query.put(field[0], field.length == 2 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        received.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
        JsonNode json = body.length > 0 && body[0] == '{' ? JSON.readTree(body) : JSON.createObjectNode();
        String name = path.substring(path.lastIndexOf('/') + 1);
        ObjectNode account = (ObjectNode) home.get("account");
        ObjectNode system = (ObjectNode) home.path("systemState").get("system");
        JsonNode area = home.path("areas").path(json.path("deviceNo").asText()).path("properties");
        Object data = null;
        int code = 0;
        String msg = "success";
        if (path.startsWith("/pages/")) {
            send(exchange, "text/html;charset=utf-8", home.path("pages").path(name).asText().getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/download/") && files.containsKey(name)) {
            send(exchange, "application/vnd.android.package-archive", files.get(name));
            return;
        }
        switch (path) {
            case "/system/launch/appConfig" -> data = home.get("appConfig");
            case "/system/launch/appVersion" -> data = home.get("appVersion");
            case "/system/home/getLastTheme" -> data = home.get("theme");
            case "/system/app/upImg" -> data = JSON.createObjectNode().put("attachId", String.valueOf(received.get(path).size()));
            case "/system/app/feedback", "/system/launch/upCrashLog", "/system/passport/loginOut" -> data = "";
            case "/system/passport/login" -> {
                if (json.path("username").asText().equals(account.path("username").asText())
                        && json.path("password").asText().equals(account.path("password").asText())) {
                    data = JSON.createObjectNode().put("token", UUID.randomUUID().toString()).put("expire", 7200).put("username", account.path("username").asText())
                            .put("secret", UUID.randomUUID().toString()).put("salt", "standin")
                            .put("ts", String.valueOf(System.currentTimeMillis() / 1000));
                } else {
                    code = 500;
                    msg = "用户名或密码错误";
                }
            }
            case "/system/user/profile" -> data = account.get("profile");
            case "/system/user/edit" -> ((ObjectNode) account.get("profile")).setAll((ObjectNode) json);
            case "/system/user/avatar" -> {
                files.put("avatar-" + received.get(path).size(), body);
                data = "https://api.vendor.example/download/avatar-" + received.get(path).size();
                ((ObjectNode) account.get("profile")).put("avatar", (String) data);
            }
            case "/system/user/updatePwd" -> {
                if (json.path("oldPassword").asText().equals(account.path("password").asText())) {
                    account.put("password", json.path("newPassword").asText());
                    data = "修改密码成功";
                } else {
                    code = 500;
                    msg = "原密码错误";
                }
            }
            case "/system/smartHome/getSkeleton" -> data = skeleton(query.get("deviceNo"));
            case "/system/smartHome/getStatus" -> data = home.path("smartHome").get(query.get("deviceNo"));
            case "/system/smartHome/commands" -> data = command(json);
            case "/system/smartHome/deviceGroups" -> {
                ArrayNode groups = JSON.createArrayNode();
                home.path(query.containsKey("categoryId") ? "carGroups" : "areaGroups").forEach(group -> {
                    if (!query.containsKey("categoryId") || group.path("id").asText().equals(query.get("categoryId"))) {
                        groups.add(group);
                    }
                });
                data = groups;
            }
            case "/system/writeProperties/teslaProtocol" -> home.path("carGroups").forEach(group -> group.path("list").forEach(car -> {
                if (car.path("deviceNo").asText().equals(json.path("deviceNo").asText())) {
                    ((ObjectNode) car).put("modelName", json.path("modelName").asText()).put("protocol",
                            JSON.createObjectNode().put("carId", json.path("carId").asText()).put("token", json.path("token").asText()).toString());
                }
            }));
            case "/system/home/systemState" -> data = home.get("systemState");
            case "/system/home/listEdge" -> data = home.get("edges");
            case "/system/home/getElecRecord" -> data = home.path("elecRecord").get(query.get("type"));
            case "/system/business/changeMode" -> system.put("mode", json.path("mode").asText()).put("systemSwitch", json.path("switch").asBoolean());
            case "/system/business/changeScene" -> system.put("scene", json.path("scene").asText());
            case "/system/business/changeWindSpeed" -> system.put("fanSpeed", json.path("windSpeed").asText());
            case "/system/home/cityWeather" -> data = home.get("weather");
            case "/system/home/systemInfo", "/system/home/listNotice" -> data = home.path("notices").get(name);
            case "/system/smartHome/getInfo" -> data = home.path("areas").get(query.get("deviceId"));
            case "/system/writeProperties/tempSet" -> data = write(area, "tempSet", json.path("temperature").asText());
            case "/system/writeProperties/windSpeedSet" -> data = write(area, "windSpeedSet", json.path("windSpeed").asText());
            case "/system/writeProperties/modeSet" -> data = write(area, "mode", json.path("mode").asText());
            case "/system/writeProperties/powerSet" -> data = write(area, "switch", JSON.getNodeFactory().booleanNode(
                    json.path("power").asText().equals("true") || json.path("power").asText().equals("1")));
            case "/system/smartHome/tempTrend" -> data = home.get("tempTrend");
            case "/system/config/runtime" -> {
                JsonNode entity = home.path("areas").path(json.path("entityNo").asText());
                ((ObjectNode) (entity.isMissingNode() ? home.get("systemState") : entity)).putObject("runtime")
                        .put("enable", json.path("enable").asBoolean()).set("list", json.path("runtime"));
            }
            // No Authorization header is checked here and the requested model is ignored, while
            // OpenRouter refuses a request without a valid key and sends it to the model asked
            // for.
            case "/api/v1/chat/completions" -> {
                JsonNode messages = json.path("messages");
                // Unlike an OpenRouter completion, which also carries model, created and usage
                // fields, this answer holds only id, object and choices.
                ObjectNode answer = JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("object", "chat.completion");
                answer.putArray("choices").addObject().put("index", 0).put("finish_reason", "stop").putObject("message")
                        .put("role", "assistant").put("content", messages.path(messages.size() - 1).path("content").asText());
                send(exchange, "application/json", JSON.writeValueAsBytes(answer));
                return;
            }
            default -> {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        ObjectNode reply = JSON.createObjectNode().put("code", code).put("msg", msg);
        reply.set("data", JSON.valueToTree(data));
        send(exchange, "application/json", JSON.writeValueAsBytes(reply));
    }

    private JsonNode skeleton(String deviceNo) throws IOException {
        for (JsonNode device : JSON.readTree(new File(installation, "product.json")).path("smartHome")) {
            if (device.path("deviceId").asText().equals(deviceNo)) {
                ObjectNode model = (ObjectNode) JSON.readTree(new File(installation, device.path("expands").path("modelId").asText() + ".json"));
                return model.put("id", deviceNo).put("name", device.path("deviceName").asText());
            }
        }
        return null;
    }

    private JsonNode command(JsonNode command) throws IOException {
        String deviceNo = command.path("deviceNo").asText();
        ((ObjectNode) home.path("smartHome").path(deviceNo).path("properties")).setAll((ObjectNode) command.path("properties"));
        ObjectNode reply = JSON.createObjectNode().put("deviceId", deviceNo).put("timestamp", System.currentTimeMillis());
        reply.set("properties", command.path("properties"));
        try {
            if (mqtt == null) {
                JsonNode broker = home.path("appConfig").path("mqttConf");
                mqtt = new MqttClient("tcp://" + broker.path("domain").asText() + ":" + broker.path("port").asInt(),
                        "vendorcloud-" + UUID.randomUUID(), new MemoryPersistence());
                mqtt.connect();
            }
            mqtt.publish("reallinkiot/edge/" + command.path("edgeNo").asText() + "/properties/write/reply", JSON.writeValueAsBytes(reply), 0, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
        return reply;
    }

    private static JsonNode write(JsonNode properties, String id, Object value) {
        JsonNode node = JSON.valueToTree(value);
        ((ObjectNode) properties.get(id)).set("value", node);
        ObjectNode data = JSON.createObjectNode();
        data.putObject("properties").set(id, node);
        return data;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        IotCloud.send(exchange, 200, type, body);
    }

    @Override
    public void close() throws MqttException {
        https.stop(0);
        if (mqtt != null) {
            mqtt.disconnect();
            mqtt.close();
        }
    }
}
