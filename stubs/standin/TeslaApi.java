/* Stand-in for the Tesla owner API that the engine's TeslaHttpOperator calls (an outside server that can't be had
 * here): on loopback it keeps one car's state and answers GET /api/1/vehicles/<carId>/vehicle_data with it, in the
 * shape of CarDataDetailsBean, and POST /api/1/vehicles/<carId>/command/<name> by changing that state: climate on/off
 * and the set temperatures. A test moves the car with drive(). */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TeslaApi implements AutoCloseable {
    /** the port that installation/product.json gives its car */
    public static final int PORT = 18080;
    private static final ObjectMapper JSON = new ObjectMapper();
    private final ObjectNode car = JSON.createObjectNode();
    private HttpServer http;

    public TeslaApi() {
        car.put("id", 1001).put("vin", "5YJ3E7EB0KF000001").put("display_name", "特斯拉").put("state", "online");
        car.putObject("climate_state").put("is_climate_on", false).put("inside_temp", 18.5)
                .put("driver_temp_setting", 21.0).put("passenger_temp_setting", 21.0);
        car.putObject("drive_state").put("speed", 0).put("latitude", 31.2304).put("longitude", 121.4737);
        car.putObject("charge_state").put("battery_level", 80);
    }

    /**
     * The car as it stands.
     */
    public synchronized ObjectNode car() {
        return car.deepCopy();
    }

    /**
     * Moves the car: where it is now and how fast it goes.
     */
    public synchronized void drive(double latitude, double longitude, double speed) {
        ((ObjectNode) car.get("drive_state")).put("latitude", latitude).put("longitude", longitude).put("speed", speed);
    }

    public TeslaApi start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/api/1/vehicles/", this::vehicle);
        http.start();
        return this;
    }

    /**
     * No Authorization header is checked here; the Tesla owner API turns away a request without a
     * valid bearer token.
     */
    private synchronized void vehicle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        ObjectNode reply = JSON.createObjectNode();
        if (path.length == 6 && path[5].equals("vehicle_data")) {
            reply.set("response", car);
        } else if (path.length == 7 && path[5].equals("command")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ObjectNode climate = (ObjectNode) car.get("climate_state");
            boolean known = true;
            switch (path[6]) {
                case "auto_conditioning_start" -> climate.put("is_climate_on", true);
                case "auto_conditioning_stop" -> climate.put("is_climate_on", false);
                case "set_temps" -> {
                    for (String pair : form.split("&")) {
                        String[] field = pair.split("=", 2);
                        if (field.length == 2 && (field[0].equals("driver_temp") || field[0].equals("passenger_temp"))) {
                            climate.put(field[0] + "_setting", Double.parseDouble(URLDecoder.decode(field[1], "UTF-8")));
                        }
                    }
                }
                default -> known = false;
            }
            reply.putObject("response").put("result", known).put("reason", known ? "" : "unknown command " + path[6]);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        IotCloud.send(exchange, 200, "application/json", JSON.writeValueAsBytes(reply));
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
