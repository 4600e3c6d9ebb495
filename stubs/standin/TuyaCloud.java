/* Stand-in for the Tuya cloud that the engine's TuyaHttpOperator calls (an outside server that can't be had here): on
 * loopback it checks each request's HMAC-SHA256 sign with the client's secret, hands out an access token
 * (GET /v1.0/token, each valid until it stops), and keeps each device's data points, which GET /v1.0/devices/<id>/status answers and
 * POST /v1.0/devices/<id>/commands changes. */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TuyaCloud implements AutoCloseable {
    /** the port that installation/product.json gives its Tuya devices */
    public static final int PORT = 18081;
    private static final ObjectMapper JSON = new ObjectMapper();
    private final String clientId;
    private final String secret;
    private final ObjectNode devices = JSON.createObjectNode();
    private final Set<String> accessTokens = new HashSet<>();
    private HttpServer http;

    public TuyaCloud(String clientId, String secret) {
        this.clientId = clientId;
        this.secret = secret;
    }

    /**
     * A device of this cloud and its data points as they stand.
     */
    public synchronized ObjectNode device(String id) {
        return devices.has(id) ? (ObjectNode) devices.get(id) : devices.putObject(id);
    }

    public TuyaCloud start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/v1.0/", this::answer);
        http.start();
        return this;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String token = exchange.getRequestHeaders().getFirst("access_token");
        ObjectNode reply = JSON.createObjectNode().put("success", true);
        if (!clientId.equals(exchange.getRequestHeaders().getFirst("client_id"))
                || !sign(token == null ? "" : token, exchange.getRequestHeaders().getFirst("t")).equals(exchange.getRequestHeaders().getFirst("sign"))) {
            // Tuya's own error replies also carry a numeric code and a t timestamp, but this reply
            // gives only success and msg, so a client that branches on the code finds none here.
            reply.put("success", false).put("msg", "sign invalid");
        } else if (path.length == 3 && path[2].equals("token")) {
            String accessToken = UUID.randomUUID().toString();
            accessTokens.add(accessToken);
            // The token is never removed from accessTokens, so it keeps working past the 7200
            // seconds reported, whereas Tuya refuses a token once its expire_time has passed and
            // it must be fetched again.
            reply.putObject("result").put("access_token", accessToken).put("expire_time", 7200);
        } else if (!accessTokens.contains(token)) {
            reply.put("success", false).put("msg", "token invalid");
        } else if (path.length != 5 || !devices.has(path[3])) {
            reply.put("success", false).put("msg", "no such device");
        } else if (path[4].equals("status")) {
            ArrayNode status = reply.putArray("result");
            device(path[3]).fields().forEachRemaining(point -> status.addObject().put("code", point.getKey()).set("value", point.getValue()));
        } else if (path[4].equals("commands")) {
            for (JsonNode command : JSON.readTree(exchange.getRequestBody()).path("commands")) {
                device(path[3]).set(command.path("code").asText(), command.path("value"));
            }
            reply.put("result", true);
        } else {
            reply.put("success", false).put("msg", "no such api");
        }
        IotCloud.send(exchange, 200, "application/json", JSON.writeValueAsBytes(reply));
    }

    private String sign(String token, String t) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA256"));
            return HexFormat.of().withUpperCase().formatHex(mac.doFinal((clientId + token + t).getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
