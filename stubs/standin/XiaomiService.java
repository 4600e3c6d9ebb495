/* Stand-in for the local mi-py service that the engine's MIPYUdpOperator calls on 127.0.0.1:9988 (it talks to Xiaomi
 * gateways on the LAN, which can't be had here): it knows one gateway by its ip and token and keeps its alarm and
 * light; GET /gateway answers them, and POST /gateway runs a method "set_<field>" of a part (func) with params[0]. */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class XiaomiService implements AutoCloseable {
    public static final int PORT = 9988;
    private static final ObjectMapper JSON = new ObjectMapper();
    private final String ip;
    private final String token;
    private final ObjectNode gateway = JSON.createObjectNode();
    private HttpServer http;

    public XiaomiService(String ip, String token) {
        this.ip = ip;
        this.token = token;
        gateway.putObject("alarm").put("status", "disarmed");
        gateway.putObject("light").put("is_on", false).put("brightness", 50).put("rgb", "ffffff");
        gateway.putArray("subDevices");
    }

    /**
     * The gateway as it stands: its alarm and light.
     */
    public synchronized ObjectNode gateway() {
        return gateway.deepCopy();
    }

    public XiaomiService start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/gateway", this::answer);
        http.start();
        return this;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        ObjectNode reply = JSON.createObjectNode().put("code", 0);
        if (exchange.getRequestMethod().equals("GET")) {
            String query = exchange.getRequestURI().getQuery();
            if (query.contains("ip=" + ip + "&") && query.contains("token=" + token + "&")) {
                reply.set("data", gateway);
            } else {
                reply.put("code", 1).put("message", "gateway not found");
            }
        } else {
            JsonNode call = JSON.readTree(exchange.getRequestBody());
            JsonNode part = gateway.path(call.path("func").asText());
            String field = call.path("method").asText().replaceFirst("^set_", "");
            JsonNode value = call.path("params").path(0);
            if (!exchange.getRequestURI().getPath().equals("/gateway") || !call.path("ip").asText().equals(ip) || !call.path("token").asText().equals(token)) {
                reply.put("code", 1).put("message", "device not found");
            } else if (!part.has(field)) {
                reply.put("code", 2).put("message", "no method " + call.path("method").asText());
            } else if (part.get(field).isBoolean()) {
                ((ObjectNode) part).put(field, value.asBoolean());
            } else {
                ((ObjectNode) part).set(field, value);
            }
        }
        IotCloud.send(exchange, 200, "application/json", JSON.writeValueAsBytes(reply));
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
