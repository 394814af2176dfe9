/*
 * Exercises HttpVolleyRequests against two local HTTP servers. One is the BackOffice stub, whose
 * base URL replaces the API preference; the other answers with whatever status and body the URL
 * names. Replies go to a listener that queues them, and reply() pumps the main looper until one
 * arrives, because Volley delivers on the main thread. The tests cover URL building by code,
 * per-code credentials and token, request logging, the retry limit, JSON arrays, XML, images,
 * failure messages, ResponseType mapping, cancellation and cache clearing. AppTestBase's @Before
 * runs first and supplies the app, service and screen.
 */
package ralleren.ncs.classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralleren.ncs.AppLauncher.runMainLooperUntil;
import static ralleren.ncs.AppLauncher.screenText;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import ralleren.hcc.R;
import ralleren.ncs.AVL_Service;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.itc.backseat.AppTestBase;
import stubs.BackOffice;

public class HttpVolleyRequestsTest extends AppTestBase {

    private HttpServer backOffice;
    private HttpServer forcedReplies;
    /**
     * Synchronized so that the listener and the test thread can add and remove entries without
     * extra locking.
     */
    private final List<Object[]> replies = Collections.synchronizedList(new ArrayList<Object[]>());
    private HttpVolleyRequests requests;
    private RequestQueue volleyQueue;

    @Before
    public void startBackOffice() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("ITCMapServiceUserName", "mapuser");
        settings.setProperty("ITCMapServicePassword", "mappass");
        settings.setProperty("SquareBearerToken", "token-34");
        // The stub is given the credentials and token that the tests later send as the correct
        // ones.
        backOffice = BackOffice.start(settings);
        AVL_Service.pref.edit().putString(APIs.API_URL_PREFERENCE, "http://127.0.0.1:" + backOffice.getAddress().getPort() + "/api").commit();
        // A server that answers /<status>?<body> with that status and body.
        forcedReplies = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        forcedReplies.createContext("/", exchange -> {
            // The query is decoded back into the body, so "/404?%7B%7D" answers 404 with "{}".
            byte[] body = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8").getBytes();
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        forcedReplies.start();
        // The queue is static: each test's app gets its own, with that app's cache folder.
        Field queue = HttpVolleyRequests.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        requests = new HttpVolleyRequests(app, (code, response, status, callerId) -> replies.add(new Object[]{code, response, status, callerId}));
        // Read after construction, so this is the queue the constructor just made, from which the
        // timeout test collects requests.
        volleyQueue = (RequestQueue) queue.get(null);
    }

    @After
    public void stopServers() {
        backOffice.stop(0);
        forcedReplies.stop(0);
        // The static token is reset so that a value set in one test does not carry into the next.
        SquareSdk.bearerCode = "";
    }

    /** The next reply: {API code, response, status, callerId}. */
    private Object[] reply() throws Exception {
        // Waits up to 15 seconds and removes the oldest reply, so consecutive calls return replies
        // in arrival order.
        runMainLooperUntil(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    private Object[] forcedReply(int status, String body) throws Exception {
        // The path is the status and the query is the URL-encoded body. The request is posted as
        // code 3, which stays the reply's code unless a listed ResponseType changes it.
        String url = "http://127.0.0.1:" + forcedReplies.getAddress().getPort() + "/" + status + "?" + URLEncoder.encode(body, "UTF-8");
        requests.postHttp(url, 3, new HashMap<String, String>(), false, 0, "");
        return reply();
    }

    private static String message(Object[] reply) {
        return ((JSONObject) reply[1]).optString("responseMessage");
    }

    @Test
    public void getByApiCodeShowsOnTheMainScreen() throws Exception {
        // The screen is both the context and the listener, so the reply reaches the
        // backOfficeResponse view through callbackResponseReceived. The stub echoes TripNumber
        // back.
        new HttpVolleyRequests(screen, screen).getHttpResponse(3, "?TripNumber=77");
        runMainLooperUntil(() -> screenText(screen).contains("Api3 (status 1)") && screenText(screen).contains("\"TripNumber\":\"77\""));
    }

    @Test
    public void code36SendsTheMapServiceBasicCredentials() throws Exception {
        // The credentials come from these statics when the request is made, so changing the
        // password between calls changes the outcome.
        AVL_Service.ITCMapServiceUserName = "mapuser";
        AVL_Service.ITCMapServicePassword = "mappass";
        requests.getHttpResponse(36, "");
        Object[] accepted = reply();
        assertArrayEquals(new Object[]{36, 1}, new Object[]{accepted[0], accepted[2]});
        AVL_Service.ITCMapServicePassword = "wrong";
        requests.getHttpResponse(36, "");
        Object[] refused = reply();
        // A refusal arrives as status 0 with the not-authorized text, the same as the 405 case
        // below.
        assertEquals(0, refused[2]);
        assertEquals("Your request was not authorized by back Office", message(refused));
    }

    @Test
    public void postByApiCodeAddsMsgTagAndDeviceNumAndLogsTheRequest() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Fare", "12.50");
        // postHttp by code adds MsgTag to the caller's own map, which the next line reads.
        requests.postHttp(5, params, false, 0, "trip");
        assertTrue(params.get("MsgTag").matches("\\d+"));
        Object[] reply = reply();
        JSONObject response = (JSONObject) reply[1];
        // The stub echoes the posted fields, so Fare comes back along with the added DeviceNum,
        // which is AVL_Service.deviceID as set by AppTestBase.
        assertArrayEquals(new Object[]{5, 1, "trip", "12.50", "DEVICE-1"},
                new Object[]{reply[0], reply[2], reply[3], response.getString("Fare"), response.getString("DeviceNum")});
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), TaxiPlexer.LOG_FILE_NAME).toPath()));
        // The log must hold the URL with the request's JSON starting on the next line, Fare
        // written as the number 12.5 although it was posted as the string "12.50", and a line
        // tagged Api5Response.
        assertTrue(log, log.contains(APIs.GetURIFor(5) + "\n{") && log.contains("\"Fare\": 12.5") && log.contains("Api5Response:"));
    }

    @Test
    public void anUnansweredGetIsReportedWithinMinutes() throws Exception {
        requests.getHttpResponse(3, "");
        List<Request<?>> queued = new ArrayList<Request<?>>();
        // queued::add returns true, so the filter both collects and cancels every queued request,
        // and the GET never answers.
        volleyQueue.cancelAll(queued::add);
        // Volley's own retry loop: each attempt waits the current timeout, then asks the policy.
        RetryPolicy policy = queued.get(0).getRetryPolicy();
        long waited = 0;
        try {
            while (true) {
                // Adds up every attempt's timeout until the policy gives up by throwing.
                waited += policy.getCurrentTimeout();
                policy.retry(new TimeoutError());
            }
        } catch (VolleyError reported) {
            // The limit is 10 minutes, which is 600000 ms.
            assertTrue(waited + " ms", waited <= 10 * 60 * 1000);
        }
    }

    @Test
    public void code34CarriesTheSquareBearerToken() throws Exception {
        // This matches the token given to the stub in startBackOffice.
        SquareSdk.bearerCode = "token-34";
        requests.postHttp(APIs.GetURIFor(34), 34, new HashMap<String, String>(), false, 0, "");
        assertEquals(1, reply()[2]);
        SquareSdk.bearerCode = "stale";
        requests.postHttp(APIs.GetURIFor(34), 34, new HashMap<String, String>(), false, 0, "");
        assertEquals("Your request was not authorized by back Office", message(reply()));
    }

    @Test
    public void jsonArrayReachesTheListenerUnderArray() throws Exception {
        // The "/Array" path makes the stub answer with an array. The listener receives it wrapped
        // under "Array" with status 2.
        requests.postHttpForJsonArray(APIs.GetURIFor(13) + "/Array", 13, Collections.singletonMap("Shift", "7"), false, 0, "list");
        Object[] reply = reply();
        assertEquals(2, reply[2]);
        JSONObject first = ((JSONObject) reply[1]).getJSONArray("Array").getJSONObject(0);
        // Each element carries its ResponseType and echoes the posted Shift.
        assertEquals("Api13 7", first.getString("ResponseType") + " " + first.getString("Shift"));
    }

    @Test
    public void xmlPostReplyIsLogged() throws Exception {
        // Posts XML text; the reply is only logged at DEBUG level under the tag "Volley".
        requests.xmlStringRequest(APIs.GetURIFor(19), "<Trip>1</Trip>");
        // The stub's reply escapes each "<" of the received XML as "&lt;", so the match expects
        // "&lt;Trip>".
        runMainLooperUntil(() -> ShadowLog.getLogsForTag("Volley").stream().anyMatch(
                log -> log.type == Log.DEBUG && log.msg.contains("<ResponseType>Api19</ResponseType><Received>&lt;Trip>1&lt;/Trip>")));
    }

    @Test
    public void loadImageShowsTheImageOrTheAlert() throws Exception {
        ImageView image = new ImageView(app);
        // Replacing "Api3" in the code-3 URL gives the path of a file on the stub.
        requests.loadImage(APIs.GetURIFor(3).replace("Api3", "image.png"), image);
        runMainLooperUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        ImageView missing = new ImageView(app);
        requests.loadImage(APIs.GetURIFor(3).replace("Api3", "missing.png"), missing);
        // A failed load still sets a drawable, and the next line checks it by resource id.
        runMainLooperUntil(() -> missing.getDrawable() != null);
        assertEquals(R.drawable.alert, shadowOf(missing.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void failuresReachTheListenerAsResponseMessagesWithStatus0() throws Exception {
        String notImplemented = "This method is not yet implemented in back Office.";
        // Each row is a status, a body and the expected responseMessage. For 400 the body's
        // responseMessage is used, otherwise "Unknown Reason". 405 gives the not-authorized text,
        // and 404 and 500 give the not-implemented text. The other statuses use Message or
        // MessageDetail when the body has one, otherwise the not-implemented text.
        String[][] cases = {
                {"400", "{\"responseMessage\":\"Fare missing\"}", "Fare missing"}, {"400", "{}", "Unknown Reason"}, {"400", "Bad Request", "Unknown Reason"},
                {"405", "{}", "Your request was not authorized by back Office"}, {"404", "{}", notImplemented},
                {"503", "{\"Message\":\"Down for maintenance\"}", "Down for maintenance"}, {"500", "{}", notImplemented},
                {"418", "{\"MessageDetail\":\"Teapot\"}", "Teapot"}, {"409", "busy", notImplemented}};
        for (String[] statusBodyMessage : cases) {
            Object[] reply = forcedReply(Integer.parseInt(statusBodyMessage[0]), statusBodyMessage[1]);
            // The status is the assertion message, so a failure names its row.
            assertEquals(statusBodyMessage[0], statusBodyMessage[2] + " 0", message(reply) + " " + reply[2]);
        }
        // Nothing listens on loopback port 1, so the connection is refused and reported with the
        // connection text.
        requests.postHttp("http://127.0.0.1:1/refused", 3, new HashMap<String, String>(), false, 0, "");
        assertEquals("Connection Could not be Established!!!", message(reply()));
    }

    @Test
    public void responseTypeDecidesTheCodeAndStatus() throws Exception {
        // A listed ResponseType replaces the posted code 3: "Api21" gives code 21 with status 1.
        Object[] listed = forcedReply(200, "{\"ResponseType\":\"Api21\"}");
        assertArrayEquals(new Object[]{21, 1}, new Object[]{listed[0], listed[2]});
        Object[] unknown = forcedReply(200, "{\"ResponseType\":\"Nope\"}");
        // An unlisted ResponseType keeps code 3, gives status 2 and sets error. With no
        // ResponseType the error is "Unknown Reason", and an error already present is kept.
        assertArrayEquals(new Object[]{3, 2, "Unknown Response Received"}, new Object[]{unknown[0], unknown[2], ((JSONObject) unknown[1]).getString("error")});
        assertEquals("Unknown Reason", ((JSONObject) forcedReply(200, "{}")[1]).getString("error"));
        assertEquals("kept", ((JSONObject) forcedReply(200, "{\"error\":\"kept\"}")[1]).getString("error"));
    }

    @Test
    public void cancelledRequestsAreNotDeliveredAndClearCacheEmptiesTheCache() throws Exception {
        // Cancelled through its code as the tag before it can be answered.
        requests.getHttpResponse(3, "");
        requests.cancelRequestsOfTag(3);
        requests.getHttpResponse(5, "");
        // Only code 5's reply arrives.
        assertEquals(5, reply()[0]);
        // Gives a late delivery of the cancelled request time to appear before the empty check.
        Thread.sleep(500);
        runMainLooperUntil(() -> true);
        assertTrue(replies.isEmpty());
        File cache = new File(app.getCacheDir(), "volley");
        // The GET that succeeded left an entry in the app's volley cache folder.
        assertTrue(cache.list().length > 0);
        requests.clearCache();
        assertEquals(0, cache.list().length);
    }
}
