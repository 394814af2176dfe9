/*
 * STAND-IN for the back office, the dispatch server behind BuildConfig.SDHS_API_URL: not the real
 * server, only what the driver app's HttpVolleyRequests needs to run against this machine.
 * Serves each API name of ralleren.ncs.classes.APIs under its base path and replies JSON whose
 * "ResponseType" is the name called, with the fields it was sent (a GET's query parameters, a
 * POST's JSON body); 401 when code 36's Basic credentials or code 34's Bearer token don't match
 * its settings, 404 for a name it doesn't serve. <name>/Array answers a JSON array, an XML POST
 * (text/xml) an XML reply, and image.png a small image.
 * Run: java -cp <test class path> stubs.BackOffice stubs/backoffice.properties
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import ralleren.ncs.classes.APIs;

public class BackOffice {

    /** Starts the server on the loopback address; port 0 picks a free one. */
    public static HttpServer start(final Properties settings) throws IOException {
        final String basePath = settings.getProperty("basePath", "/api");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.getProperty("port", "0"))), 0);
        server.createContext(basePath + "/", exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath().substring(basePath.length() + 1), settings);
            } catch (Exception e) {
                reply(exchange, 500, "application/json", message(e.toString()));
            }
        });
        server.start();
        System.out.println("Back office stand-in at http://127.0.0.1:" + server.getAddress().getPort() + basePath);
        return server;
    }

    private static void handle(HttpExchange exchange, String path, Properties settings) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        if (path.equals("image.png")) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().fillRect(0, 0, 16, 16);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        boolean array = path.endsWith("/Array");
        String name = array ? path.substring(0, path.length() - "/Array".length()) : path;
        int code = APIs.GetApiCalled(name);
        if (code == -1) {
            reply(exchange, 404, "application/json", message("No API named " + name));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = code == 36 ? "Basic " + Base64.getEncoder().encodeToString((settings.getProperty("ITCMapServiceUserName", "")
                + ":" + settings.getProperty("ITCMapServicePassword", "")).getBytes(StandardCharsets.UTF_8))
                : code == 34 ? "Bearer " + settings.getProperty("SquareBearerToken", "") : null;
        if (expected != null && !expected.equals(authorization)) {
            reply(exchange, 401, "application/json", message("Unauthorized"));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("text/xml")) {
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><ResponseType>" + name
                    + "</ResponseType><Received>" + body.replace("&", "&amp;").replace("<", "&lt;") + "</Received></Response>";
            reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject response = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                response.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        response.put("ResponseType", name);
        String json = array ? new JSONArray().put(response).toString() : response.toString();
        reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] message(String text) {
        return ("{\"Message\":" + JSONObject.quote(text) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        start(settings);
    }
}
